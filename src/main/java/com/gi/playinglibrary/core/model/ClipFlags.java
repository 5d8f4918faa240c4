package com.gi.playinglibrary.core.model;

/**
 * The update dialog that the remote config gives the splash. Url, cancelButton, okButton and
 * message start null. versionName starts as "".
 */
public class ClipFlags {

    private boolean enabled;
    private boolean blocking;
    private String url;
    private String cancelButton;
    private String okButton;
    private String message;
    private String versionName;

    public ClipFlags () {
        this.enabled = false;
        this.blocking = false;
        this.url = null;
        this.cancelButton = null;
        this.okButton = null;
        this.message = null;
        // The version name defaults to empty rather than null, so getVersionName is non-null until setVersionName(null).
        this.versionName = "";
        return;
    }

    public boolean isEnabled () {
        return this.enabled;
    }

    public void setEnabled (boolean value) {
        this.enabled = value;
    }

    public boolean isBlocking () {
        return this.blocking;
    }

    public void setBlocking (boolean value) {
        this.blocking = value;
    }

    public String getUrl () {
        return this.url;
    }

    public void setUrl (String value) {
        this.url = value;
    }

    public String getCancelButton () {
        return this.cancelButton;
    }

    public void setCancelButton (String value) {
        this.cancelButton = value;
    }

    public String getOkButton () {
        return this.okButton;
    }

    public void setOkButton (String value) {
        this.okButton = value;
    }

    public String getMessage () {
        return this.message;
    }

    public void setMessage (String value) {
        this.message = value;
    }

    public String getVersionName () {
        return this.versionName;
    }

    public void setVersionName (String value) {
        this.versionName = value;
    }

}
