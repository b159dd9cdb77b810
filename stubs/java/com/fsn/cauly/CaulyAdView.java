// Stand-in for the Cauly SDK (not served by any registry): an empty banner view. There is no ad
// server, so every load (on attach to a window and on reload) answers "no ad" by posting
// onFailedToReceiveAd to the main thread.
package com.fsn.cauly;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class CaulyAdView extends View {
    private static final int NO_AD_ERROR_CODE = 200;

    private CaulyAdInfo adInfo;
    private CaulyAdViewListener listener;
    private boolean paused;
    private boolean destroyed;

    public CaulyAdView(Context context) {
        super(context);
    }

    public void setAdInfo(CaulyAdInfo adInfo) {
        this.adInfo = adInfo;
    }

    public CaulyAdInfo getAdInfo() {
        return adInfo;
    }

    public void setAdViewListener(CaulyAdViewListener listener) {
        this.listener = listener;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public boolean isPaused() {
        return paused;
    }

    public void reload() {
        load();
    }

    public void destroy() {
        destroyed = true;
        listener = null;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        load();
    }

    private void load() {
        if (listener == null || destroyed) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                CaulyAdViewListener current = listener;
                if (current != null && !destroyed) {
                    current.onFailedToReceiveAd(CaulyAdView.this, NO_AD_ERROR_CODE, "No ad");
                }
            }
        });
    }
}
