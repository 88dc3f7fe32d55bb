/*
 * Shows a full-screen translucent camera dialog with a CameraCtrl preview, built from the task id
 * and backup callback, placed behind the layout's views. Tapping the shutter image takes a
 * picture, and the delivered bitmap becomes a timestamped thumbnail row appended to the caller's
 * list. The list then scrolls to the end and the dialog closes. clean() stops and removes the
 * preview and may run more than once.
 */
package com.valderix.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valderix.orbinetwork_trucking.R;
import com.valderix.tools.CameraCtrl;
import com.valderix.tools.Tools;
import com.valderix.ws_calls.SendBackup;

public class CamX extends Dialog {

	Activity act;
	
	LinearLayout lLayoutChilds;
	
	private String taskId;
	
	private RelativeLayout rLayout;
	
	private CameraCtrl mPreview;
	
	SendBackup.OnBackupSend oBsend;
	
	View.OnClickListener click = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
				
			// No angle is set before the shot, so CameraCtrl uses whatever angle it already holds.
			mPreview.takePicture();
			Tools.playDefaultSoundCamera(getContext());
		}
	};
	
	/**
	 * Called once per captured picture: a 250x180 thumbnail replaces the first child of the
	 * inflated row, the row gets the current time, and the dialog closes afterwards.
	 */
	CameraCtrl.onNewBitmap oNBitmap = new CameraCtrl.onNewBitmap() {
		
		@Override
		public void updateLayout(final Bitmap bm) {
			LayoutInflater inflater = (LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View v = inflater.inflate(R.layout.frg_notificate_child, lLayoutChilds, false);
			ImageView imgX = new ImageView(act);
			imgX.setImageBitmap(bm);
			imgX.setPadding(20, 20, 0, 0);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(250, 180);
			layoutParams.gravity = Gravity.CENTER_VERTICAL;
			imgX.setLayoutParams(layoutParams);
			
			LinearLayout lLayoutRoot = (LinearLayout) v.findViewById(R.id.fnClinearLayoutRoot);
			// The child layout must keep the view to be swapped out at index 0 of its row root.
			lLayoutRoot.removeViewAt(0);
			lLayoutRoot.addView(imgX, 0);

			TextView textViewDate = (TextView) v.findViewById(R.id.fnCtextViewDate);
			textViewDate.setText(Tools.getTimeFormat(act, System.currentTimeMillis()));
			
			 // Without a list the row is discarded; the scroll is posted so it runs after layout,
			 // and the list's parent must be a ScrollView for the cast.
			 if (lLayoutChilds != null) {
				 lLayoutChilds.addView(v);
				 
				 ((ScrollView)lLayoutChilds.getParent()).post(new Runnable() {
			            @Override
			            public void run() {
			                ((ScrollView)lLayoutChilds.getParent()).fullScroll(View.FOCUS_DOWN);
			            }
			        });
			}
			
			cancel();
		}
	};
	
	public CamX(Activity act, LinearLayout lLayoutChilds, String taskId, SendBackup.OnBackupSend oBsend) {
		super(act, android.R.style.Theme_Translucent_NoTitleBar);
		this.act = act;
		this.lLayoutChilds = lLayoutChilds;
		this.taskId = taskId;
		this.oBsend = oBsend;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cam);
		
		rLayout = (RelativeLayout) findViewById(R.id.CrelativeLayoutRoot);
        
				
		//Create the camera preview and place it behind the other views of the layout.
		mPreview = new CameraCtrl(act, 0, CameraCtrl.LayoutMode.FitToParent, taskId, oBsend);
		RelativeLayout.LayoutParams previewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rLayout.addView(mPreview, 0, previewLayoutParams);
        

		mPreview.setOnNewBitmap(oNBitmap);
		
		// The shutter listener is set only after mPreview exists, so a tap always finds a preview
		// during the dialog's life.
		findViewById(R.id.CImageView).setOnClickListener(click);
	}
	
	
	public void onBackPressed() {
		clean();
		super.onBackPressed();
	}
	
	
	protected void onStop() {
		clean();
		super.onStop();
	}
	
	public void onDetachedFromWindow() {
		clean();
		super.onDetachedFromWindow();
	}
	
	
	/**
	 * Called from back press, stop and detach, so it can run repeatedly; the guards swallow the
	 * errors from a preview that is already null.
	 */
	public void clean() {
		
		try {
			cancel();
		} catch (Exception e) {}
		try {
			mPreview.stop();
		} catch (Exception e) {}
		try {
			rLayout.removeView(mPreview);
		} catch (Exception e) {}
		
		// Dropping the reference makes later calls hit the guarded null path.
		mPreview = null;
	}
}
