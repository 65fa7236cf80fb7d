// Stand-in for Google Play services (not served here): an API's name, the factory that builds its
// service client, and the key that tells its clients apart.
package com.google.android.gms.common.api;

public final class Api {
    public final String name;
    public final ClientFactory factory;
    public final ClientKey key;

    public Api(String name, ClientFactory factory, ClientKey key) {
        this.name = name;
        this.factory = factory;
        this.key = key;
    }
}
