// Stand-in for Google Play services (not served here): the telemetry API's options, the name of
// the API the records are logged for (may be null).
package com.google.android.gms.common.internal;

import com.google.android.gms.common.api.GoogleApiSettings;

public final class TelemetryOptions implements GoogleApiSettings {
    public final String apiName;

    public TelemetryOptions(String apiName) {
        this.apiName = apiName;
    }
}
