/*
 * Stands in for the host CMS's class of the same name (Magnolia 5): only what this module uses. The
 * host's install and update tasks are not here.
 */
package info.magnolia.module;

/**
 * Version handler that a module names in its descriptor.
 */
public class DefaultModuleVersionHandler {
}
