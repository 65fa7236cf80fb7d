// Stand-in for Google Play services (not served here): the compiled client builder of an Api. The
// index picks the client; index 2 builds the TelemetryServiceClient, the only one used.
package B1;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.internal.a_2;

import j1.GoogleApiSettings;

import k1.ConnectionListener;

import l1.TelemetryOptions;

import telemetry.TelemetryServiceClient;

import W0.ClientSettings;

public final class ClientFactory {
    private final int index;

    public ClientFactory(int index) {
        this.index = index;
    }

    public a_2 buildClient(Context context, Looper looper, ClientSettings settings, GoogleApiSettings options,
            ConnectionListener connectionCallbacks, ConnectionListener connectionFailedListener) {
        if (index != 2) {
            throw new IllegalStateException("No client builder " + index);
        }
        return new TelemetryServiceClient(context, looper, settings, (TelemetryOptions) options,
                connectionCallbacks, connectionFailedListener);
    }
}
