/* Stand-in for the device's Play Services advertising-id service: a Binder that checks the interface
 * token and answers transaction 1 with its id and 2 with its limit-ad-tracking flag. */
package stubs;

import android.os.Binder;
import android.os.Parcel;

import java.util.ArrayList;
import java.util.List;

public class AdIdService extends Binder {

    public static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    private final String id;
    private final boolean limitAdTracking;
    /** When set, every answer carries this exception instead of a value. */
    public RuntimeException failure;
    /** The transaction codes received with the right token, in order. */
    public final List<Integer> transactions = new ArrayList<>();

    public AdIdService(String id, boolean limitAdTracking) {
        this.id = id;
        this.limitAdTracking = limitAdTracking;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        // Other codes return false without reaching Binder.onTransact, so even
        // INTERFACE_TRANSACTION, which Binder itself would answer, gets no reply here.
        if (code != 1 && code != 2) {
            return false;
        }
        data.enforceInterface(DESCRIPTOR);
        transactions.add(code);
        if (failure != null) {
            reply.writeException(failure);
        } else if (code == 1) {
            reply.writeNoException();
            reply.writeString(id);
        } else {
            data.readInt();
            reply.writeNoException();
            reply.writeInt(limitAdTracking ? 1 : 0);
        }
        return true;
    }
}
