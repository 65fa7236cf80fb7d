/*
 * GmsClient subclass that binds to the remote client telemetry service. The base class calls these
 * overrides: getStartServiceAction and getServiceDescriptor to reach and identify the service,
 * createServiceInterface to wrap the returned binder, and getGetServiceRequestExtraArgs and
 * getApiFeatures for the connection request. The TelemetryOptions passed in supply the optional
 * api name sent with that request.
 */
package telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.internal.ConnectionListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryOptions;
import com.google.android.gms.common.internal.service.TelemetryFeatures;

/** @noinspection unused, SpellCheckingInspection */
public final class TelemetryServiceClient extends GmsClient {

    /**
     * Read by getGetServiceRequestExtraArgs(), so it must not be null by the time that runs.
     */
    public final TelemetryOptions options;

    public TelemetryServiceClient(Context context, Looper looper, ClientSettings clientSettings, TelemetryOptions telemetryOptions, ConnectionListener connectionCallbacks, ConnectionListener connectionFailedListener) {
        super(context, looper,270,clientSettings,connectionCallbacks,connectionFailedListener);
        // options is assigned only after super returns, so getGetServiceRequestExtraArgs would see
        // null if the base constructor invoked it.
        this.options = telemetryOptions;
    }

    @Override
    public final IInterface createServiceInterface(IBinder iBinder) {
        if (iBinder == null) {
            // A null binder yields null instead of a proxy.
            return null;
        }
        // A binder in the same process already holds the proxy, so it is reused; otherwise the
        // binder is wrapped. This descriptor must match the one getServiceDescriptor() returns.
        IInterface iInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
        if (iInterface instanceof TelemetryServiceProxy) {
            return (TelemetryServiceProxy) iInterface;
        }
        return new TelemetryServiceProxy(iBinder, "com.google.android.gms.common.internal.service.IClientTelemetryService", 0);
    }

    @Override
    public final Feature[] getApiFeatures() {
        return TelemetryFeatures.REQUIRED_FEATURES;
    }

    @Override
    public final Bundle getGetServiceRequestExtraArgs() {
        TelemetryOptions telemetryOptions = this.options;
        // The getClass() call throws NullPointerException when options is null, so a missing
        // options object fails here instead of sending an empty bundle.
        telemetryOptions.getClass();
        Bundle bundle = new Bundle();
        String str = telemetryOptions.apiName;
        // The "api" key is added only when apiName is non-null; otherwise an empty Bundle is
        // returned.
        if (str != null) {
            bundle.putString("api", str);
        }
        return bundle;
    }

    @Override
    public final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    public final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    public final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }
}
