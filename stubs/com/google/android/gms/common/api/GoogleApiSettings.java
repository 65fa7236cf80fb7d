// Stand-in for Google Play services (not served here): the options an API's client is made with
// (Api.ApiOptions), handed to the Api's client factory.
package com.google.android.gms.common.api;

public interface GoogleApiSettings {
}
