/*
 * Options dialog for the selected item. It opens cargo info or the equipment list, or confirms a
 * forced unhook. onCreate compares the item's status in the data table with the loadingSignF
 * property. Above that value both temporary and definitive unhook are offered; otherwise only
 * temporary. The confirmation's buttons call moveTempo or moveDefinitive, which close this dialog
 * and notify the optional UnhookListener, and every button also closes the confirmation.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;
import com.valderix.tools.ToolsDataBase;

public class Options extends Dialog{

	private Context c;
    public Options(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        c = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
   	 super.onCreate(savedInstanceState);
   	 setContentView(R.layout.popop_options);
   	 
   	 findViewById(R.id.pObuttonClose).setOnClickListener(click);
   	 findViewById(R.id.pObuttonDetails).setOnClickListener(click);
   	//Details button is hidden
   	findViewById(R.id.pObuttonDetails).setVisibility(View.INVISIBLE);
   	 findViewById(R.id.pObuttonCargoGeneral).setOnClickListener(click);
   	 findViewById(R.id.pObuttonEquipGeneral).setOnClickListener(click);
   	 findViewById(R.id.pObuttonForceReport).setOnClickListener(click);
   	 //check the last status
   	 String id = Tools.getSharedPreferencesEdit(c, "Info", "Item");
   	 String status = ToolsDataBase.getField(c, "status", "data", "id='"+id+"'");
   	 // Both values are parsed as ints, so a non-numeric status or property throws out of onCreate.
   	 int pos = Integer.parseInt(status);
   	 int unhook = Integer.parseInt(Tools.getPropertyFile(c).getProperty("loadingSignF"));
   	 // With loadingSignF 5, status 6 sets onlytempo false and gives three buttons; status 5 or
   	 // lower keeps the two-button confirmation.
   	 if(pos>unhook)onlytempo=false;else onlytempo=true;
    }
    
    private boolean onlytempo=true;
    View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			case R.id.pObuttonClose:
				Options.this.cancel();
				break;
			case R.id.pObuttonCargoGeneral:
				String id = Tools.getSharedPreferencesEdit(v.getContext(), "Info", "Item");
				// CargoInfo receives the item id read at click time, not the one read in onCreate.
				Dialog d = new CargoInfo(c,id);
				d.show();
				break;
			case R.id.pObuttonEquipGeneral:
				d =new Equipment(c);
				d.show();
				break;
			case R.id.pObuttonForceReport:
				if(!onlytempo)unhook3(v);else unhook(v);
				break;
			}
			
		}
	};
	
	private void unhook(View v){
		
		int taskId = Integer.parseInt(Tools.getSharedPreferencesEdit(c, "Info", "Item"));
		//first check if the item has a trailer
		
		code = ToolsDataBase.getTrailerUnhook(c, ""+taskId);
		// The two-button confirmation names the trailer code in its question. Both buttons share
		// clickUnhookTempo, which tells them apart by view id.
		dCButtons = new DialogCtmButtons(c, Tools.getStringResources(c, R.string.confirm),
				 Tools.getStringResources(c, R.string.unhook_title)+" "+code+"?", 
				 Tools.getString(c, R.string.cancel), clickUnhookTempo, 
				 Tools.getStringResources(c, R.string.temporarily), clickUnhookTempo);
	}
	
	private void unhook3(View v){
		int taskId = Integer.parseInt(Tools.getSharedPreferencesEdit(c, "Info", "Item"));
		//first check if the item has a trailer
		code = ToolsDataBase.getTrailerUnhook(c, ""+taskId);
		// The three-button version shares clickUnhook across cancel, temporary and definitive.
		dCButtons = new DialogCtmButtons(c, Tools.getStringResources(c, R.string.confirm),
				 Tools.getStringResources(c, R.string.unhook_title)+" "+code+"?", 
				 Tools.getStringResources(c, R.string.cancel), clickUnhook, 
				 Tools.getString(c, R.string.temporarily), clickUnhook, 
				 Tools.getStringResources(c, R.string.definitive),clickUnhook);
	}
	
	private DialogCtmButtons dCButtons;
	
	private String code;
	
	View.OnClickListener clickUnhookTempo = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			// Only the right button (temporarily) unhooks; any other button just closes the
			// confirmation.
			case R.id.dCBtextViewRight:
				moveTempo();
				break;
			}
			
			// The confirmation is closed after every button, even after moveTempo has already
			// cancelled this dialog.
			moveCancel();
		}
	};
	
	View.OnClickListener clickUnhook = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			switch(v.getId()){
			// Center means temporary and right means definitive; the cancel button only closes.
			case R.id.dCBtextViewCenter:
				moveTempo();
				break;
			case R.id.dCBtextViewRight:
				moveDefinitive();
				break;
			}
			
			moveCancel();
		}
	};
	
	DialogInterface.OnClickListener clickNeutral = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			moveTempo();
		}
	};
	
	 DialogInterface.OnClickListener clickOk = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			moveDefinitive();
		}
	};
	
	DialogInterface.OnClickListener clickCancel = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			
			dialog.cancel();
		}
	};
	
	
	private void moveCancel(){
		
		if(dCButtons!=null && dCButtons.isShowing()){
			dCButtons.cancel();
		}
	}
	
	private void moveTempo(){
		String taskId = Tools.getSharedPreferencesEdit(c, "Info", "Item");
		// Records a temporary unhook for the current item id. This dialog is then closed before
		// the listener is told.
		ToolsDataBase.checkIdcToUnhookTempo(c, taskId, false);
		cancel();
		if(uListener!=null)
		uListener.onUnhook();
	}
	
	private void moveDefinitive(){
		// The definitive unhook is sent with only the context, unlike the temporary path, which
		// passes the item id.
		ToolsDataBase.sendUnhook(getContext());
		cancel();
		if(uListener!=null)uListener.onUnhook();
	}

	/**
	 * Optional; when null, an unhook only closes the dialogs.
	 */
	UnhookListener uListener;
	
	public void setUnhookListener(UnhookListener uListener){
		this.uListener = uListener;
	}
	
	public interface UnhookListener{
		abstract void onUnhook();
	}
}
