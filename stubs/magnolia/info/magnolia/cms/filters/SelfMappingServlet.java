/*
 * Stands in for the host CMS's interface of the same name (Magnolia 5): only what this module calls.
 */
package info.magnolia.cms.filters;

/**
 * A servlet that names the path it is mapped under.
 */
public interface SelfMappingServlet {

    String getSelfMappingPath();
}
