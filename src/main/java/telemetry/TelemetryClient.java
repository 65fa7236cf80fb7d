/*
 * A GoogleApi client that sends TelemetryData records to a remote telemetry service and returns
 * each outcome as a Task. The static API descriptor, named "ClientTelemetry.API" and built from a
 * ClientFactory and a ClientKey, is created once when the class loads. log builds a fresh remote
 * call for each record and submits it through GoogleApi.submitCall.
 */
package telemetry;

import android.content.Context;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ClientFactory;
import com.google.android.gms.common.api.ClientKey;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.common.api.GoogleApiSettings;
import com.google.android.gms.common.api.internal.ApiExceptionMapper;
import com.google.android.gms.common.api.internal.RemoteCallBuilder;
import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.service.TelemetryFeatures;
import com.google.android.gms.tasks.Task;

public final class TelemetryClient extends GoogleApi {

    public static final Api API;

    static {
        ClientKey clientKey = new ClientKey();
        ClientFactory clientFactory = new ClientFactory(2);
        API = new Api("ClientTelemetry.API", clientFactory, clientKey);
    }

    public TelemetryClient(
            Context context,
            Api api,
            GoogleApiSettings googleApiSettings,
            ApiExceptionMapper apiExceptionMapper) {
        super(context, api, googleApiSettings, apiExceptionMapper);
    }

    public final Task log(TelemetryData data) {
        RemoteCallBuilder builder = new RemoteCallBuilder();
        builder.methodKey = 0;
        // The call declares API_FEATURE as required, and with autoResolveMissingFeatures false it
        // does not try to resolve that feature when the service lacks it.
        builder.features = new Feature[]{TelemetryFeatures.API_FEATURE};
        builder.autoResolveMissingFeatures = false;
        builder.call = new TelemetryLogCall(28, data);
        // submitCall returns immediately with its Task, so callers observe success or failure on
        // that Task rather than by blocking here.
        return submitCall(2, builder.build());
    }
}
