/*
 * Wraps the service's binder: asBinder returns it, and log writes one TelemetryData under the
 * interface token and sends it as the first transaction code without waiting for a reply.
 */
package telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Proxy of the client telemetry service over its binder. The last constructor argument is the
 * compiled proxy's kind; only 0 is built.
 */
public final class TelemetryServiceProxy implements IInterface {

    private final IBinder remote;
    private final String descriptor;

    public TelemetryServiceProxy(IBinder remote, String descriptor, int kind) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    /**
     * Sends one record to the service, one-way: the interface token, then the record.
     */
    public void log(TelemetryData data) throws RemoteException {
        // The Parcel comes from the pool and goes back in finally, even when transact throws.
        Parcel parcel = Parcel.obtain();
        try {
            parcel.writeInterfaceToken(descriptor);
            // writeTypedObject writes a presence marker before the object, so a null record still
            // sends a valid slot.
            parcel.writeTypedObject(data, 0);
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY);
        } finally {
            parcel.recycle();
        }
    }
}
