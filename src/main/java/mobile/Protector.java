package mobile;

/**
 * Implemented on the Java side: the Go engine hands it each socket it opens, so the socket is kept
 * out of the tunnel. Returns false when the socket could not be protected.
 */
public interface Protector {
    public boolean protect(long fd);
}
