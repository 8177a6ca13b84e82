package info.magnolia.flickr.app.util;

/**
 * An empty interface, implemented by different classes, as part of the Null Object pattern.
 */
public interface NullImplementation {
}
