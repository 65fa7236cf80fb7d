// Stand-in for Google Play services (not served here): the identity key of an API's clients.
package com.google.android.gms.common.api;

public final class ClientKey {
}
