/*
 * Lazily created process-wide singleton holding one in-memory setting and a network check. The
 * network check reads the context that Diagnostics.init stored, so init must run before isOffline.
 * omValidationEnabled starts false and lasts only as long as this instance.
 */
package app.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the SDK needs to know of the device and of the app's settings.
 */
public class DeviceState {

    private static DeviceState instance;

    private boolean omValidationEnabled;

    public static synchronized DeviceState getInstance() {
        if (instance == null) {
            instance = new DeviceState();
        }
        return instance;
    }

    /**
     * True when the device has no connected network.
     */
    @SuppressWarnings("deprecation")
    public boolean isOffline() {
        ConnectivityManager manager = (ConnectivityManager) Diagnostics.getInstance().getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and the absence of an active network both count as
        // offline.
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }

    /**
     * When on, every OM session also loads the OM validation verification script.
     */
    public boolean isOmValidationEnabled() {
        return omValidationEnabled;
    }

    public void setOmValidationEnabled(boolean omValidationEnabled) {
        this.omValidationEnabled = omValidationEnabled;
    }
}
