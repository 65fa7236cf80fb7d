// Stand-in for Google Play services (not served here): the base service client. A subclass names
// its service (start action s, descriptor r) and wraps the service's binder into its interface
// (n); connect keeps that interface for the calls.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import i1.Feature;

import k1.ConnectionListener;

import W0.ClientSettings;

public abstract class a_2 {
    protected final Context context;
    protected final Looper looper;
    protected final int serviceId;
    protected final ClientSettings clientSettings;
    protected final ConnectionListener connectionCallbacks;
    protected final ConnectionListener connectionFailedListener;
    private IInterface service;

    protected a_2(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
            ConnectionListener connectionCallbacks, ConnectionListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** The service interface over a binder. */
    public abstract IInterface n(IBinder binder);

    /** The features the client requires. */
    public abstract Feature[] o();

    /** The extras sent with the service request. */
    public abstract Bundle p();

    /** The service's interface descriptor. */
    public abstract String r();

    /** The action that starts the service. */
    public abstract String s();

    /** Whether the service is looked up dynamically. */
    public abstract boolean t();

    /** The minimum Play services version. */
    public abstract int j();

    /** Connects to a bound service binder, which must answer this client's descriptor. */
    public final void connect(IBinder binder) throws RemoteException {
        if (!r().equals(binder.getInterfaceDescriptor())) {
            throw new IllegalStateException("Service does not answer " + r());
        }
        service = n(binder);
    }

    public final IInterface getService() {
        if (service == null) {
            throw new IllegalStateException("Not connected");
        }
        return service;
    }
}
