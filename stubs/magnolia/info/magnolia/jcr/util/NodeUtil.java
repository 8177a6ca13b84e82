/*
 * Stands in for the host CMS's class of the same name (Magnolia 5): only what this module calls.
 */
package info.magnolia.jcr.util;

import java.util.ArrayList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

/**
 * Node lookups.
 */
public final class NodeUtil {

    private NodeUtil() {
    }

    /**
     * The parent's children of the given node type, in their order.
     */
    public static Iterable<Node> getNodes(Node parent, String nodeTypeName) throws RepositoryException {
        List<Node> nodes = new ArrayList<>();
        for (NodeIterator children = parent.getNodes(); children.hasNext(); ) {
            Node child = children.nextNode();
            if (child.isNodeType(nodeTypeName)) {
                nodes.add(child);
            }
        }
        return nodes;
    }
}
