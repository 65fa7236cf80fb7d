// Stand-in for Google Play services (not served here): the client telemetry API's features.
package v1;

import i1.Feature;

public final class TelemetryFeatures {
    public static final Feature API_FEATURE = new Feature("CLIENT_TELEMETRY", 1);
    public static final Feature[] REQUIRED_FEATURES = {API_FEATURE};
}
