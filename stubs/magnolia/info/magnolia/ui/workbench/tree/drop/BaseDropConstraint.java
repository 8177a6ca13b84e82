/*
 * Stands in for the host CMS's class of the same name (Magnolia 5): only what this module calls. The
 * host's UI, which applies the drag rules, is not here.
 */
package info.magnolia.ui.workbench.tree.drop;

/**
 * Drag rules of a workbench tree, bound to one node type.
 */
public class BaseDropConstraint {

    /**
     * Unread here; Magnolia's class checks drops against it.
     */
    private final String nodeTypeName;

    public BaseDropConstraint(String nodeTypeName) {
        this.nodeTypeName = nodeTypeName;
    }
}
