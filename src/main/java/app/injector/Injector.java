/*
 * Pairs filling a view with one ad and access to the host whose views get filled.
 */
package app.injector;

import android.view.View;

import app.ads.Ad;
import app.model.ContextInfo;
import app.view.VideoViewBase;

/**
 * Fills a host's views with an ad.
 */
public interface Injector {
    void inject(View view, Ad ad, ContextInfo contextInfo);

    VideoViewBase getHost();
}
