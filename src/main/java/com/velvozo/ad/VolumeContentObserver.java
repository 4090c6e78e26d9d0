/*
 * Watches the content URIs it is registered on and, on each change, reads the music-stream volume
 * and passes it to one static VolumeCOListener shared by every instance.
 */
package com.velvozo.ad;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import com.velvozo.ad.Listener.VolumeCOListener;

public class VolumeContentObserver extends ContentObserver
{
    private AudioManager mAudioManager;
    private static VolumeCOListener vcoListener;


    public VolumeContentObserver(Context c, Handler handler)
    {
        super(handler);
        mAudioManager = (AudioManager)c.getSystemService(Context.AUDIO_SERVICE);
    }

    public static void setVastListener (VolumeCOListener volumeCOListener) {
        vcoListener = volumeCOListener;
    }

    @Override
    public boolean deliverSelfNotifications()
    {
        return false;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        // Any exception from the listener, including a null listener before setVastListener is
        // called, is caught and ignored.
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        try {
            vcoListener.getVolume(currentVolume);
            Log.d("VVV", "Volume now " + currentVolume);
        } catch (Exception e) {

        }
    }
}
