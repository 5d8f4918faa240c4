/*
 * Shows a full-screen translucent panel listing related apps, which slides up once its catalog is
 * applied and slides down on close. Constructing it starts LoadFriendsTask at once: the background
 * step reads the catalog and category from FriendCollectionManager and copies that category's
 * items, and the UI step binds them through FriendListAdapter, reads the running app's show
 * chance, plays the slide-in and styles the tab. Each row is rendered with a ViewHolder and wired
 * to AppClickListener and InfoClickListener, which launch, install or describe an app. Closing by
 * button or back goes through hideWithAnimation, where the show chance decides whether the panel
 * slides away.
 */
package com.gi.playinglibrary.core.friendcollection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.gi.playinglibrary.R;
import com.gi.playinglibrary.core.animation.AnimationView;
import com.gi.playinglibrary.core.sound.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class FriendCollectionDialog extends Dialog {
  
  /**
   * Fetches row icons by URL; FriendListAdapter.getView uses it for every row.
   */
  private ImageCache imageLoader = null;
  private String ownPackage;
  /**
   * Percentage read from the running app's own catalog entry; stays null when no entry matches,
   * and then hideWithAnimation always slides out.
   */
  private Integer showChancePercent;
  /**
   * Result of the latest roll in hideWithAnimation; true means the slide-out is skipped.
   */
  private boolean adShown = false;

  /**
   * Told to play its "Idle" animation once the panel has slid out; may be null.
   */
  private AnimationView listener;
     

  public FriendCollectionDialog(
          Context context,
          int layoutResource,
          AnimationView listener, boolean showAppTab, boolean showKidsTab){
	
    // Translucent full-screen theme without a title bar, so the layout's own panel and tabs fill
    // the screen.
    super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);

    setContentView(layoutResource);
    
    this.listener = listener;
    // Clears the shared loading flag; FriendCollectionManager.show sets it again after this
    // constructor returns when the network is up.
    FriendCollectionManager.getInstance().setLoading(false);

    if (imageLoader == null) {
        imageLoader = new ImageCache(context);
    }

    // Loading starts in the constructor, whether or not the manager goes on to show the dialog.
    new LoadFriendsTask().execute();
    
    // Cerramos el panel
    (
            (ImageView) findViewById(R.id.close_button)).setOnClickListener(
            	new View.OnClickListener(){
		            public void onClick(
	            		View v){
		
		                hideWithAnimation();
		            }
            	});


    // Both tab listeners receive this panel and the tab icon; applyTabStyle later restyles the
    // same panel's background and icon.
    ViewGroup mainPanel = (ViewGroup)findViewById(R.id.main_panel);
    // Icono de la pestaña
    ImageView tabIcon = (ImageView)findViewById(R.id.tab_icon);

    

    
    
    ImageView tabApps = (ImageView)findViewById(R.id.tab_apps);    
    // A hidden tab is GONE, taking no layout space, and gets no click listener.
    if(showAppTab){
    	tabApps.setVisibility(View.VISIBLE);
        tabApps.setOnClickListener(new AppsTabListener(this, mainPanel, tabIcon));
    }else{
    	tabApps.setVisibility(View.GONE);
    	tabApps.setOnClickListener(null);
    }
    // Pestaña juegos infantiles
    ImageView tabKids = (ImageView)findViewById(R.id.tab_kids);
    
    if(showKidsTab){
    	tabKids.setVisibility(View.VISIBLE);
        tabKids.setOnClickListener(new KidsAppsTabListener(this, mainPanel, tabIcon));
    }else{
    	tabKids.setVisibility(View.GONE);
    	tabKids.setOnClickListener(null);
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes the panel the same way as the close button, so the show chance and the slide
    // out still apply.
    hideWithAnimation();
  }
  
  @Override
  public void show() {

	  super.show();
  }
  
  
  /**
   * Rebinds the list to one category of the manager's catalog. getCatalog may load the catalog on
   * the calling thread if it is not loaded yet. The adapter gets the catalog's own list, unlike
   * LoadFriendsTask, which copies it; a null category does nothing, and any exception is only
   * printed.
   */
  public void showFriends(
		  String category){
	  
	  if(category!=null){
		  try {
			List<FriendItem> items = FriendCollectionManager.getInstance().getCatalog().getItemsFor(category);
			
			FriendListAdapter adapter = new FriendListAdapter(getContext(), -1, items);
	        
	        // Le asignamos el adapter
	        ListView list = (ListView) findViewById(R.id.friend_list);
	        list.setAdapter(adapter);
	        list.requestFocus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }
  }
  
  /**
   * Rolls the show chance and, unless it hits, slides the main panel out and then dismisses.
   * rand.nextInt(100) yields 0 to 99, so with a chance of 30 the values 0 to 30, that is 31 of
   * 100, set adShown; with no chance stored there is no roll and adShown is false. When adShown is
   * true nothing else happens here and the panel stays open.
   */
  private void hideWithAnimation() {
	  
	  Random rand = new Random();
	  
	  
	  if(this.showChancePercent==null){
		  adShown = false;
	  }else{
		  if(rand.nextInt(100)<=this.showChancePercent){
			  adShown = true;
		  }else{
			  adShown = false;
		  }
	  }

	 
	if(!this.adShown){
		
		// Moves only on Y, from its current position to one full parent height below, so the panel
		// leaves through the bottom edge.
		Animation slideDown = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
				0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f);
 
		slideDown.setDuration(500);
		slideDown.setInterpolator(getContext(),
				android.R.anim.accelerate_decelerate_interpolator);
 
		slideDown.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(
					Animation animation) {
 
			}
 
			public void onAnimationRepeat(
					Animation animation) {
 
			}
 
			// Dismissing only after the slide ends lets the animation play out; the listener then
			// returns to its idle animation.
			public void onAnimationEnd(
					Animation animation) {
				
				FriendCollectionManager.getInstance().setLoading(false);
				dismiss();
				
			    if (listener != null)
			    	listener.showAnimation("Idle");

			}
		});
		
		LinearLayout main = (LinearLayout) findViewById(R.id.main_panel);
				
		main.startAnimation(slideDown);
	  
		// Runs right after the slide starts, so the loading flag is already false during the 500
		// ms animation; the end callback clears it again.
		FriendCollectionManager.getInstance().setLoading(false);
	}
  }

  
  
  /**
   * Asks whether to open url, used when an installed app cannot be launched; OK starts an
   * ACTION_VIEW intent for it, and Cancel, having no listener, just closes the alert.
   */
  public void showUpdateDialog(
          final String url) {
    
    final Context context = getContext();
    
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    
    builder.setTitle(R.string.update_dialog_title);
    builder.setMessage(R.string.update_dialog_message);
    
    builder.setPositiveButton(
      R.string.update_dialog_ok,
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(
                DialogInterface dialog, 
                int which) {        	
          
          Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
          context.startActivity(intent);
          
          dialog.dismiss();
        }
      });
    
    builder.setNegativeButton(R.string.update_dialog_cancel, null);
    builder.setCancelable(true);
    
    builder.create().show();
  }

  
  
  /**
   * Reads the catalog off the UI thread and applies it on the UI thread. AsyncTask runs
   * onPostExecute after doInBackground, so the items and adapter filled in the background are
   * ready when applyLoadedFriends reads them.
   */
  public class LoadFriendsTask extends AsyncTask<Void, Void, Object> {

	  List<FriendItem> items;
	  FriendListAdapter adapter;
	  
      @Override
      protected Object doInBackground(Void... params) {
              return loadFriends(params);
      }

      protected void onPostExecute(Object params) {

    	  // The result is the catalog itself, typed as Object by the task's generic signature.
    	  applyLoadedFriends((FriendCatalog) params);
      }


      // Funciones auxiliares
      protected FriendCatalog loadFriends(Void... params){
        	  
    	  // getCatalog loads the catalog on this background thread the first time it is needed.
    	  FriendCatalog catalog = FriendCollectionManager.getInstance().getCatalog();
    	  String category = FriendCollectionManager.getInstance().getCategory();
    	  
    		 // Obtenemos la lista con las aplicaciones terminadas de cargar
          this.items = new ArrayList<FriendItem>();
          
          // Copies the category's items, so the adapter never shares the catalog's list.
          this.items.addAll(catalog.getItemsFor(category));
          
          // Built here but attached to the ListView only in applyLoadedFriends, on the UI thread.
          adapter = new FriendListAdapter(getContext(), -1, this.items);
          return catalog;
      }

      /**
       * With a catalog, attaches the adapter and looks for the running app's own entry to read its
       * show chance; the slide-in and tab styling happen even when catalog is null, leaving the
       * list without an adapter.
       */
      protected void applyLoadedFriends(FriendCatalog catalog){

          // Le asignamos el adapter
          ListView list = (ListView) findViewById(R.id.friend_list);
          Context context = getContext();
    	  
    	  if (catalog != null) {           
              list.setAdapter(adapter);
              // Redibujamos
              list.requestLayout();

              // Extraemos el showChance de la propia aplicación
              ownPackage = context.getPackageName();
              
              for(FriendItem friend: this.items){

            	  // Only the first entry whose package matches this app counts; a null or empty
            	  // chance leaves showChancePercent unchanged. A chance of "30" becomes 30, while
            	  // a non-numeric value makes Integer.valueOf throw NumberFormatException.
            	  if(ownPackage.equals(friend.getPackageName())){
            		  
            		 String chance = friend.getShowChance();
            		 if(chance!=null && chance.length() > 0){
               	  		showChancePercent = Integer.valueOf(chance);
            		 }
            		 break;
                  }
              }    
          }
    	  
    	  // Read again from the manager rather than kept from loadFriends; both reads return the
    	  // same field.
    	  String category = FriendCollectionManager.getInstance().getCategory();

    	  // Animación
    	  Animation slideUp = new TranslateAnimation(
    			  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
    			  Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);

    	  slideUp.setDuration(500);
		  slideUp.setInterpolator(context, android.R.anim.accelerate_decelerate_interpolator);
    	  
		  LinearLayout main = (LinearLayout) findViewById(R.id.main_panel);    	  
		  
		  main.startAnimation(slideUp);
		  
		  applyTabStyle(category, main);
      }  
  }

  /**
   * Restyles the panel for the two category strings the tab listeners use, "apps" and
   * "tapTapKidsApps"; any other or null category leaves background and icon as they are.
   */
  private void applyTabStyle(
		String category, 
		LinearLayout main) {
	
	// Configura tab
      if(category!= null && main != null){        
          ImageView tabIcon = (ImageView) main.findViewById(R.id.tab_icon);
          
          if(category.equals("apps")){
            // Mostramos fondo de apps
            main.setBackgroundResource(R.drawable.tab_apps_background);
            // Mostramos icono de apps
            tabIcon.setImageResource(R.drawable.tab_apps_icon);
          }else if(category.equals("tapTapKidsApps")){
            // Mostramos fondo de Kids
            main.setBackgroundResource(R.drawable.tab_kids_background);
            // Mostramos icono de Kids
            tabIcon.setImageResource(R.drawable.tab_kids_icon);
          }          
      }
  }



  /**
   * Handles taps on a row or its action button. An installed other app is launched and then this
   * process exits; the running app's own entry just closes the panel; an app that is not installed
   * opens its store URL if it has one.
   */
  public class AppClickListener implements View.OnClickListener {
		
    private FriendItem item;
    
    public AppClickListener(
            FriendItem item) {
      super();
      this.item = item;
    }

    @Override
    public void onClick(View v) {
      
      Context context = getContext();
      
      // isInstalled checks the shared installed-app list, loading it on first use.
      if (item != null && item.isInstalled(context)){
        // La app esta instalada
        String packageName = item.getPackageName();
        // Si es nuestra app solo cerramos el panel
        if (!packageName.equals(context.getPackageName())) {
          String activity = item.getActivityName();
          // With no activity name, the target falls back to the package name plus ".Main", so
          // com.example.game gives com.example.game.Main.
          if (activity == null || activity.length() == 0){
            activity = packageName + "." + "Main";
          }
            
          Intent i = new Intent(Intent.ACTION_MAIN);
          i.setComponent(new ComponentName(packageName, activity));
          
          try{
            context.startActivity(i);
            // Reached only if startActivity returned without throwing; it ends this app's process
            // after handing off to the other app.
            System.exit(1);
          }catch (Exception e) {
            e.printStackTrace();
            // A launch failure, such as an activity that does not exist, brings up the update
            // prompt with the store URL.
            showUpdateDialog(item.getStoreUrl());
          }
        }else{
        	hideWithAnimation();
        }
      }else if (item != null){
        // La app no la tiene instalada
        String url = item.getStoreUrl();        
        if (url != null && url.length() > 0){
          // Abrimos market para descargarla
          context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
      }
    }
  }



  /**
   * 
   * @class ViewHolder
   * Patron que evita llamadas innecesarias a findViewById, guardando las referencias a las vistas
   */
  public class ViewHolder {

    private View itemView;

    // Vistas de interés
    private ImageView iconView;
    private ImageView installedBadge;
    private ImageView unpublishedBadge;
    private ImageView infoButton;
    private ImageView actionButton;
    private TextView titleView;

    public ViewHolder(
            View theView) {      
      super();
      
      // Inicializamos las variables
      iconView = null;
      installedBadge = null;
      unpublishedBadge = null;
      infoButton = null;
      actionButton = null;
      titleView = null;
      
      this.itemView = theView;
    }

    /**
     * Each getter looks its view up on the first call and caches it, so a recycled row does at
     * most one findViewById per view.
     */
    public ImageView getIconView() {
      if (iconView == null) {
        iconView = (ImageView)itemView.findViewById(R.id.item_icon);
      }
      return iconView;
    }

    public ImageView getInstalledBadge() {
      if (installedBadge == null) {
        installedBadge = (ImageView)itemView.findViewById(R.id.installed_badge);
      }
      return installedBadge;
    }

    public ImageView getUnpublishedBadge() {
      if (unpublishedBadge == null) {
        unpublishedBadge = (ImageView)itemView.findViewById(R.id.unpublished_badge);
      }
      return unpublishedBadge;
    }

    public ImageView getInfoButton() {
      if (infoButton == null) {
        infoButton = (ImageView)itemView.findViewById(R.id.info_button);
      }
      return infoButton;
    }

    public ImageView getActionButton() {
      if (actionButton == null) {
        actionButton = (ImageView)itemView.findViewById(R.id.action_button);
      }
      return actionButton;
    }

    public TextView getTitleView() {
      if (titleView == null) {
        titleView = (TextView)itemView.findViewById(R.id.item_title);
      }
      return titleView;
    }    
  }

  


  /**
   * Binds FriendItem rows to its own layout; the -1 resource id passed by callers is not used by
   * this getView, which inflates friend_collection_item itself.
   */
  public class FriendListAdapter extends ArrayAdapter<FriendItem> {

    public FriendListAdapter(
            Context context,
            int textViewResourceId, 
            List<FriendItem> objects) {
      super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(
            int position,
            View convertView,
            ViewGroup parent) {

      // A recycled convertView already carries its ViewHolder in its tag; only a null one is
      // inflated and gets a new holder.
      View v = convertView;
      ViewHolder holder = null;
      
      // Hay que realizar más trabajo solo si recibimos un nodo nulo
      if (v == null){
        // Cargamos la plantilla de cada elemento de la lista
        v = getLayoutInflater().inflate(R.layout.friend_collection_item, parent, false);
        
        // Almacena en un patron los datagrid
        holder = new ViewHolder(v);
        v.setTag(holder);
      }
      else{
        holder = (ViewHolder) v.getTag();
      }


      final FriendItem item = getItem(position);
      int backgroundResId = getStatusBackground(item);
      int infoIcon = getInfoIcon(item);
      int actionIcon = getActionIcon(item);
      
      String title = item.getTitle();
      
      // Aplica flag
      if (backgroundResId > 0){        
        LinearLayout bg = (LinearLayout)v.findViewById(R.id.item_background);
        if (bg != null) {
          bg.setBackgroundResource(backgroundResId);
        }
      }
      
      // Icono de la aplicación
      imageLoader.loadImageInto(item.getImageUrl(), holder.getIconView());

      // Titulo
      holder.getTitleView().setText(title);
      // The base style is applied first so a recycled row loses an earlier installed or
      // unpublished style; the not-published style is applied last and wins when an item is both.
      holder.getTitleView().setTextAppearance(getContext(), R.style.friend_title);
      
      if (item.isInstalled(getContext())) {
        holder.getTitleView().setTextAppearance(getContext(), R.style.friend_title_installed);
        holder.getInstalledBadge().setVisibility(View.VISIBLE);
      }
      else {
        holder.getInstalledBadge().setVisibility(View.GONE);
      }

      // Badge de no publicado
      if (item.getStatus().equals("not_published")){
        holder.getTitleView().setTextAppearance(getContext(), R.style.friend_title_not_published);
        holder.getUnpublishedBadge().setVisibility(View.VISIBLE);
      }
      else {
        holder.getUnpublishedBadge().setVisibility(View.GONE);
      }
      
      // Boton de acción
      if (actionIcon > 0) {
        holder.getActionButton().setImageResource(actionIcon);
        holder.getActionButton().setOnClickListener(new AppClickListener(item));
      }
      else {
        holder.getActionButton().setBackgroundDrawable(null);
      }

      // Info del paquete
      if (infoIcon > 0) {
        holder.getInfoButton().setVisibility(View.VISIBLE);
        holder.getInfoButton().setImageResource(infoIcon);
        holder.getInfoButton().setOnClickListener(new InfoClickListener(item));
      }
      else {
        // INVISIBLE keeps the button's space in the row; the listener is cleared so a recycled row
        // cannot open a previous item's info page.
        holder.getInfoButton().setVisibility(View.INVISIBLE);
        holder.getInfoButton().setOnClickListener(null);
      }

      // A tap anywhere on the row does the same as the action button. Listeners are reassigned on
      // every bind because rows are recycled; otherwise a reused row would act on the item it
      // showed before.
      v.setOnClickListener(new AppClickListener(item));
      
      return(v);
    }

 

    /**
     * Determina el background de la app
     */
    private int getStatusBackground(
            FriendItem item) {    	
    	
      // Published gives the installed or published background depending on isInstalled,
      // not_published its own background, and any other status the published one; a null item or
      // status returns 0, which getView treats as no background change.
      int res = 0;
      
      // Por defecto usamos el publicado
      if (item != null) {
        String status = item.getStatus();
        if (status != null) {
          if (status.equals("published")) {
            res = item.isInstalled(getContext()) ? R.drawable.item_installed_background : R.drawable.item_published_background;
          }
          else if (status.equals("not_published")) {
            res = R.drawable.item_not_published_background;
          }
          else {
            res = R.drawable.item_published_background;
          }
        }
      }
      
      return(res);
    }

    private int getInfoIcon(
            FriendItem item) {
      
      int infoIcon = 0;

      // Asignamos el recursos del icono de info si existe la url de la misma
      String infoUrl = item.getInfoUrl();
      // The info button is shown only for a non-empty info URL; 0 hides it in getView.
      infoIcon = infoUrl != null && infoUrl.length() > 0 ? R.drawable.info_icon : 0;

      return(infoIcon);
    }

    /**
     * Installed wins over status, so an installed not_published app still shows the open icon;
     * otherwise not_published gets its own icon and every other status the download icon.
     */
    private int getActionIcon(FriendItem item){
      return(item.isInstalled(getContext()) ? R.drawable.action_open :
          item.getStatus().equals("not_published") ? R.drawable.action_not_published : R.drawable.action_download);

    }

  }

  /**
   * Opens the item's info URL through ACTION_VIEW; a null item or empty URL does nothing.
   */
  public class InfoClickListener implements View.OnClickListener {

    private FriendItem item;

    public InfoClickListener(
            FriendItem item) {
      super();
      this.item = item;
    }

    @Override
    public void onClick(
            View v) {

      Context context = getContext();
      
      if (item != null) {
        String url = item.getInfoUrl();
        if (url != null && url.length() > 0){
          // Abrimos el navegador con el blog del juego
          context.startActivity(new Intent(Intent.ACTION_VIEW,
                  Uri.parse(url)));
        }
      }
    }    
  }


/**
 * Supplies the apps tab's icon, background and action name to ImageToggleListener; the action name
 * is the same category string applyTabStyle checks.
 */
public class AppsTabListener extends ImageToggleListener
{
    public AppsTabListener(FriendCollectionDialog dialog, ViewGroup mainPanel, 
            ImageView tabIcon)
    {
      super(dialog, mainPanel, tabIcon);
    }

    @Override
    protected int getIconResId()
    {
      return R.drawable.tab_apps_icon;
    }

    @Override
    protected int getBackgroundResId()
    {
      return R.drawable.tab_apps_background;
    }

    @Override
    protected String getActionName()
    {
      return "apps";
    }
}

  /**
   * Kids counterpart of AppsTabListener, using the tapTapKidsApps category string and the kids
   * drawables.
   */
  public class KidsAppsTabListener extends ImageToggleListener
  {
     public KidsAppsTabListener(FriendCollectionDialog dialog, ViewGroup mainPanel,
              ImageView tabIcon)
     {
        super(dialog, mainPanel, tabIcon);
     }

	@Override
	protected int getIconResId()
	{
	  return R.drawable.tab_kids_icon;
	}

	@Override
	protected int getBackgroundResId()
	{
	  return R.drawable.tab_kids_background;
	}

	@Override
	protected String getActionName()
	{
	  return "tapTapKidsApps";
	}
  }
}
