// Stand-in for Google Play services (not served here): the client telemetry API's features.
package com.google.android.gms.common.internal.service;

import com.google.android.gms.common.Feature;

public final class TelemetryFeatures {
    public static final Feature API_FEATURE = new Feature("CLIENT_TELEMETRY", 1);
    public static final Feature[] REQUIRED_FEATURES = {API_FEATURE};
}
