/*
 * Read-only operations on one Flickr account's photosets, photos and profile.
 * FlickrServiceProvider hands out either FlickrServiceImpl, which calls Flickr through
 * flickr4java, or a fallback whose every method returns null, so callers must handle null results.
 */
package info.magnolia.flickr.app.flickrservice;

import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.PhotoList;
import com.flickr4java.flickr.photosets.Photoset;
import com.flickr4java.flickr.photosets.Photosets;

import info.magnolia.exception.MgnlException;

import java.io.InputStream;
import java.util.Set;

public interface FlickrService {

    Photo getDefaultPhoto();

    Photosets getPhotosets();

    Photoset getPhotoset(String photoSetId);

    PhotoList<Photo> getPhotosFromAlbum(String albumId);

    PhotoList<Photo> getPhotosFromAlbum(String albumId, Set<String> extras, int perPage, int page);

    PhotoList<Photo> getPhotosNotInAnyAlbum(int perPage, int page);

    Photoset getFirstPhotoset();

    Photo getPhoto(String photoId);

    InputStream getPhotoAsStream(String photoId, int size) throws MgnlException;

    String getAccountShortInfo();
}
