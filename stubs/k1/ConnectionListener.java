// Stand-in for Google Play services (not served here): the connection callbacks a service client
// is built with; nothing in this stand-in calls them.
package k1;

public interface ConnectionListener {
}
