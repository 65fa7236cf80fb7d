// Stand-in for Google Play services (not served here): the connection callbacks a service client
// is built with; nothing in this stand-in calls them.
package com.google.android.gms.common.api.internal;

public interface ConnectionListener {
}
