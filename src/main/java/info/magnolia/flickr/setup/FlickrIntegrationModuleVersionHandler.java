package info.magnolia.flickr.setup;

import info.magnolia.module.DefaultModuleVersionHandler;

/**
 * Version handler of the Flickr integration module.
 *
 * @see info.magnolia.module.DefaultModuleVersionHandler for a full list of overridable methods and their descriptions.
 */
public class FlickrIntegrationModuleVersionHandler extends DefaultModuleVersionHandler {
}
