/*
 * Supplies the single FlickrService used through injection, built lazily on the first get() from
 * the credentials of the first account in name order. When no credentials can be read, it falls
 * back to NullFlickrService. The chosen instance is kept for as long as this provider lives, so
 * accounts that are added, removed or edited later have no effect on it.
 */
package info.magnolia.flickr.app.flickrservice;

import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.PhotoList;
import com.flickr4java.flickr.photosets.Photoset;
import com.flickr4java.flickr.photosets.Photosets;
import com.google.inject.Provider;

import info.magnolia.exception.MgnlException;
import info.magnolia.flickr.FlickrApiCredentials;
import info.magnolia.flickr.app.FlickrAccounts;
import info.magnolia.flickr.app.util.NullImplementation;

import java.io.InputStream;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class FlickrServiceProvider implements Provider<FlickrService> {

    private final Logger log = LoggerFactory.getLogger(FlickrServiceProvider.class);


    private FlickrService flickrService;

    @Inject
    public FlickrServiceProvider() {
    }

    @Override
    public FlickrService get() {
        // The null check means only the first call reads the repository; a NullFlickrService
        // chosen at that point is kept as well.
        if (flickrService == null) {
            FlickrApiCredentials flickrApiCredentials = getCredentials();
            if (flickrApiCredentials != null) {
                flickrService = new FlickrServiceImpl(flickrApiCredentials);
            } else {
                // Every method of NullFlickrService returns null. That includes getFirstPhotoset
                // and getAccountShortInfo, where FlickrServiceImpl instead returns a placeholder
                // photoset or an empty text.
                flickrService = new NullFlickrService();
            }
        }
        return flickrService;
    }

    /**
     * Delegates to the shared FlickrAccounts instance, which returns null when no account exists
     * or the repository cannot be read.
     */
    private FlickrApiCredentials getCredentials() {
        return FlickrAccounts.instance().getFlickrApiCredentialsFromFirstAccount();
    }



    /**
     * IMPORTANT: don't put any logic in the implementations.
     */
    private static class NullFlickrService implements FlickrService, NullImplementation {

        @Override
        public Photosets getPhotosets() {
            return null;
        }

        @Override
        public Photoset getPhotoset(String photoSetId) {
            return null;
        }

        @Override
        public Photoset getFirstPhotoset() {
            return null;
        }

        @Override
        public Photo getPhoto(String thePhotoId) {
            return null;
        }

        @Override
        public InputStream getPhotoAsStream(String thePhotoId, int theSize) throws MgnlException {
            return null;
        }

        @Override
        public PhotoList<Photo> getPhotosFromAlbum(String albumId) {
            return null;
        }

        @Override
        public PhotoList<Photo> getPhotosFromAlbum(String photoSetId, Set<String> extras, int perPage, int page) {
            return null;
        }

        @Override
        public PhotoList<Photo> getPhotosNotInAnyAlbum(int perPage, int page) {
            return null;
        }

        @Override
        public String getAccountShortInfo() {
            return null;
        }

        @Override
        public Photo getDefaultPhoto() {
            return null;
        }
    }

}
