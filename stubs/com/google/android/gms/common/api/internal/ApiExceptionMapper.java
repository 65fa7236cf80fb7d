// Stand-in for Google Play services (not served here): the status-to-exception mapper a GoogleApi
// is made with; nothing here maps a status.
package com.google.android.gms.common.api.internal;

public class ApiExceptionMapper {
}
