/*
 * Downloads an image from a URL on a background thread and shows it in the given ImageView on the
 * UI thread. doInBackground returns loadBitmap's result, which AsyncTask passes to onPostExecute.
 * The view is updated only when both the bitmap and the view are non-null.
 */
package com.us.imp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.us.utils.HttpUtils;

public final class BitmapLoadTask extends AsyncTask {
	
	private String url;
	  private Bitmap resultBitmap = null;
	  private ImageView imageView = null;

	  protected final Object doInBackground(Object[] params)
	  {
	    return loadBitmap();
	  }

	  protected final void onPostExecute(Object result)
	  {
	    Bitmap bm = (Bitmap)result;
	    super.onPostExecute(bm);
	    if(bm != null){
		    if(imageView!=null)
		    	imageView.setImageBitmap(bm);
	    }
	  }

	  public BitmapLoadTask(String url,ImageView imageView) {
	    this.url = url;
	    this.imageView = imageView;
	  }

	  private Bitmap loadBitmap()
	  {
	    Bitmap resultBitmap = null;
	    // The result stays null for a null or empty URL, a null response, bytes that cannot be
	    // decoded or any thrown exception, so every failure leaves the view unchanged.
	    if (!TextUtils.isEmpty(url)) {
	      try {
	        byte[] data = HttpUtils.getBytes(url, null);
	        if(data != null)
	        	resultBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	      }
	      catch (Exception ignored) {
	    	  
	      }
	    }
	    return resultBitmap;
	  }
}
