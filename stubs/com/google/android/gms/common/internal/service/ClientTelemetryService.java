// Stand-in for Google Play services (not served here): the client telemetry service, one per start
// action in this process. Its binder answers the descriptor it was bound with, takes the log call
// (transaction 1) only under that interface token and keeps each record it reads from the Parcel.
package com.google.android.gms.common.internal.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ClientTelemetryService extends Binder {
    private static final Map<String, ClientTelemetryService> RUNNING = new HashMap<>();

    /** The records received, in order. */
    public final List<TelemetryData> received = new ArrayList<>();

    private ClientTelemetryService(String descriptor) {
        attachInterface(null, descriptor);
    }

    /** Binds the service started by action, starting it to answer descriptor if it is not running. */
    public static synchronized ClientTelemetryService bind(String action, String descriptor) {
        // The service runs in this process and only keeps records. The first bind for an action
        // fixes its descriptor, so a later bind that names another descriptor still gets that
        // first service.
        return RUNNING.computeIfAbsent(action, a -> new ClientTelemetryService(descriptor));
    }

    /** The running service for action, or null. */
    public static synchronized ClientTelemetryService running(String action) {
        return RUNNING.get(action);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != IBinder.FIRST_CALL_TRANSACTION) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(getInterfaceDescriptor());
        synchronized (this) {
            received.add(data.readTypedObject(TelemetryData.CREATOR));
        }
        return true;
    }
}
