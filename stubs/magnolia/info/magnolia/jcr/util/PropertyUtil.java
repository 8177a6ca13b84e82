/*
 * Stands in for the host CMS's class of the same name (Magnolia 5): only what this module calls.
 */
package info.magnolia.jcr.util;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Property reads that throw no checked exception.
 */
public final class PropertyUtil {

    private static final Logger log = LoggerFactory.getLogger(PropertyUtil.class);

    private PropertyUtil() {
    }

    public static String getString(Node node, String name) {
        return getString(node, name, null);
    }

    /**
     * The property's value; the default when the property is missing or cannot be read.
     */
    public static String getString(Node node, String name, String defaultValue) {
        try {
            return node.hasProperty(name) ? node.getProperty(name).getString() : defaultValue;
        } catch (RepositoryException e) {
            log.error("Cannot read property {} of {}", name, node, e);
            return defaultValue;
        }
    }
}
