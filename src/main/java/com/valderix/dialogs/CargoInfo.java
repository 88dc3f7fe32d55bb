/*
 * Shows the cargo details for one row of the data table. onCreate reads the orderInfo JSON stored
 * under the id and fills the dialog's text views with the so/po pair and the loading and unloading
 * entries.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.ToolsDataBase;

import org.json.JSONObject;

public class CargoInfo extends Dialog {
		
	private String id;
	
	
	View.OnClickListener click = new View.OnClickListener() {
		
		
		@Override
		public void onClick(View v) {
			switch(v.getId()) {
				case R.id.dcIimageViewClose:
					cancel();
					break;
					
				case R.id.dcItextViewPoso:
					// The id is quoted with sqlEscapeString before it goes into the where clause;
					// parseInt throws if the stored status is not a whole number.
					String status = ToolsDataBase.getField(getContext(), "status", "data", "id="+DatabaseUtils.sqlEscapeString(String.valueOf(id)));
					if(Integer.parseInt(status) > 3) {
						
					}
					break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dial_cargo_info);
		
		findViewById(R.id.dcIimageViewClose).setOnClickListener(click);
		
		
		String orderInfo = ToolsDataBase.getField(getContext(), "orderInfo", "data", "id="+DatabaseUtils.sqlEscapeString(String.valueOf(id)));
		
		try {
			JSONObject jObj = new JSONObject(orderInfo);
			
			((TextView)findViewById(R.id.dcItextViewPoso)).setText(
					Html.fromHtml("<font color=white><u>"+jObj.getString("so")+" / "+jObj.getString("po")+"</u></font>"));
			
			// The so/po view gets its click listener only if the JSON parsed and both keys were
			// present.
			findViewById(R.id.dcItextViewPoso).setOnClickListener(click);
			
			// Each entry splits on commas: the first part goes to the main line, the second to the
			// contract view, the third to the location view. For example "A,B,C" fills them with
			// A, B and C; fewer than three parts throws at the missing index and leaves the later
			// views as laid out.
			String []load = jObj.getString("loading").split(",");
			String []unload = jObj.getString("unloading").split(",");
			
			((TextView)findViewById(R.id.dcItextViewLoading)).setText(load[0]);
			((TextView)findViewById(R.id.dcItextViewUnloading)).setText(unload[0]);
			
			((TextView)findViewById(R.id.dcItextViewLoadingContract)).setText(load[1]);
			((TextView)findViewById(R.id.dcItextViewLoadingLocation)).setText(load[2]);
			
			((TextView)findViewById(R.id.dcItextViewUnloadingContract)).setText(unload[1]);
			((TextView)findViewById(R.id.dcItextViewUnloadingLocation)).setText(unload[2]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public CargoInfo(Context context, String id) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		this.id = id;
	}
}
