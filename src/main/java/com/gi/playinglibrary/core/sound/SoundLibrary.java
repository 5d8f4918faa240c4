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
 * Lazily created singleton that collects the video frames and sound cues for VideoShareThread.
 */
public class SoundLibrary {
    private List<AudioFile> frames = new ArrayList<AudioFile>();
    private List<RecordedSound> cues = new ArrayList<RecordedSound>();
    private WavWriter encoder;
    private int frameCount = 0;
    private static SoundLibrary instance;

    public static SoundLibrary getInstance() {
        if (instance == null) {
            instance = new SoundLibrary();
        }
        return instance;
    }

    public void addEntry(AudioFile entry) {
        frames.add(entry);
        // A cue gets the number of frames added before it. Two frames then a cue gives id 2.
        frameCount++;
    }

    public void addCue(String path, boolean assets) {
        RecordedSound cue = new RecordedSound(frameCount, path, assets);
        if (cues == null) {
            cues = new ArrayList<RecordedSound>();
        }
        cues.add(cue);
    }

    /**
     * Passes the lists themselves and the encoder field as it stands to the new thread.
     */
    public void startLoading(Context context, int titleId, int messageId, int frameRate) {
        VideoShareThread thread = new VideoShareThread(context.getResources(), context, frames, cues,
                encoder, titleId, messageId, frameRate);
        thread.start();
    }

    /**
     * Non-empty lists are cleared in place, so a thread already holding them sees them emptied.
     * Empty lists are replaced with new ones.
     */
    public void reset() {
        frameCount = 0;
        if (frames != null && frames.size() > 0) {
            frames.clear();
        } else {
            frames = new ArrayList<AudioFile>();
        }

        if (cues != null && cues.size() > 0) {
            cues.clear();
        } else {
            cues = new ArrayList<RecordedSound>();
        }
    }

    public void showToast(Context ctx) {
        Toast t = Toast.makeText(ctx, ctx.getResources().getString(DialogStrings.toastMessage), Toast.LENGTH_LONG);
        t.show();
    }

}
