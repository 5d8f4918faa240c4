package com.gi.playinglibrary.core.sound;

import android.content.Context;
import android.widget.Toast;

import com.gi.playinglibrary.res.DialogStrings;
import com.gi.playinglibrary.core.thread.VideoShareThread;
import com.gi.playinglibrary.core.model.AudioFile;
import com.gi.playinglibrary.core.model.RecordedSound;

import java.util.ArrayList;
import java.util.List;

/**
 * Lazily created singleton that collects audio entries and cues for VideoShareThread.
 */
public class SoundLibrary {
    private List<AudioFile> soundEntries = new ArrayList<AudioFile>();
    private List<RecordedSound> soundCues = new ArrayList<RecordedSound>();
    private WavWriter loader;
    private int nextId = 0;
    private static SoundLibrary instance;

    public static SoundLibrary getInstance() {
        if (instance == null) {
            instance = new SoundLibrary();
        }
        return instance;
    }

    public void addEntry(AudioFile entry) {
        soundEntries.add(entry);
        // nextId counts entries, so a cue gets the number of entries added before it. Two entries
        // then a cue gives id 2.
        nextId++;
    }

    public void addCue(String path, boolean assets) {
        RecordedSound cue = new RecordedSound(nextId, path, assets);
        if (soundCues == null) {
            soundCues = new ArrayList<RecordedSound>();
        }
        soundCues.add(cue);
    }

    /**
     * Passes the lists themselves and the loader field as it stands to the new thread.
     */
    public void startLoading(Context context, int sampleRate, int streamType, int encoding) {
        VideoShareThread t = new VideoShareThread(context.getResources(), context, soundEntries, soundCues,
                loader, sampleRate, streamType, encoding);
        t.start();
    }

    /**
     * Non-empty lists are cleared in place, so a thread already holding them sees them emptied.
     * Empty lists are replaced with new ones.
     */
    public void reset() {
        nextId = 0;
        if (soundEntries != null && soundEntries.size() > 0) {
            soundEntries.clear();
        } else {
            soundEntries = new ArrayList<AudioFile>();
        }

        if (soundCues != null && soundCues.size() > 0) {
            soundCues.clear();
        } else {
            soundCues = new ArrayList<RecordedSound>();
        }
    }

    public void showToast(Context ctx) {
        Toast t = Toast.makeText(ctx, ctx.getResources().getString(DialogStrings.toastMessage), Toast.LENGTH_LONG);
        t.show();
    }

}
