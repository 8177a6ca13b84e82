/*
 * Module configuration bean whose only setting is the path that FlickrProxyServlet maps itself to
 * and searches for in request URLs.
 */
package info.magnolia.flickr;

/**
 * The Flickr integration module definition.
 *
 */
public class FlickrIntegrationDefinition {


    private String flickrProxyPath;

    public String getFlickrProxyPath() {
        return flickrProxyPath;
    }

    public void setFlickrProxyPath(String flickrProxyPath) {
        this.flickrProxyPath = flickrProxyPath;
    }
}
