package com.valderix.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Base64;

import com.valderix.ws_calls.WsChangeProfilePic;

import java.io.ByteArrayOutputStream;
import java.io.File;

/**
 * Encodes foto.jpg as Base64 JPEG in the background and, for one fixed argument combination,
 * stores and uploads it as the profile picture.
 */
public class AsynckDona extends AsyncTask<Void, Void, Void> {
	Context context;
	String id,comments,timeStamp;
	String base;
	

	boolean repeat = true;
	
	@Override
	protected void onPreExecute() {		
		// Removes any earlier Evidence.jpg before the background work starts.
		File file = new File(Environment.getExternalStorageDirectory() +  File.separator + "Evidence.jpg");
		if (file.exists()) {
			file.delete();
		}
		super.onPreExecute();
	}
	
	public AsynckDona(Context context , String id, String comments, String timeStamp) {
		this.context = context;
		this.id = id;
		this.comments = comments;
		this.timeStamp = timeStamp;
	}


	@Override
	protected Void doInBackground(Void... params) {

		// Retries with no delay or limit for as long as compressing throws; a photo that cannot be
		// decoded (bm null) ends the loop with base null.
		do {
			try {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inDither = false;
				options.inDensity = 2;
	
				String path =  Environment.getExternalStorageDirectory()  + File.separator + "foto.jpg";		
				Bitmap bm= BitmapFactory.decodeFile(path,options);
				if (bm == null) break;
				
				// A failed orientation fix is ignored and the bitmap as decoded is kept.
				try {
					bm= Tools.getCorrectOrientation(path, bm);
				} catch (Exception e) {
					
				}
				
				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				// Quality 50 of 100 keeps the Base64 string stored and sent smaller.
				bm.compress(Bitmap.CompressFormat.JPEG, 50, baos); //bm is the bitmap object  
				byte[]  imageInByte = baos.toByteArray();
				base = Base64.encodeToString(imageInByte, Base64.DEFAULT);
				repeat = false;
			} catch (Exception e) {
				repeat = true;
				e.printStackTrace();
			}

		} while (repeat);

		return null;
	}


	@Override
	protected void onPostExecute(Void result) {

		// Only this exact id, comments and timeStamp combination saves the picture, and only when
		// one was decoded; every other call leaves base unused.
		if (base != null && id.equals("27") && comments.equals("nada") && timeStamp.equals("denada")) {
			ToolsDataBase.updateTable(context, "user", " SET pic='"+base+"' WHERE id='"+1+"'");
			String idUser = ToolsDataBase.getDriverId(context);

			// The listener is static, so one registration covers all instances until replaced.
			if (pcListener != null) {
				pcListener.setOnChangePicture();
			}

			new WsChangeProfilePic(context, idUser , base).execute();
		}

		super.onPostExecute(result);
	}
	
	public static void setPictureChangeListener(PictureChangeListener listener ){
		pcListener = listener;
	}
	private static PictureChangeListener pcListener;
	public interface PictureChangeListener {
		public abstract void setOnChangePicture();
	} 
}
