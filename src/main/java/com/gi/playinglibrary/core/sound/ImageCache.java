/*
 * Caches Drawables fetched by URL and offers static image helpers: resource lookup by name, JPEG
 * save-and-share, and sample-size calculation from decoded bounds. fetchDrawable serves a cache
 * hit directly; otherwise it obtains a local file from FilesDownloader, decodes it, and caches
 * only a successful decode. loadImageInto does the same work off the calling thread. A worker
 * thread runs fetchDrawable, and a Handler, created on the calling thread, hands the result back
 * to that thread's looper to set on the ImageView.
 */
package com.gi.playinglibrary.core.sound;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Per-instance memory cache of Drawables keyed by URL, with no eviction. The loader threads and
 * the UI thread share it, so it is synchronized.
 */
public class ImageCache { 
	
    private static int density;
	private Map<String, Drawable> cache = Collections.synchronizedMap(new HashMap<String, Drawable>());
	private Context context;

    public ImageCache(Context context){
    	this.context = context;    	
    }
    
    /**
     * getIdentifier returns 0 when no drawable has that name, so a null context, a null name or an
     * unknown name all yield null.
     */
    public static Drawable loadResourceDrawable(Context context, String fileName) {
        Drawable drawable = null;

        if (fileName != null && context != null) {
            Resources r = context.getResources();
            int resId = r.getIdentifier(fileName, "drawable", context.getPackageName());

            if (resId > 0)
                drawable = r.getDrawable(resId);
        }

        return drawable;
    }
    
    public Drawable fetchDrawable(String urlString) {
    	Drawable drawable = null;
    	
    	// Only non-null Drawables are ever put, so a present key always maps to a usable value.
    	if(cache.containsKey(urlString)){
    		return cache.get(urlString);
    	}else{
    		try {
    			
    			// A file that does not decode is deleted and its URL left uncached, so a later
    			// call for the same URL fetches again.
    			String file = FilesDownloader.fetchFile(context, urlString).getAbsolutePath();
    			drawable = Drawable.createFromPath(file);

    			if(drawable!=null){
    				cache.put(urlString, drawable);
    			}else{
    				//Borrar archivo
    			    File fileToDelete = new File(file);
    			    if(fileToDelete.exists())
    			    	fileToDelete.delete();
    				
    				Log.w(this.getClass().getSimpleName(), "could not get thumbnail");
    				drawable = null;
    			}
    			   
    		} catch (MalformedURLException e) {
    			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
    			drawable = null;
    		} catch (IOException e) {
    			Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
    			drawable = null;
    		}
    	}
    	return drawable;
    }
    
    /**
     * Nothing tracks pending loads. Two calls for the same uncached URL start two threads, and the
     * view receives null when fetching fails.
     */
    public void loadImageInto(final String url, final ImageView view) {
    	
    	if(cache.containsKey(url) ){
    		view.setImageDrawable(cache.get(url));
    	}else{
	    	// Must be created on a thread with a Looper, normally the UI thread, because the view
	    	// is only touched in handleMessage.
	    	final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					 view.setImageDrawable((Drawable) message.obj);
				}
			};
			
			Thread thread = new Thread() {
				@Override
				public void run() {
					Drawable d = fetchDrawable(url);
					Message message = handler.obtainMessage(1, d);
					handler.sendMessage(message);
				}
			};
			
			thread.start();
    	}
	}


	/**
	 * Decode exceptions are only printed. The ratio is then computed from whatever bounds the
	 * options hold.
	 */
	public static int computeSampleSize(Resources r, String path, int reqWidth, int reqHeight) {

        BitmapFactory.Options bounds = newBoundsOptions(r);

        try{
            // Only the bounds are decoded, not the pixels.
            BitmapFactory.decodeFile(path, bounds);
        }catch (Exception e){
            e.printStackTrace();
        }

        return sampleSizeFor(bounds, reqWidth, reqHeight);
    }

    private static BitmapFactory.Options newBoundsOptions(Resources r) {
        density = r.getDisplayMetrics().densityDpi;
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        return bounds;
    }

    /**
     * Takes the larger rounded-up ratio, so both dimensions fit the request. For example,
     * 4000x3000 with 1000x1000 requested gives w=4 and h=3, hence 4. The value is also stored in
     * bounds.inSampleSize. A null bounds gives 1.
     */
    public static int sampleSizeFor(BitmapFactory.Options bounds, int reqWidth, int reqHeight) {

        int result = 1;

        if (bounds != null) {
            // need to compute sample size from outWidth & outHeight
            int w = (int)Math.ceil((float)bounds.outWidth / reqWidth);
            int h = (int)Math.ceil((float)bounds.outHeight / reqHeight);

            if (h > 1 || w > 1) {
                // use the larger of both ratios
                if (h > w)
                    bounds.inSampleSize = h;
                else
                    bounds.inSampleSize = w;
            } else
                bounds.inSampleSize = 1;

            result = bounds.inSampleSize;
        }

        return result;
    }
    
	public static void saveAndShare(final String subject, String title, String description,
			String imageFileName, Bitmap bitmap, Activity activity, boolean recycle) throws IOException {
		
		final String path;
		
		//Strip the file:// scheme
		if (imageFileName.startsWith("file://")) {
			path = imageFileName.replace("file://", "");
		}else{
			path =imageFileName;
		}
		
		//abrimos stream para escribir el thumbnail
		FileOutputStream fOut = new FileOutputStream(path);
		
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
		fOut.close();
		
		if(recycle)
			bitmap.recycle(); 		

		ShareHelper.share(activity, subject, title, description, "image/jpg", "file://"+path, true, false, -1);
	}
}
