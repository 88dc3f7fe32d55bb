/*
 * Shows a full-screen translucent dialog that lists the vehicles attached to the currently
 * selected item. The item id comes from the "Info" shared preferences under "Item". The matching
 * vehicleInfo JSON array is fetched from the "data" table, and each array entry becomes one
 * inflated row in the table layout. The close image cancels the dialog.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

import org.json.JSONArray;
import org.json.JSONObject;

public class Equipment extends Dialog {
	
	public Equipment(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
	}

	 @Override
     protected void onCreate(Bundle savedInstanceState) {
		 
		 super.onCreate(savedInstanceState);
    	 setContentView(R.layout.pop_equip);
    	 
    	 //Buttons
    	 findViewById(R.id.pEimageViewClose).setOnClickListener(click);
    	 
    	 // Rows are appended to this table in array order, after whatever the layout already
    	 // contains.
    	 TableLayout tLayout = (TableLayout)findViewById(R.id.pEtableLayoutEquip);
    	 LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	  
    	 try{
    		 
    		 // The id is read when the dialog is created, so the list reflects the item selected
    		 // at that moment.
    		 String id = Tools.getSharedPreferencesEdit(getContext(), "Info", "Item");
    		 String vehicleInfo = ToolsDataBase.getField(getContext(), "vehicleInfo", "data", "id='"+id+"'");
    		
    		 // A parse failure here, or on any later entry, jumps to the catch. Rows already added
    		 // stay shown and the remaining entries are skipped.
    		 JSONArray jArray = new JSONArray(vehicleInfo);
    		 for(int x=0;x<jArray.length();x++){
    				
    			 View v = inflater.inflate(R.layout.pop_equip_child, null);
    			 // Position alone decides the label. Index 0 is the transport and every later
    			 // index is a trailer, so an array of three gives transport, trailer, trailer.
    			 if(x == 0){
    				 ((TextView)v.findViewById(R.id.peCtextViewTransport)).setText(getContext().getResources().getString(R.string.transport));
    			 }else{
    				 ((TextView)v.findViewById(R.id.peCtextViewTransport)).setText(getContext().getResources().getString(R.string.trailer));
    			 }
    			 // The description stacks code, tipo and plates on three lines. A missing key
    			 // throws and ends the loop at this entry.
    			 JSONObject json = jArray.getJSONObject(x);
    			 ((TextView)v.findViewById(R.id.peCtextViewDesc)).setText(json.getString("code")+"\n"+json.getString("tipo")+"\n"+
    					 json.getString("plates"));
    			 tLayout.addView(v);
    		 }
    			
    	}catch(Exception e){
    		// Errors are only printed, so the dialog still opens with the rows built so far.
    		e.printStackTrace();
    	}
	}

     View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.pEimageViewClose:
				cancel();
				break;
			}
			
		}
	};
}
