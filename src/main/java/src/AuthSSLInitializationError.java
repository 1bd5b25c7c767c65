package src;

/**
 * Thrown when the SSL context for the XCI server connection can't be made.
 */
public class AuthSSLInitializationError extends Error {

    public AuthSSLInitializationError(String message) {
        super(message);
    }
}
