/*
 * Implements FlickrService on a flickr4java client built once from the account's API key and
 * secret, and uses the account's Flickr id for photoset and profile lookups. Failures are handled
 * per method: getPhotosets rethrows them unchecked, getPhotoAsStream throws MgnlException, and the
 * other lookups log and return null. getDefaultPhoto chains getFirstAlbum, getPhotosets and
 * getPhotosFromAlbum to pick the first photo of the first photoset that has an id. Only
 * getPhotosNotInAnyAlbum authenticates, through setAuth, before its call.
 */
package info.magnolia.flickr.app.flickrservice;

import com.flickr4java.flickr.Flickr;
import com.flickr4java.flickr.FlickrException;
import com.flickr4java.flickr.REST;
import com.flickr4java.flickr.RequestContext;
import com.flickr4java.flickr.auth.Auth;
import com.flickr4java.flickr.auth.AuthInterface;
import com.flickr4java.flickr.auth.Permission;
import com.flickr4java.flickr.people.PeopleInterface;
import com.flickr4java.flickr.people.User;
import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.PhotoList;
import com.flickr4java.flickr.photos.PhotosInterface;
import com.flickr4java.flickr.photosets.Photoset;
import com.flickr4java.flickr.photosets.Photosets;
import com.flickr4java.flickr.photosets.PhotosetsInterface;

import info.magnolia.exception.MgnlException;
import info.magnolia.flickr.FlickrApiCredentials;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.scribe.model.Token;
import org.scribe.model.Verifier;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlickrServiceImpl implements FlickrService {

    private final Logger log = LoggerFactory.getLogger(FlickrServiceImpl.class);

    private Flickr flickr;

    private FlickrApiCredentials credentials;

    private static final String TOKEN_PLACEHOLDER = "<FLICKR_TOKEN>";

    /**
     * The app name is not passed to the client; only getAccountShortInfo reads it, as a fallback
     * label.
     */
    public FlickrServiceImpl(FlickrApiCredentials credentials) {
        this.credentials = credentials;

        flickr = new Flickr(credentials.getFlickrApiKey(),
                            credentials.getFlickrApiSecret(),
                            new REST());
    }

    /**
     * Gets a request token and exchanges it for an access token, using the token string itself as
     * verifier. It then stores an Auth carrying the access token, its secret and the given
     * permission in flickr4java's RequestContext.
     */
    private void setAuth(Permission permission) {
        AuthInterface authInterface = flickr.getAuthInterface();

        Token token = authInterface.getRequestToken();

        Token requestToken = authInterface.getAccessToken(token, new Verifier(token.getToken()));

        Auth auth = new Auth();
        auth.setPermission(permission);

        auth.setToken(requestToken.getToken());
        auth.setTokenSecret(requestToken.getSecret());

        RequestContext.getRequestContext().setAuth(auth);
    }

    @Override
    public Photosets getPhotosets() {
        Photosets aPhotosets = null;
        PhotosetsInterface aPhotosetsInterface = flickr.getPhotosetsInterface();
        try {
            // Asks for the account's photosets with "description" as the extra field. A
            // FlickrException is wrapped in RuntimeException, so a Flickr error propagates out of
            // this method and out of getFirstPhotoset, getFirstAlbum and getDefaultPhoto, which
            // call it.
            aPhotosets = aPhotosetsInterface.getList(credentials.getFlickrId(), 0, 0, "description");
        } catch (FlickrException e) {
            throw new RuntimeException(e);
        }
        return aPhotosets;
    }

    /**
     * Takes the first photoset whose id is not blank: ids "" then "72" yield "72". If no photoset
     * has an id, photoSetId ends blank and null is returned instead of a list.
     */
    private PhotoList<Photo> getFirstAlbum() {
        Photosets photosets = getPhotosets();
        String photoSetId = null;
        if (photosets != null) {
            if (photosets.getPhotosets() != null && photosets.getPhotosets().size() > 0) {
                for (Photoset photoset : photosets.getPhotosets()) {
                    photoSetId = photoset.getId();
                    if (StringUtils.isNotBlank(photoSetId)) {
                        break;
                    }
                }
            }
        }
        if (StringUtils.isNotBlank(photoSetId)) {
            return getPhotosFromAlbum(photoSetId);
        }
        return null;
    }

    @Override
    public PhotoList<Photo> getPhotosFromAlbum(String albumId) {
        Set<String> additionalProperties = new HashSet<String>(Arrays.asList("description"));
        // Defaults to the "description" extra with 0 per page and page 0, the same paging values
        // that getPhotosets passes.
        return getPhotosFromAlbum(albumId, additionalProperties, 0, 0);
    }

    @Override
    public PhotoList<Photo> getPhotosFromAlbum(String photoSetId, Set<String> extras, int perPage, int page) {
        PhotoList<Photo> photoList = null;
        PhotosetsInterface aPhotosetsInterface = flickr.getPhotosetsInterface();
        try {
            photoList = aPhotosetsInterface.getPhotos(photoSetId, extras, 0, perPage, page);
        } catch (FlickrException e) {
            // On a Flickr error the list stays null after logging, and getFirstAlbum passes that
            // null on to getDefaultPhoto.
            log.error("Cannot fetch photo photoset with albumId {}", photoSetId, e);
        }
        return photoList;
    }

    @Override
    public PhotoList<Photo> getPhotosNotInAnyAlbum(int perPage, int page) {

        PhotoList<Photo> res = null;

        PhotosInterface photosInterface = flickr.getPhotosInterface();
        try {
            // setAuth must run before getNotInSet so that an Auth with READ permission is in the
            // request context for this call.
            setAuth(Permission.READ);
            res = photosInterface.getNotInSet(perPage, page);
        } catch (FlickrException e) {
            log.error("Failed to fetch all photos which are in no album for flickr-account with if [{}]", credentials.getFlickrId(), e);
        }

        return res;
    }


    @Override
    public Photoset getPhotoset(String photoSetId) {
        PhotosetsInterface aPhotosetsInterface = flickr.getPhotosetsInterface();
        Photoset aPhotoset = null;
        try {
            aPhotoset = aPhotosetsInterface.getInfo(photoSetId);
        } catch (FlickrException e) {
            log.error("There is no photoset for the id " + photoSetId);
        }
        return aPhotoset;
    }

    @Override
    public Photoset getFirstPhotoset() {
        Photosets photosets = getPhotosets();
        Collection<Photoset> collection = photosets.getPhotosets();

        if (collection != null && collection.size() > 0) {
            return collection.iterator().next();
        }

        // With no photosets, a placeholder with that title and the id "noId" is returned, never
        // null, unlike the null variant in FlickrServiceProvider.
        Photoset photoset = new Photoset();
        photoset.setTitle("NO PHOTOSET EXISTS FOR THIS ACCOUNT");
        photoset.setId("noId");
        return photoset;
    }


    @Override
    public Photo getPhoto(String thePhotoId) {
        Photo aPhoto = null;
        // A bare "/" id returns null without calling Flickr; any other id is sent unchanged.
        if ("/".equals(thePhotoId)) {
            return null;
        }
        PhotosInterface aPhotosInterface = flickr.getPhotosInterface();
        try {
            aPhoto = aPhotosInterface.getPhoto(thePhotoId);
        } catch (FlickrException e) {
            log.error("Cannot fetch photo with id '" + thePhotoId + "'", e);
        }
        return aPhoto;
    }

    @Override
    public InputStream getPhotoAsStream(String thePhotoId, int theSize) throws MgnlException {
        Photo aPhoto = getPhoto(thePhotoId);
        if (aPhoto == null) {
            // A missing photo, whether getPhoto logged a Flickr error or received the "/" id,
            // becomes an MgnlException rather than a null stream.
            throw new MgnlException("There is no photo for the id '" + thePhotoId + "'");
        }
        InputStream anIS = null;
        PhotosInterface aPhotosInterface = flickr.getPhotosInterface();
        try {
            anIS = aPhotosInterface.getImageAsStream(aPhoto, theSize);
        } catch (FlickrException e) {
            throw new MgnlException(e);
        }
        return anIS;
    }

    /**
     * Returns the Flickr username when it can be read and is non-blank. Otherwise it falls back to
     * the credentials' app name, or to an empty text when that is null.
     */
    @Override
    public String getAccountShortInfo() {

        StringBuilder res = new StringBuilder("");

        User user = getUser();

        if (user != null && StringUtils.isNotBlank(user.getUsername())) {
            res.append(user.getUsername());
        }

        if (res.length() == 0) {
            res.append(StringUtils.defaultString(credentials.getFlickrAppName()));
        }

        return res.toString();
    }

    /**
     * Looks up the profile for the credentials' Flickr id; a FlickrException is logged without its
     * stack trace and null is returned.
     */
    private User getUser() {
        User user = null;
        PeopleInterface peopleInterface = null;
        try {
            peopleInterface = flickr.getPeopleInterface();
            user = peopleInterface.getInfo(credentials.getFlickrId());
        } catch (FlickrException flickrEx) {
            log.error("Failed to retrieve user for acount with id '{}'", credentials.getFlickrId());
        }
        return user;
    }

    @Override
    public Photo getDefaultPhoto() {
        // Any FlickrException from getPhotosets propagates from here. An album list that is null
        // or empty, or whose first entry is null, gives null.
        PhotoList<Photo> firstAlbum = getFirstAlbum();

        if (firstAlbum != null && firstAlbum.size() > 0) {
            Photo photo = firstAlbum.get(0);
            if (photo != null) {
                return photo;
            }
        }
        return null;
    }

}
