/*
 * Locates one audio file by folder and file name and opens it either from the app's packaged
 * assets or from the file system. The full path is built lazily and cached, and compareTo orders
 * files by that path so lists of them can be sorted.
 */
package com.gi.playinglibrary.core.model;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioFile implements Comparable {

    public String folder;
    public String fileName;
    
    public String fullPath;
    public boolean fromAssets;
    public boolean fromFile;
    public boolean prepared;
    
    public void setFromAssets(boolean value) {
        this.fromAssets = value;
    }

    public boolean isPrepared() {
        return prepared;
    }
    
    public void setPrepared(boolean value) {
        this.prepared = value;
    }

    public boolean isFromFile() {
        return fromFile;
    }
    
    public void setFromFile(boolean value) {
        this.fromFile = value;
    }

    public String getFullPath() {
        // The path is computed once and cached, so later changes to folder or fileName have no
        // effect unless fullPath is reset. When fileName is null the result stays null and is
        // recomputed on the next call.
        if (this.fullPath == null) {
            String aux = null;
            if (this.fileName != null) {
                aux = this.fileName;
                if (this.folder != null) {
                    // folder is prepended without adding a separator, so folder "a/" and file
                    // "b.ogg" give "a/b.ogg".
                    aux = this.folder + aux;
                }
            }
            fullPath = aux;
        }
        return fullPath;
    }
    
    public FileInputStream openStream(Context context) {
        String path = this.getFullPath();
        if ((path == null) || (path.length() <= 0)) {
            return null;
        }
        // good records that a source was chosen. It is set before opening, so a failed open still
        // returns null because stream was never assigned.
        boolean good = false;
        FileInputStream stream = null;
        try {
            // Assets win when both flags are set. A null context falls through to the file branch,
            // and with neither flag null is returned.
            if ((this.fromAssets) && (context != null)) {
                good = true;
                stream = context.getAssets().openFd(path).createInputStream();
            } else if (this.fromFile) {
                good = true;
                stream = new FileInputStream(path);
            }
        } catch (IOException ie) {
        } catch (Exception ex) {
        }
        return (good ? stream : null);
    }

    public String getFileName() {
        return this.fileName;
    }

    public AudioFile() {
        this("", null);
    }

    public AudioFile(String folder, String fileName) {
        this.folder = folder;
        this.fileName = fileName;
        this.fullPath = null;
    }

    /**
     * Null paths sort first: a null own path gives 0 against a null other or null other path,
     * and -1 against a path. A null other, or a null other path, gives 1 when the own path is
     * non-null. Otherwise the full paths are compared lexicographically.
     */
    public int compareByPath(AudioFile other) {
        int result = 0;
        String path = this.getFullPath();
        if ((other == null) || (path == null)) {
            result = (path != null) ? 1 : (other != null && other.getFullPath() != null) ? -1 : 0;
        } else {
            String second = other.getFullPath();
            if (second == null) {
                result = (path == null) ? 0 : 1;
            } else {
                result = path.compareTo(second);
            }
        }
        return (result);
    }

    @Override
    public int compareTo(Object second) {
        return this.compareByPath((AudioFile) second);
    }

}
