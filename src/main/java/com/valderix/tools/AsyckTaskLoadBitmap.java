package com.valderix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * Loads Evidence.jpg from external storage off the UI thread and shows it in imgCamera, retrying
 * every three seconds while decoding throws, at most five tries.
 */
public class AsyckTaskLoadBitmap extends AsyncTask<Void, Void, Void> {

	int sampleSize = 1;
	Context context;
	RelativeLayout rLayout;
	ImageView imgCamera;
	Bitmap sBitmap;
	boolean repeat;
	int x,y;

	public AsyckTaskLoadBitmap(Context context , RelativeLayout rLayout , ImageView imgCamera) {
		this.context = context;
		this.rLayout = rLayout;
		this.imgCamera = imgCamera;
	}

	@Override
	protected Void doInBackground(Void... params) {
		repeat = true;
		int counter = 0;
		// Exits once a decode returns without throwing; counter only grows on failures and is read
		// just by the loop condition.
		do {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;

				options.inPurgeable = true;                         //Tell to gc that whether it needs free memory, the Bitmap can be cleared
				options.inInputShareable = true;                    //Which kind of reference will be used to recover the Bitmap data after being clear, when it will be used in the future
				// inSampleSize 4 decodes a quarter of each dimension, so a 4000x3000 photo becomes
				// 1000x750.
				options.inDensity = 4;
				options.inSampleSize = 4;
				
				// decodeFile returns null rather than throwing when the file is absent, so that
				// case ends the loop with a null bitmap.
				sBitmap = BitmapFactory.decodeFile(Environment.getExternalStorageDirectory()  + File.separator + "Evidence.jpg" , options);

				repeat = false;

			} catch (Exception e) {
				e.printStackTrace();
				counter++;
				repeat = true;
			}

			if (repeat) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		} while (repeat && counter <= 4);

		// Hands the bitmap to the UI thread through onProgressUpdate, where the view may be
		// touched.
		publishProgress();

		return null;
	}

	@Override
	protected void onProgressUpdate(Void... values) {

		imgCamera.setImageBitmap(sBitmap);

		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
	}


	/**
	 * Returns the largest power of two that keeps both halved sides above the request; 2000x1600
	 * asked for 500x400 gives 2 (1000/2=500 is not above 500).
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final int halfHeight = height / 2;
			final int halfWidth = width / 2;

			// Double the sample size while both halved dimensions still exceed the requested ones
			while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}

		return inSampleSize;
	} 

}
