/*
 * Names used by FlickrAccounts: the repository holding account nodes, their node type, and the
 * three property names read into FlickrApiCredentials.
 */
package info.magnolia.flickr.app;

public class FlickrAccountsJcrConstants {

    public static final String REPOSITORY_NAME = "flickraccounts";

    public static final String NODETYPE_NAME = "mgnl:flickraccount";

    public static final String FLICKRID_PROPERTYNAME = "flickrId";

    public static final String API_KEY_PROPERTYNAME = "apiKey";

    public static final String SECRET_KEY_PROPERTYNAME = "secretKey";
}
