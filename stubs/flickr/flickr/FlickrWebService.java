/*
 * Stands in for Flickr's web service, which cannot be reached here. As the JVM's HTTP and HTTPS proxy
 * on 127.0.0.1 it answers the OAuth endpoints of www.flickr.com over HTTP and, after CONNECT, the REST
 * API of api.flickr.com and the image hosts *.static.flickr.com over HTTPS, with a certificate made by
 * the JDK's keytool that the JVM is set to trust. Answers are computed from a folder of photos: a
 * folder per user id, in it a folder per album title and image files; files straight in a user's
 * folder are in no album. Ids follow the order of albums and photos. The OAuth endpoints are a plain
 * sign-in stand-in: they issue tokens to an app whose key a user has authorized.
 */
package flickr;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A working replacement of Flickr's REST API, OAuth endpoints and image hosts.
 */
public class FlickrWebService implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(FlickrWebService.class);

    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();

    private static final Pattern IMAGE_PATH = Pattern.compile("/1/(\\d+)_([0-9a-f]+)(_[a-z])?\\.jpg");

    private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Path photoFolder;

    private final ServerSocket serverSocket;

    private final SSLSocketFactory tlsFactory;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /** The user who authorized each app key. */
    private final Map<String, String> userByApiKey = new ConcurrentHashMap<>();

    /** The app key of each request token issued. */
    private final Map<String, String> requestTokens = new ConcurrentHashMap<>();

    /** The user of each access token issued. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();

    private record Photo(String id, String secret, String owner, String title, boolean inAlbum, Path file) {
    }

    private record Album(String id, String owner, String title, List<Photo> photos) {
    }

    private record Library(List<String> users, List<Album> albums, List<Photo> photos) {
    }

    private record Answer(int status, String contentType, byte[] body) {
    }

    public FlickrWebService(Path photoFolder) throws Exception {
        this.photoFolder = photoFolder;
        SSLContext tls = makeTls();
        tlsFactory = tls.getSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(tlsFactory);
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        for (String scheme : new String[]{"http", "https"}) {
            System.setProperty(scheme + ".proxyHost", "127.0.0.1");
            System.setProperty(scheme + ".proxyPort", String.valueOf(serverSocket.getLocalPort()));
        }
        executor.execute(this::accept);
    }

    /**
     * The user signs in and grants the app with this key access to the user's photos.
     */
    public void authorize(String apiKey, String userId) {
        userByApiKey.put(apiKey, userId);
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        executor.shutdownNow();
    }

    private static SSLContext makeTls() throws Exception {
        Path store = Files.createTempDirectory("flickr-stand-in").resolve("tls.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12", "-storepass", new String(STORE_PASSWORD),
                "-alias", "flickr", "-keyalg", "EC", "-validity", "2", "-dname", "CN=api.flickr.com",
                "-ext", "SAN=dns:api.flickr.com,dns:www.flickr.com,dns:*.static.flickr.com")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the stand-in's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, STORE_PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return tls;
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            } catch (IOException e) {
                log.debug("Stopped accepting", e);
            }
        }
    }

    /**
     * Answers one request, unwrapping a CONNECT tunnel into TLS first.
     */
    private void serve(Socket client) {
        try (Socket socket = client) {
            Socket current = socket;
            String[] requestLine = readLine(current.getInputStream()).split(" ");
            Map<String, String> headers = readHeaders(current.getInputStream());
            while ("CONNECT".equals(requestLine[0])) {
                current.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                SSLSocket tlsSocket = (SSLSocket) tlsFactory.createSocket(current, null, current.getPort(), true);
                tlsSocket.setUseClientMode(false);
                current = tlsSocket;
                requestLine = readLine(current.getInputStream()).split(" ");
                headers = readHeaders(current.getInputStream());
            }
            // A request body is read and dropped, and parameters come only from the query string
            // and the Authorization header. Flickr also accepts parameters in a form-encoded POST
            // body, and OAuth parameters sent in the query are not seen as OAuth here.
            current.getInputStream().readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            String target = requestLine[1];
            URI uri = URI.create(target.startsWith("/") ? "https://" + headers.get("host") + target : target);
            Answer answer = route(uri, parameters(uri.getRawQuery(), "&", Pattern.compile("([^=&]+)=?([^&]*)")),
                    parameters(headers.get("authorization"), ",", OAUTH_PARAMETER));
            OutputStream out = current.getOutputStream();
            out.write(String.format("HTTP/1.1 %d %s\r\nContent-Type: %s\r\nContent-Length: %d\r\nConnection: close\r\n\r\n",
                    answer.status(), answer.status() == 200 ? "OK" : "Error", answer.contentType(), answer.body().length).getBytes(UTF_8));
            out.write(answer.body());
            out.flush();
            current.close();
        } catch (Exception e) {
            log.error("Cannot answer a request", e);
        }
    }

    private Answer route(URI uri, Map<String, String> parameters, Map<String, String> oauth) throws IOException {
        String path = uri.getPath();
        if (uri.getHost().endsWith(".static.flickr.com")) {
            return image(path);
        }
        switch (path) {
            case "/services/oauth/request_token":
                // Neither OAuth endpoint checks oauth_signature, timestamp or nonce, as Flickr
                // does. Any key gets a request token, and the exchange needs no oauth_verifier,
                // since authorize takes the place of the user's approval in the browser.
                String requestToken = newToken();
                requestTokens.put(requestToken, String.valueOf(oauth.get("oauth_consumer_key")));
                return text(200, "oauth_callback_confirmed=true&oauth_token=" + requestToken + "&oauth_token_secret=" + newToken());
            case "/services/oauth/access_token":
                String apiKey = requestTokens.remove(String.valueOf(oauth.get("oauth_token")));
                String user = apiKey == null ? null : userByApiKey.get(apiKey);
                if (user == null) {
                    return text(401, "oauth_problem=token_rejected");
                }
                String accessToken = newToken();
                accessTokens.put(accessToken, user);
                return text(200, "oauth_token=" + accessToken + "&oauth_token_secret=" + newToken() + "&user_nsid=" + user);
            case "/services/rest/":
                return new Answer(200, "text/xml; charset=utf-8", rest(parameters, oauth).getBytes(UTF_8));
            default:
                return text(404, "Not found");
        }
    }

    /**
     * The REST API's methods that the module calls.
     */
    private String rest(Map<String, String> parameters, Map<String, String> oauth) throws IOException {
        // The folder is scanned anew on every call. Files added or removed show up at once but
        // shift the ids of everything scanned after them, whereas Flickr's ids never change.
        Library library = scan();
        // The api_key parameter is never looked at, so any key or none is accepted, unlike Flickr,
        // which fails a call made with an invalid key.
        String method = parameters.getOrDefault("method", "");
        String userId = parameters.get("user_id");
        Album album = library.albums().stream().filter(a -> a.id().equals(parameters.get("photoset_id"))).findFirst().orElse(null);
        switch (method) {
            case "flickr.people.getInfo":
            case "flickr.photosets.getList":
                if (!library.users().contains(userId)) {
                    return failure(1, "User not found");
                }
                if (method.equals("flickr.people.getInfo")) {
                    long count = library.photos().stream().filter(photo -> photo.owner().equals(userId)).count();
                    return success(String.format("<person id=\"%1$s\" nsid=\"%1$s\" ispro=\"0\" iconserver=\"0\" iconfarm=\"0\">"
                            + "<username>%1$s</username><photos><count>%2$d</count></photos></person>", escape(userId), count));
                }
                List<Album> albums = library.albums().stream().filter(a -> a.owner().equals(userId)).collect(Collectors.toList());
                return success(String.format("<photosets page=\"1\" pages=\"1\" perpage=\"%1$d\" total=\"%1$d\">", albums.size())
                        + albums.stream().map(a -> photoset(a, "")).collect(Collectors.joining()) + "</photosets>");
            case "flickr.photosets.getInfo":
            case "flickr.photosets.getPhotos":
                if (album == null) {
                    return failure(1, "Photoset not found");
                }
                return success(method.equals("flickr.photosets.getInfo") ? photoset(album, "count_")
                        : page("photoset", "id=\"" + album.id() + "\" owner=\"" + escape(album.owner()) + "\"", album.photos(), parameters, 500));
            case "flickr.photos.getInfo":
                return library.photos().stream().filter(photo -> photo.id().equals(parameters.get("photo_id"))).findFirst()
                        .map(photo -> success(photo(photo))).orElse(failure(1, "Photo not found"));
            case "flickr.photos.getNotInSet":
                String user = accessTokens.get(String.valueOf(oauth.get("oauth_token")));
                if (user == null) {
                    return failure(99, "Insufficient permissions. Method requires read privileges; none granted.");
                }
                return success(page("photos", "", library.photos().stream().filter(photo -> photo.owner().equals(user) && !photo.inAlbum())
                        .collect(Collectors.toList()), parameters, 100));
            default:
                return failure(112, "Method \"" + escape(method) + "\" not found");
        }
    }

    /**
     * An image's bytes, for a matching id and secret; the size's suffix is not told apart.
     */
    private Answer image(String path) throws IOException {
        Matcher matcher = IMAGE_PATH.matcher(path);
        if (matcher.matches()) {
            for (Photo photo : scan().photos()) {
                if (photo.id().equals(matcher.group(1)) && photo.secret().equals(matcher.group(2))) {
                    return new Answer(200, "image/jpeg", Files.readAllBytes(photo.file()));
                }
            }
        }
        return text(404, "Not found");
    }

    private Library scan() throws IOException {
        Library library = new Library(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (Path userFolder : list(photoFolder, true)) {
            String owner = userFolder.getFileName().toString();
            library.users().add(owner);
            for (Path file : list(userFolder, false)) {
                library.photos().add(newPhoto(library, owner, file, false));
            }
            for (Path albumFolder : list(userFolder, true)) {
                List<Photo> photos = new ArrayList<>();
                for (Path file : list(albumFolder, false)) {
                    photos.add(newPhoto(library, owner, file, true));
                    library.photos().add(photos.get(photos.size() - 1));
                }
                library.albums().add(new Album(String.valueOf(library.albums().size() + 1), owner, albumFolder.getFileName().toString(), photos));
            }
        }
        return library;
    }

    private Photo newPhoto(Library library, String owner, Path file, boolean inAlbum) {
        String name = file.getFileName().toString();
        // The secret is the hash of the path relative to the photo folder, so it stays the same
        // across scans for as long as the file keeps that path; Flickr's secrets do not come from
        // file names.
        String secret = String.format("%08x", photoFolder.relativize(file).toString().hashCode());
        return new Photo(String.valueOf(library.photos().size() + 1), secret, owner, name.replaceFirst("\\.[^.]*$", ""), inAlbum, file);
    }

    private static List<Path> list(Path folder, boolean folders) throws IOException {
        try (Stream<Path> paths = Files.list(folder)) {
            return paths.filter(path -> Files.isDirectory(path) == folders).sorted().collect(Collectors.toList());
        }
    }

    private static String photoset(Album album, String countPrefix) {
        // The album's cover is always its first photo in sorted order, while on Flickr the owner
        // chooses it.
        Photo primary = album.photos().isEmpty() ? null : album.photos().get(0);
        return String.format("<photoset id=\"%1$s\" owner=\"%2$s\" primary=\"%3$s\" secret=\"%4$s\" server=\"1\" farm=\"1\" %5$sphotos=\"%6$d\" "
                        + "%5$svideos=\"0\" count_views=\"0\" count_comments=\"0\"><title>%7$s</title><description/></photoset>",
                album.id(), escape(album.owner()), primary == null ? "" : primary.id(), primary == null ? "" : primary.secret(),
                countPrefix, album.photos().size(), escape(album.title()));
    }

    private static String photo(Photo photo) {
        // ispublic is fixed at 1 and no photo is ever private, so only getNotInSet asks for an
        // access token and every other method answers without one.
        return String.format("<photo id=\"%1$s\" secret=\"%2$s\" server=\"1\" farm=\"1\" ispublic=\"1\" isfriend=\"0\" isfamily=\"0\">"
                + "<owner nsid=\"%3$s\" username=\"%3$s\"/><title>%4$s</title></photo>", photo.id(), photo.secret(), escape(photo.owner()), escape(photo.title()));
    }

    /**
     * One page of photos, by the per_page and page parameters.
     */
    private static String page(String tag, String attributes, List<Photo> photos, Map<String, String> parameters, int defaultPerPage) {
        int perPage = Math.min(Integer.parseInt(parameters.getOrDefault("per_page", String.valueOf(defaultPerPage))), 500);
        int page = Integer.parseInt(parameters.getOrDefault("page", "1"));
        int pages = Math.max(1, (photos.size() + perPage - 1) / perPage);
        return String.format("<%1$s %2$s page=\"%3$d\" pages=\"%4$d\" perpage=\"%5$d\" per_page=\"%5$d\" total=\"%6$d\">", tag, attributes, page, pages, perPage, photos.size())
                + photos.stream().skip((long) (page - 1) * perPage).limit(perPage).map(FlickrWebService::photo).collect(Collectors.joining())
                + "</" + tag + ">";
    }

    private static String success(String payload) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"ok\">" + payload + "</rsp>";
    }

    private static String failure(int code, String message) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\" ?><rsp stat=\"fail\"><err code=\"" + code + "\" msg=\"" + message + "\"/></rsp>";
    }

    private static Answer text(int status, String body) {
        return new Answer(status, "text/plain; charset=utf-8", body.getBytes(UTF_8));
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * The decoded name-value pairs of a query string or of an OAuth Authorization header.
     */
    private static Map<String, String> parameters(String text, String separator, Pattern pair) {
        Map<String, String> parameters = new HashMap<>();
        if (text != null) {
            for (String part : text.split(separator)) {
                Matcher matcher = pair.matcher(part.trim());
                if (matcher.find()) {
                    parameters.put(URLDecoder.decode(matcher.group(1), UTF_8), URLDecoder.decode(matcher.group(2), UTF_8));
                }
            }
        }
        return parameters;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            line.write(b);
        }
        return line.toString(UTF_8).trim();
    }

    private static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new HashMap<>();
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        return headers;
    }
}
