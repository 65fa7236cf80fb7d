// Stand-in for Google Play services (not served here): the settings a service client is built
// with; here only the package the calls are made for.
package com.google.android.gms.common.internal;

public final class ClientSettings {
    public final String realClientPackageName;

    public ClientSettings(String realClientPackageName) {
        this.realClientPackageName = realClientPackageName;
    }
}
