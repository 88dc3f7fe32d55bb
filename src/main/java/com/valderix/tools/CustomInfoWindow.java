/*
 * Marker info window built from the ctm_marker_info layout, holding the type, address and time
 * given at construction. When opened, it writes them into textView as styled text, with the type
 * large and bold and the address and time on separate lines.
 */
package com.valderix.tools;

import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow;

public class CustomInfoWindow extends MarkerInfoWindow{	
	String type,address,time;
	public CustomInfoWindow(MapView mapView , String mType, String mAddress, String mTime){
		super(R.layout.ctm_marker_info, mapView);
		type = mType;
		address = mAddress;
		time = mTime;
		
	}
	public void onOpen(Object item){
		TextView tView = (TextView) getView().findViewById(R.id.textView);
		Tools.setTxtSpanned(tView, "<big><b>"+type+"</b></big><br>"+address+"<br>"+time, false);
	}
		
}
