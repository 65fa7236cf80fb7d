// Stand-in for Google Play services (not served here): the identity key of an API's clients.
package W1;

public final class ClientKey {
}
