// Stand-in for the Vungle publisher SDK: no ad service runs here; an ad is always playable and
// playAd() reports, on the main looper, its start and then a successful end to the listeners.
package com.vungle.publisher;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VunglePub {
    private static final VunglePub instance = new VunglePub();
    private final List<EventListener> listeners = new ArrayList<EventListener>();

    public static VunglePub getInstance() {
        return instance;
    }

    public void addEventListeners(EventListener... eventListeners) {
        listeners.addAll(Arrays.asList(eventListeners));
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public boolean isAdPlayable() {
        return true;
    }

    /**
     * No init call is needed in this stub and onVideoView is never called, whereas the Vungle SDK
     * reports the watched and total milliseconds through it.
     */
    public void playAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : new ArrayList<EventListener>(listeners)) {
                    l.onAdStart();
                    l.onAdEnd(true, false);
                }
            }
        });
    }
}
