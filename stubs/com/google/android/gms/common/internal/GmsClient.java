// Stand-in for Google Play services (not served here): the base service client. A subclass names
// its service (start action and descriptor) and wraps the service's binder into its interface;
// connect keeps that interface for the calls.
package com.google.android.gms.common.internal;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionListener;

public abstract class GmsClient {
    protected final Context context;
    protected final Looper looper;
    protected final int serviceId;
    protected final ClientSettings clientSettings;
    protected final ConnectionListener connectionCallbacks;
    protected final ConnectionListener connectionFailedListener;
    private IInterface service;

    protected GmsClient(Context context, Looper looper, int serviceId, ClientSettings clientSettings,
            ConnectionListener connectionCallbacks, ConnectionListener connectionFailedListener) {
        this.context = context;
        this.looper = looper;
        this.serviceId = serviceId;
        this.clientSettings = clientSettings;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    /** The service interface over a binder. */
    public abstract IInterface createServiceInterface(IBinder binder);

    /** The features the client requires. */
    public abstract Feature[] getApiFeatures();

    /** The extras sent with the service request. */
    public abstract Bundle getGetServiceRequestExtraArgs();

    /** The service's interface descriptor. */
    public abstract String getServiceDescriptor();

    /** The action that starts the service. */
    public abstract String getStartServiceAction();

    /** Whether the service is looked up dynamically. */
    public abstract boolean getUseDynamicLookup();

    /** The minimum Play services version. */
    public abstract int getMinApkVersion();

    /** Connects to a bound service binder, which must answer this client's descriptor. */
    public final void connect(IBinder binder) throws RemoteException {
        // connect takes a ready binder and never calls connectionCallbacks or
        // connectionFailedListener. It also never checks getApiFeatures or getMinApkVersion. Play
        // services' client binds its service itself and reports through those listeners.
        if (!getServiceDescriptor().equals(binder.getInterfaceDescriptor())) {
            throw new IllegalStateException("Service does not answer " + getServiceDescriptor());
        }
        service = createServiceInterface(binder);
    }

    public final IInterface getService() {
        if (service == null) {
            throw new IllegalStateException("Not connected");
        }
        return service;
    }
}
