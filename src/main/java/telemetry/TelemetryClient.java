package telemetry;

import A.Api;

import B1.ClientFactory;

import D1.Task;

import android.content.Context;

import androidx.camera.core.impl.M_2;

import i1.Feature;

import j1.ApiExceptionMapper;
import j1.GoogleApi;
import j1.GoogleApiSettings;

import k1.RemoteCallBuilder;

import l1.TelemetryData;

import v1.TelemetryFeatures;

import W1.ClientKey;

public final class TelemetryClient extends GoogleApi {

    /**
     * Built once when the class loads, and shared by every client of this API.
     */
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

    /**
     * Submits one telemetry record with API_FEATURE listed as its feature. Returns the pending
     * Task without waiting for it.
     */
    public final Task log(TelemetryData data) {
        RemoteCallBuilder builder = new RemoteCallBuilder();
        builder.methodKey = 0;
        builder.features = new Feature[]{TelemetryFeatures.API_FEATURE};
        builder.autoResolveMissingFeatures = false;
        builder.call = new M_2(28, data);
        return submitCall(2, builder.build());
    }
}
