/*
 * Describes one catalog entry as plain string fields and decides whether its app is installed by
 * matching the package name against a static list shared by all items. That list is filled once,
 * on the first isInstalled call or an explicit loadInstalled, and isInstalled does not refresh it
 * afterwards.
 */
package com.gi.playinglibrary.core.friendcollection;

import android.content.Context;

import java.util.ArrayList;

public class FriendItem
{
  // Lista de apps instaladas
  static public ArrayList<InstalledApp> installedApps = null;


  private String imageUrl;
  private String storeUrl;
  private String title;
  private String showChance;
  // Status: published, not_published
  private String status;
  private String packageName;
  private String activityName;
  private String infoUrl;
  private String badge;
  private String subtitle;
  private String category;
  private boolean installed;



  // C'tor
  public FriendItem() {
		  // Default item: every string empty and installed true.
		  this("", "", "", "", "", "", "", "", "", "", "", true);
  }

  /**
   * The parameter order differs from the field order, with status before packageName and
   * showChance after subtitle, so callers must pass values in exactly this order.
   */
  public FriendItem(
            String imageUrl,
            String storeUrl,
            String title,
            String status,
            String packageName,
            String activityName,
            String infoUrl,
            String badge,
            String subtitle,
            String showChance,
            String category,
            boolean installed){
    super();

    this.imageUrl = imageUrl;
    this.storeUrl = storeUrl;
    this.title = title;
    this.status = status;
    this.packageName = packageName;
    this.activityName = activityName;
    this.infoUrl = infoUrl;
    this.badge = badge;
    this.subtitle = subtitle;
    this.showChance = showChance;
    this.category = category;
    this.installed = installed;
  }

  public boolean isInstalled(
		  Context context){
	 
	  // The installed field is overwritten on every call, so the constructor's installed argument
	  // lasts only until the first check. Each call scans the whole list, and getView checks a row
	  // several times.
	  installed = false;
		  
	  if (installedApps == null){
		  loadInstalled(context);
	  }
	  
	  for (InstalledApp app : installedApps) {
		  // A null package name never matches, so such an item always counts as not installed.
		  if(packageName != null && packageName.equals(app.packageName)){
			  installed = true;
			  break;
		  }
	  }
	  
	  return installed;
  }
  
  static public void loadInstalled(
		  Context context){
	  
	  // Replaces the shared list; calling it again picks up apps installed or removed since the
	  // first load.
	  installedApps = InstalledApp.listInstalled(context, false);
  }
  

  // Metodos accesores
  public String getTitle() {
    return title;
  }


  public void setTitle(
          String title) {
    this.title = title;
  }


  public String getStatus() {
    return status;
  }


  public void setStatus(
          String status) {
    this.status = status;
  }


  public void setImageUrl(
          String imageUrl) {
    this.imageUrl = imageUrl;
  }


  public String getImageUrl() {
    return imageUrl;
  }


  public String getStoreUrl() {
    return storeUrl;
  }


  public void setStoreUrl(
          String storeUrl) {
    this.storeUrl = storeUrl;
  }


  public String getPackageName() {
    return packageName;
  }


  public void setPackageName(
          String packageName) {
    this.packageName = packageName;
  }


  public String getActivityName() {
    return activityName;
  }


  public void setActivityName(
          String activityName) {
    this.activityName = activityName;
  }


  public String getInfoUrl() {
    return infoUrl;
  }


  public void setInfoUrl(
          String infoUrl) {
    this.infoUrl = infoUrl;
  }


  public void setBadge(
          String badge) {
    this.badge = badge;
  }

  public void setSubtitle(
		  String subtitle) {
    this.subtitle = subtitle;
  }
  
  public String getShowChance() {
	return showChance;
  }

  
  public void setShowChance(
			String showChance){
	 this.showChance = showChance;
  }
  
  public void setCategory(
		  String category) {
	this.category = category;
}



}
