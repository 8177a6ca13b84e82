package info.magnolia.flickr.app.tree;

import info.magnolia.flickr.app.FlickrAccountsJcrConstants;
import info.magnolia.ui.workbench.tree.drop.BaseDropConstraint;

/**
 * Rules to drag items within the flickraccounts tree.
 */
public class FlickrAccountDropConstraint extends BaseDropConstraint {

    public FlickrAccountDropConstraint() {
        // Binds this constraint to the mgnl:flickraccount node type name.
        super(FlickrAccountsJcrConstants.NODETYPE_NAME);
    }
}
