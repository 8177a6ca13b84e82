/*
 * Exercises FlickrServiceImpl against FlickrWebService, which answers the service's Flickr calls
 * from a photo folder built once for the whole class. FlickrWebService numbers photos and albums
 * in the order it walks sorted folders, putting a user's loose files before the album folders. The
 * ids used below follow from that order: loose is photo 1, a, b and c are 2 to 4, and d is 5.
 * Holidays is album 1 and Work is album 2. Titles are the file names without their extension.
 */
package info.magnolia.flickr.app.flickrservice;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.PhotoList;
import com.flickr4java.flickr.photos.Size;
import com.flickr4java.flickr.photosets.Photoset;

import info.magnolia.flickr.FlickrApiCredentials;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import flickr.FlickrWebService;

/**
 * The FlickrService calls against the Flickr stand-in, on user alice with a loose photo and two albums,
 * and user bob with none.
 */
class FlickrServiceImplTest {

    @TempDir
    static Path photos;

    private static FlickrWebService flickr;

    private static FlickrService service;

    @BeforeAll
    static void startFlickr() throws Exception {
        for (String file : new String[]{"alice/loose.jpg", "alice/Holidays/a.jpg", "alice/Holidays/b.jpg", "alice/Holidays/c.jpg", "alice/Work/d.jpg"}) {
            Files.createDirectories(photos.resolve(file).getParent());
            Files.writeString(photos.resolve(file), "image " + file);
        }
        // bob's folder is empty, so bob is a known user who owns no album or photo, unlike nobody,
        // who has no folder at all.
        Files.createDirectories(photos.resolve("bob"));
        flickr = new FlickrWebService(photos);
        // Only getPhotosNotInAnyAlbum needs this step. FlickrWebService answers
        // flickr.photos.getNotInSet only for an access token, and it issues one only to an app key
        // that some user has authorized.
        flickr.authorize("alice-key", "alice");
        service = new FlickrServiceImpl(new FlickrApiCredentials("alice", "alice-key", "alice-secret"));
    }

    @AfterAll
    static void stopFlickr() throws Exception {
        flickr.close();
    }

    private static List<String> titles(List<Photo> photos) {
        return photos.stream().map(Photo::getTitle).collect(Collectors.toList());
    }

    @Test
    void albums() {
        assertEquals(List.of("Holidays", "Work"), service.getPhotosets().getPhotosets().stream().map(Photoset::getTitle).collect(Collectors.toList()));
        assertEquals("Work", service.getPhotoset("2").getTitle());
        assertEquals(1, service.getPhotoset("2").getPhotoCount());
        assertEquals("Holidays", service.getFirstPhotoset().getTitle());
        // bob is known but owns no album, so getFirstPhotoset is expected to give a placeholder
        // set with id noId rather than null.
        Photoset placeholder = new FlickrServiceImpl(new FlickrApiCredentials("bob", "bob-key", "bob-secret")).getFirstPhotoset();
        assertEquals("noId", placeholder.getId());
    }

    @Test
    void albumPhotosWholeAndPaged() {
        assertEquals(List.of("a", "b", "c"), titles(service.getPhotosFromAlbum("1")));
        // With two per page, page 2 skips (2-1)*2 = 2 of the three photos and returns c; pages
        // comes out as (3+2-1)/2 = 2 and total as 3.
        PhotoList<Photo> secondPage = service.getPhotosFromAlbum("1", Collections.singleton("description"), 2, 2);
        assertEquals(List.of("c"), titles(secondPage));
        assertEquals(3, secondPage.getTotal());
        assertEquals(2, secondPage.getPages());
    }

    @Test
    void photosInNoAlbum() {
        assertEquals(List.of("loose"), titles(service.getPhotosNotInAnyAlbum(10, 1)));
    }

    @Test
    void photoAndItsImage() throws Exception {
        Photo photo = service.getPhoto("3");
        assertEquals("b", photo.getTitle());
        // FlickrWebService ignores the size suffix in the image path and serves the whole file, so
        // the bytes equal b.jpg whatever Size is asked for.
        try (InputStream image = service.getPhotoAsStream("3", Size.LARGE)) {
            assertArrayEquals(Files.readAllBytes(photos.resolve("alice/Holidays/b.jpg")), image.readAllBytes());
        }
    }

    @Test
    void defaultPhotoIsFirstOfFirstAlbum() {
        assertEquals("a", service.getDefaultPhoto().getTitle());
    }

    @Test
    void accountShortInfo() {
        assertEquals("alice", service.getAccountShortInfo());
        FlickrApiCredentials unknownUser = new FlickrApiCredentials("nobody", "app-key", "app-secret");
        unknownUser.setFlickrAppName("My app");
        // FlickrWebService knows no user nobody, so the service is expected to give the app name
        // set on the credentials instead.
        assertEquals("My app", new FlickrServiceImpl(unknownUser).getAccountShortInfo());
    }

    @Test
    void unknownIdsGiveNullAndFailingListIsThrown() {
        // 999 matches no photo or album, so FlickrWebService answers stat=fail. These three calls
        // are expected to turn that into null, while a failing album list must throw.
        assertNull(service.getPhoto("999"));
        assertNull(service.getPhotoset("999"));
        assertNull(service.getPhotosFromAlbum("999"));
        FlickrService unknownUser = new FlickrServiceImpl(new FlickrApiCredentials("nobody", "app-key", "app-secret"));
        assertThrows(RuntimeException.class, unknownUser::getPhotosets);
    }
}
