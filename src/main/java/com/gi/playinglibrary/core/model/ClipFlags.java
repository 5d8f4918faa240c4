package com.gi.playinglibrary.core.model;

/**
 * Text and state holder for a clip. Title, subtitle, caption and description start null. Notes
 * starts as "".
 */
public class ClipFlags {

    private boolean active;
    private boolean ready;
    private String title;
    private String subtitle;
    private String caption;
    private String description;
    private String notes;

    public ClipFlags () {
        this.active = false;
        this.ready = false;
        this.title = null;
        this.subtitle = null;
        this.caption = null;
        this.description = null;
        // Notes defaults to empty rather than null, so getNotes is non-null until setNotes(null).
        this.notes = "";
        return;
    }

    public boolean isActive () {
        return this.active;
    }

    public void setActive (boolean value) {
        this.active = value;
    }

    public boolean isReady () {
        return this.ready;
    }

    public void setReady (boolean value) {
        this.ready = value;
    }

    public String getTitle () {
        return this.title;
    }

    public void setTitle (String value) {
        this.title = value;
    }

    public String getSubtitle () {
        return this.subtitle;
    }

    public void setSubtitle (String value) {
        this.subtitle = value;
    }

    public String getCaption () {
        return this.caption;
    }

    public void setCaption (String value) {
        this.caption = value;
    }

    public String getDescription () {
        return this.description;
    }

    public void setDescription (String value) {
        this.description = value;
    }

    public String getNotes () {
        return this.notes;
    }

    public void setNotes (String value) {
        this.notes = value;
    }

}
