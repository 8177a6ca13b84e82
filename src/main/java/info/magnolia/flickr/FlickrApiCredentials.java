/*
 * Holds the identifier, application name, API key and API secret of one Flickr account as a plain
 * mutable bean. FlickrAccounts fills it from repository properties through the three-argument
 * constructor. FlickrServiceImpl reads the key and secret to build its client, the id for account
 * lookups, and the app name as a display fallback.
 */
package info.magnolia.flickr;

public class FlickrApiCredentials {
    private String flickrId;

    private String flickrAppName;

    private String flickrApiKey;

    private String flickrApiSecret;

    public FlickrApiCredentials() {
    }

    /**
     * Leaves the app name null; set it afterwards with setFlickrAppName when a fallback label is
     * wanted.
     */
    public FlickrApiCredentials(final String theFlickrId, final String theFlickrApiKey, final String theFlickrApiSecret) {
        flickrId = theFlickrId;
        flickrApiKey = theFlickrApiKey;
        flickrApiSecret = theFlickrApiSecret;
    }

    public String getFlickrId() {
        return flickrId;
    }

    public void setFlickrId(String theFlickrId) {
        flickrId = theFlickrId;
    }

    public String getFlickrAppName() {
        return flickrAppName;
    }

    public void setFlickrAppName(String theFlickrAppName) {
        this.flickrAppName = theFlickrAppName;
    }

    public String getFlickrApiKey() {
        return flickrApiKey;
    }

    public void setFlickrApiKey(String theFlickrApiKey) {
        flickrApiKey = theFlickrApiKey;
    }

    public String getFlickrApiSecret() {
        return flickrApiSecret;
    }

    public void setFlickrApiSecret(String theFlickrApiSecret) {
        flickrApiSecret = theFlickrApiSecret;
    }
}
