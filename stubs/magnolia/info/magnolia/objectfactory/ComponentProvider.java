/*
 * Stands in for the host CMS's interface of the same name (Magnolia 5): only what this module calls.
 */
package info.magnolia.objectfactory;

/**
 * Hands out the components that the modules register.
 */
public interface ComponentProvider {

    <T> T getComponent(Class<T> type);
}
