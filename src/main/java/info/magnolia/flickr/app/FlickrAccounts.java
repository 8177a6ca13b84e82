/*
 * Reads Flickr account nodes from the flickraccounts repository and turns their flickrId, apiKey
 * and secretKey properties into FlickrApiCredentials. One eagerly created instance is shared
 * through instance(). A caller can name an account by identifier and supply its own session. A
 * caller can instead take the first account in name order, in which case the class opens a session
 * from the current Magnolia context.
 */
package info.magnolia.flickr.app;

import info.magnolia.context.MgnlContext;
import info.magnolia.flickr.FlickrApiCredentials;
import info.magnolia.jcr.util.NodeUtil;
import info.magnolia.jcr.util.PropertyUtil;

import java.util.Comparator;
import java.util.Iterator;
import java.util.TreeSet;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlickrAccounts {


    private final Logger log = LoggerFactory.getLogger(FlickrAccounts.class);


    public static final String APP_NAME = "flickr-accounts";


    private FlickrAccounts() {
    }

    private static FlickrAccounts instance = new FlickrAccounts();

    public static FlickrAccounts instance() {
        return instance;
    }

    /**
     * The node is looked up by its JCR identifier, so an unknown identifier surfaces as a
     * RepositoryException from the session rather than as a null result.
     */
    public FlickrApiCredentials getFlickrApiCredentials(Session jcrSession, String accountUuid) throws RepositoryException {
        Node flickrAccountNode = jcrSession.getNodeByIdentifier(accountUuid);

        String flickrId = PropertyUtil.getString(flickrAccountNode, FlickrAccountsJcrConstants.FLICKRID_PROPERTYNAME);
        String apiKey = PropertyUtil.getString(flickrAccountNode, FlickrAccountsJcrConstants.API_KEY_PROPERTYNAME);
        String secretKey = PropertyUtil.getString(flickrAccountNode, FlickrAccountsJcrConstants.SECRET_KEY_PROPERTYNAME);

        return new FlickrApiCredentials(flickrId,apiKey,secretKey);
    }

    /**
     * Returns null both when no account node exists and when the repository cannot be read; the
     * repository error is only logged, without the exception.
     */
    public FlickrApiCredentials getFlickrApiCredentialsFromFirstAccount() {
        FlickrApiCredentials flickrApiCredentials = null;

        Session session = null;
        try {
            session = MgnlContext.getJCRSession(FlickrAccountsJcrConstants.REPOSITORY_NAME);

            Node selectedAccount = null;

            Iterable<Node> nodes = NodeUtil.getNodes(session.getRootNode(), FlickrAccountsJcrConstants.NODETYPE_NAME);
            // accounts are ordered by their "name" property
            TreeSet<Node> set = new TreeSet<Node>(new Comparator<Node>() {
                @Override
                public int compare(Node node, Node node2) {
                    String name = PropertyUtil.getString(node, "name", "");
                    String name2 = PropertyUtil.getString(node2, "name", "");

                    // Names compare with String.compareTo, so the order is case-sensitive and
                    // "Beta" sorts before "alpha". A blank name on either side yields 0, and
                    // TreeSet keeps no element that compares equal to one it already holds.
                    // Accounts that share a name, or that are compared with a blank-named one, can
                    // therefore be left out of the set.
                    if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(name2)) {
                        return name.compareTo(name2);
                    }

                    return 0;
                }
            });

            if (nodes != null) {
                Iterator<Node> nodesIt = nodes.iterator();
                while (nodesIt.hasNext()) {
                    set.add(nodesIt.next());
                }
            }
            // first() is the lowest name: of accounts named "beta" and "alpha", the "alpha" node
            // is used.
            selectedAccount = set.isEmpty() ? null : set.first();

            if (selectedAccount != null) {
                String flickrId = PropertyUtil.getString(selectedAccount, FlickrAccountsJcrConstants.FLICKRID_PROPERTYNAME);
                String apiKey = PropertyUtil.getString(selectedAccount, FlickrAccountsJcrConstants.API_KEY_PROPERTYNAME);
                String secretKey = PropertyUtil.getString(selectedAccount, FlickrAccountsJcrConstants.SECRET_KEY_PROPERTYNAME);

                flickrApiCredentials = new FlickrApiCredentials(flickrId, apiKey, secretKey);
            }
        } catch (RepositoryException e) {
            log.error("Failed to get JCR stuff while trying to fetch UUID of 1st flickrAccount");
        }

        return flickrApiCredentials;
    }
}
