package info.magnolia.flickr.app.workbench;

import info.magnolia.ui.workbench.column.definition.AbstractColumnDefinition;

/**
 * Column definition for items of the Flickr browser.
 */
public class FlickrBrowserItemColumnDefinition extends AbstractColumnDefinition {
}
