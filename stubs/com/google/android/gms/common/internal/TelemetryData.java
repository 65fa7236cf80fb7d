// Stand-in for Google Play services (not served here): one telemetry record, the config version
// and the method invocations it reports; it crosses the binder in a Parcel.
package com.google.android.gms.common.internal;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public final class TelemetryData implements Parcelable {
    public final int telemetryConfigVersion;
    public final List<String> methodInvocations;

    public TelemetryData(int telemetryConfigVersion, List<String> methodInvocations) {
        this.telemetryConfigVersion = telemetryConfigVersion;
        this.methodInvocations = methodInvocations;
    }

    public static final Creator<TelemetryData> CREATOR = new Creator<TelemetryData>() {
        @Override
        public TelemetryData createFromParcel(Parcel in) {
            int version = in.readInt();
            ArrayList<String> invocations = new ArrayList<>();
            in.readStringList(invocations);
            return new TelemetryData(version, invocations);
        }

        @Override
        public TelemetryData[] newArray(int size) {
            return new TelemetryData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This writes a bare int and then a string list. Play services' TelemetryData is a
        // SafeParcelable whose invocations are MethodInvocation records, not strings.
        out.writeInt(telemetryConfigVersion);
        out.writeStringList(methodInvocations);
    }
}
