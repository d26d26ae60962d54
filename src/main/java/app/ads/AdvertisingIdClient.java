package app.ads;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reads the advertising ID by binding directly to the Play Services identifier service and issuing
 * raw Binder transactions.
 */
public final class AdvertisingIdClient {

    /**
     * Retrieves the user's advertising ID and their limit ad tracking preferences.
     *
     * @param context Application context
     * @return An AdInfo object containing the user's advertising ID and their
     * preference to limit ad tracking, or null if it could not be retrieved
     * @throws IllegalStateException     if this is called on the main thread
     */
    public static AdInfo getAdInfo(Context context) {
        // onServiceConnected is delivered on the main thread, so waiting for the binder there
        // would block forever.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(
                    "Cannot be called from the main thread");
        }
        AdServiceConnection connection = bindAdService(context);
        if (connection == null) {
            return null;
        }
        try {
            // Blocks until the service connects, with no timeout.
            AdvertisingIdService service = AdvertisingIdService.AdvertisingIdStub
                    .asInterface(connection.takeBinder());

            // Any failure, including a RemoteException from either call, yields null rather than
            // an exception.
            return new AdInfo(service.getId(), service.isLimitAdTrackingEnabled(true));
        } catch (Throwable exception) {
            return null;
        } finally {
            // Runs on success and failure alike, so the binding is always released once it was
            // made.
            context.unbindService(connection);
        }
    }

    /**
     * Bind to the Ad Service
     *
     * @return the connection, or null if the service could not be bound
     */
    private static AdServiceConnection bindAdService(Context context) {
        try {
            // Throws when the Play Store is not installed; the catch below turns that into null.
            context.getPackageManager().getPackageInfo("com.android.vending", 0);
            if (!isPlayServicesEnabled(context)) {
                return null;
            }
            AdServiceConnection connection = new AdServiceConnection();
            Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
            intent.setPackage("com.google.android.gms");
            // A false result means nothing was bound, so the connection is dropped and null
            // returned.
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                return connection;
            }
        } catch (Throwable exception) {
            // Ignore error
        }
        return null;
    }

    /**
     * Is Google Play Services enabled?
     */
    private static boolean isPlayServicesEnabled(Context context) {
        try {
            return context.getPackageManager().getApplicationInfo("com.google.android.gms", 0).enabled;
        } catch (Throwable exception) {
            return false;
        }
    }

    /**
     * Connects to both the ad id and ad tracking status attributes
     */
    private static class AdServiceConnection implements ServiceConnection {
        boolean connected = false;
        private final BlockingQueue<IBinder> binders = new LinkedBlockingQueue<IBinder>();

        /**
         * Single use: a second call throws. The flag is not synchronized, so one caller thread per
         * connection is assumed.
         */
        IBinder takeBinder() throws InterruptedException {
            if (connected)
                throw new IllegalStateException();
            connected = true;
            return binders.take();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            try {
                // Hands the binder from the main thread to the caller waiting in takeBinder().
                binders.put(binder);
            } catch (InterruptedException e) {
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Do nothing
        }
    }

    /**
     * 
     * Interface for the actual ad ids Provided by AIDL
     * 
     */
    private interface AdvertisingIdService extends IInterface {

        /*
         * return user ad id
         */
        String getId() throws RemoteException;

        /**
         * @return flag indicating if the user has limited ad tracking
         *         abilities.
         */
        boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException;

        abstract class AdvertisingIdStub extends Binder implements AdvertisingIdService {
            /**
             * A binder in the same process returns its local object directly. Otherwise calls are
             * marshalled through the proxy.
             */
            static AdvertisingIdService asInterface(IBinder binder) {
                if (binder == null)
                    return null;
                IInterface localInterface = binder
                        .queryLocalInterface("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                if (localInterface instanceof AdvertisingIdService) {
                    return (AdvertisingIdService) localInterface;
                }
                return new AdvertisingIdProxy(binder);
            }

            private static class AdvertisingIdProxy implements AdvertisingIdService {

                private IBinder remote;

                AdvertisingIdProxy(IBinder iBinder) {
                    remote = iBinder;
                }

                @Override
                public boolean isLimitAdTrackingEnabled(boolean defaultHint) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // The token must match the descriptor the remote service checks, or the
                        // call is rejected.
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

                        data.writeInt(defaultHint ? 1 : 0);

                        this.remote.transact(IBinder.FIRST_CALL_TRANSACTION + 1, data, reply, 0);

                        // Rethrows any exception the service wrote, and must be read before the
                        // result to keep the reply's read order.
                        reply.readException();

                        return reply.readInt() != 0;
                    } finally {
                        // Parcels come from a shared pool and are returned even when the
                        // transaction throws.
                        reply.recycle();
                        data.recycle();
                    }

                }

                @Override
                public IBinder asBinder() {
                    return remote;
                }

                @Override
                public String getId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");

                        this.remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);

                        reply.readException();

                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }
            }
        }
    }

    /**
     * Ad Info contains both the id and the ad tracking status
     * 
     */
    public static final class AdInfo {
        // Ad tracking id
        private final String adId;
        private final boolean limitAdTracking;

        public AdInfo(String adId, boolean limitAdTracking) {
            this.adId = adId;
            this.limitAdTracking = limitAdTracking;
        }

        /**
         * Returns the advertising ID
         */
        public String getAdId() {
            return adId;
        }

        /**
         * Returns whether the user has limited ad tracking.
         */
        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }

}
