// Stand-in for Google Play services (not served here): the status-to-exception mapper a GoogleApi
// is made with; nothing here maps a status.
package j1;

public class ApiExceptionMapper {
}
