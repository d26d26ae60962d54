/*
 * Singleton returning the SDK's parameter string, which starts with & so it can follow a URL that
 * already has a query.
 */
package app.ads;

/**
 * The SDK's own query parameters, appended to tracking URLs.
 */
public class ParamsManager {

    private static ParamsManager instance;

    public static synchronized ParamsManager getInstance() {
        if (instance == null) {
            instance = new ParamsManager();
        }
        return instance;
    }

    public String getSdkParams() {
        return "&ntv_sdkv=" + Diagnostics.getInstance().getSdkVersion();
    }
}
