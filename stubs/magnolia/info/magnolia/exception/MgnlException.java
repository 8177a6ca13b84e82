/*
 * Stands in for the host CMS's class of the same name (Magnolia 5): only what this module calls.
 */
package info.magnolia.exception;

/**
 * A checked exception of the host, with a message or wrapping its cause.
 */
public class MgnlException extends Exception {

    public MgnlException(String message) {
        super(message);
    }

    public MgnlException(Throwable cause) {
        super(cause);
    }
}
