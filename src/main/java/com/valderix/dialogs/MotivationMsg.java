/*
 * Shows a title and message in a translucent dialog that the continue button closes. If
 * setShowTimer was called before the dialog is shown, the check image is hidden. The message is
 * then redrawn each second with a countdown to sixty seconds after the stored "TimeSign" time, and
 * the dialog closes at zero. The timer and the last constructed instance are static, so clean()
 * can stop the timer and cancel that dialog from anywhere.
 */
package com.valderix.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class MotivationMsg extends Dialog{

	/**
	 * Holds the most recently constructed instance, which is the one static clean() cancels.
	 */
	private static MotivationMsg mThis;
	String msg,title;
	private boolean showTimer=false;
	
	public MotivationMsg(Context context,String title,String msg) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.title = title;
		this.msg = msg;
		mThis = this;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.gay_messages);
		 
		 findViewById(R.id.gMbuttonConti).setOnClickListener(click);
		 //Labels
		 ((TextView)findViewById(R.id.gMtextViewTitle)).setText(title);
		 ((TextView)findViewById(R.id.gMtextViewMsg)).setText(msg);
		 
		 if(showTimer)setTimer();
	}
	
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			MotivationMsg.this.cancel();
		}
	};
	
	/**
	 * Must be called before the first show, because onCreate reads the flag only once.
	 */
	public void setShowTimer(){
		showTimer = true;
	}
	
	
	
	private static Timer tTask;
	private static Handler han;	
	private static TimerTask t;
	
	private void setTimer(){
		findViewById(R.id.gMimageViewCheck).setVisibility(View.GONE);
		
		final String seconds = Tools.getString(getContext(), R.string.secs);
		
		final long time = Tools.getSharedLong(getContext(), "Info", "TimeSign");
		
		if(han==null) han = new Handler();
		tTask = new Timer();
		TimerTask t = new TimerTask() {
            int secs;
			@Override
			public void run() {
				 // With TimeSign 45 seconds ago this gives 60 - 45 = 15. Integer division drops
				 // leftover milliseconds.
				 secs = (int) (60-((System.currentTimeMillis()-time)/1000));
				 if(secs<=0){
					 // Runs on the timer thread; clean() stops the timer and cancels the dialog.
					 clean();
				 }else{
					 // View updates are posted to the handler, because the timer thread must not
					 // touch views directly.
					 han.post(new Runnable() {
						 
							@Override
							public void run() {
								try{
									((TextView)findViewById(R.id.gMtextViewMsg)).setText(msg+" "+secs+" "+seconds);
								
								}catch(Exception e){
									e.printStackTrace();
								}
							}
						});
					
				 }
			}
		};
		// The first tick comes after one second, then one every second.
		tTask.scheduleAtFixedRate(t, 1000, 1000);
	}
	
	 @Override
	   public void onBackPressed() {
		 //Stop the timer and close
	    clean();
	   }
	 
	   @Override
	   public void onDetachedFromWindow() {
	     clean();
	     super.onDetachedFromWindow();
	   }
	   
	   public static void clean(){
		    try{
		    	// Nulling the timer makes repeated calls harmless. Exceptions are ignored, so a
		    	// call with no instance does nothing.
		    	if(tTask!=null)tTask.cancel();
		    	tTask=null;
		    }catch(Exception e){}
		    try{
		    	mThis.cancel();
		    }catch(Exception e){}
	   }
}
