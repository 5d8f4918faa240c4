/*
 * Keeps the shared state for the friend panel: the catalog URL, the lazily loaded catalog, the
 * current category, the open dialog and the loading and displayed flags. show builds a
 * FriendCollectionDialog and posts its display to a Handler only when the network is available;
 * the dialog then reads the catalog and category back from here through getInstance. dismiss
 * closes the dialog that show created last.
 */
package com.gi.playinglibrary.core.friendcollection;

import android.content.Context;
import android.os.Handler;

import com.gi.playinglibrary.core.sound.FilesDownloader;
import com.gi.playinglibrary.R;
import com.gi.playinglibrary.core.animation.AnimationView;

/**
 * 
 * 
 * FriendCollection
 *
 */

public class FriendCollectionManager {
	
	
	
	private static FriendCollectionManager instance;
	
	private boolean displayed;
	
	private Handler handler = null;
	
	private FriendCollectionDialog dialog;
	
	private FriendCatalog catalog = null;
	private String catalogUrl = null;
	private String category = null;
	
	private boolean loading;
	
	/**
	 * Creates the instance on the first call and returns the same one afterwards; the dialog and
	 * mediation event reach the manager through this method.
	 */
	public static FriendCollectionManager getInstance() {

		if(instance==null){
			instance =new FriendCollectionManager();
		}
		
		return instance;
	}
	
	
	public FriendCollectionManager() {
		super();
		// Starts with the default URL and the "apps" category; the catalog itself is not loaded
		// until getCatalog first needs it.
		this.catalogUrl = getCatalogUrl();
		this.category = "apps";
	}
	
	
	// Métodos públicos
	public void setCatalog(
			String url,
			String category){
		
		this.catalogUrl = url;
		
		// Loads at once on the calling thread; the category is set only after the load returns.
		this.catalog = FriendCatalog.load(catalogUrl);
		
		this.category = category;
	}

	
	public int getLayoutResource(){
		
			return R.layout.friend_collection;
	}
	
	
	// Protegido
	protected String getCatalogUrl(){
		return "https://cdn.example/Playing/FriendCollection/friend_collection_2.json";
	}
	
	public FriendCollectionDialog showWithHandler(
			Context context, 
			AnimationView listener, 
			boolean showAppTab, 
			boolean showKidsTab, 
			Handler handler) {

		// The handler stays stored, so later show calls post to it too.
		this.handler = handler;

		return this.show(context, listener, showAppTab, showKidsTab);
	}


	public FriendCollectionDialog show(
			final Context context, 
			AnimationView listener, 
			boolean showAppTab, 
			boolean showKidsTab){
	
		// Creamos el panel para mostrar la lista
		dialog = new FriendCollectionDialog(context, getLayoutResource(), listener, showAppTab, showKidsTab);
          
		// Conexión a la red
        if(FilesDownloader.isNetworkAvailable(context)){
        	setLoading(true);
        	
    		if(handler==null){
    			// A new Handler binds to the calling thread's Looper, so show must then run on a
    			// thread that has one.
    			handler = new Handler();
    		}

    		if (handler != null){
    			handler.post(new Runnable(){
    				public void run(){
    					dialog.show();
    				}
    			});
    		}else{
    			setLoading(false);
    		}
    		
        }else{
        	setLoading(false);
        }
		
		return dialog;
	}


	public void dismiss(){
		
		if(dialog!=null){
			dialog.dismiss();
			setLoading(false);	
		}
	}

	///Getters & Setters
	
	public FriendCatalog getCatalog() {

		// Loads on first use with the current URL and category; if the load yields null, the next
		// call tries again.
		if (catalog == null){
			setCatalog(catalogUrl, category);
		}
		
		return catalog;
	}

	public String getCategory() {
		return category;
	}


	public boolean isDisplayed() {
		return displayed;
	}


	public void setDisplayed(
			boolean displayed) {
		this.displayed = displayed;
	}


	public boolean isLoading() {
		return loading;
	}


	public void setLoading(
			boolean loading) {
		this.loading = loading;
	}
	
	
}
