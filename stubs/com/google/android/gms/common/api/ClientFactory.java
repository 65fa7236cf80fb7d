// Stand-in for Google Play services (not served here): the compiled client builder of an Api. The
// index picks the client; index 2 builds the TelemetryServiceClient, the only one used.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryOptions;

import telemetry.TelemetryServiceClient;

public final class ClientFactory {
    private final int index;

    public ClientFactory(int index) {
        this.index = index;
    }

    public GmsClient buildClient(Context context, Looper looper, ClientSettings settings, GoogleApiSettings options,
            ConnectionListener connectionCallbacks, ConnectionListener connectionFailedListener) {
        // Every index but 2 throws, so this stub can build no client but the telemetry one.
        if (index != 2) {
            throw new IllegalStateException("No client builder " + index);
        }
        return new TelemetryServiceClient(context, looper, settings, (TelemetryOptions) options,
                connectionCallbacks, connectionFailedListener);
    }
}
