/*
 * Runs the Flickr module inside ExampleHost over a new repository for each test. The tests store
 * accounts through the host, then check which credentials FlickrAccounts picks and which
 * FlickrService the component provider hands out. They also check how the module's proxy servlet
 * answers real HTTP requests on the host's loopback port. Every test relies on starting with an
 * empty accounts workspace, which the per-test temporary folder gives.
 */
package info.magnolia.flickr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.context.MgnlContext;
import info.magnolia.flickr.app.FlickrAccounts;
import info.magnolia.flickr.app.FlickrAccountsJcrConstants;
import info.magnolia.flickr.app.flickrservice.FlickrService;
import info.magnolia.flickr.app.flickrservice.FlickrServiceImpl;
import info.magnolia.flickr.app.util.NullImplementation;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.UUID;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.ExampleHost;

/**
 * The module loaded as the example host loads it: accounts, the service's provider and the proxy servlet.
 */
class FlickrIntegrationModuleTest {

    private ExampleHost host;

    @BeforeEach
    void loadModule(@TempDir Path repositoryHome) throws Exception {
        // Port 0 takes any free port, which open reads back through getPort; the temporary folder
        // is new for each test, so no account stored by an earlier test is seen.
        host = new ExampleHost(repositoryHome, 0);
    }

    @AfterEach
    void stopHost() throws Exception {
        host.close();
    }

    @Test
    void accountWhoseNameSortsFirstIsChosen() throws Exception {
        host.addAccount("beta", "b-id", "b-key", "b-secret");
        // Alpha is stored second yet must be chosen, so the order of storing does not decide which
        // account wins.
        host.addAccount("Alpha", "a-id", "a-key", "a-secret");
        FlickrApiCredentials credentials = FlickrAccounts.instance().getFlickrApiCredentialsFromFirstAccount();
        assertEquals("a-id", credentials.getFlickrId());
        assertEquals("a-key", credentials.getFlickrApiKey());
        assertEquals("a-secret", credentials.getFlickrApiSecret());
        // ExampleHost binds the provider without a scope, so Guice runs it on every lookup and the
        // type handed out follows the accounts stored at that moment.
        assertTrue(host.getComponentProvider().getComponent(FlickrService.class) instanceof FlickrServiceImpl);
    }

    @Test
    void accountWithNoNameStoredFirstIsChosen() throws Exception {
        // A null name leaves the name property off the node; this account must still win, although
        // its node name, unnamed-id, sorts after a-id.
        host.addAccount(null, "unnamed-id", "u-key", "u-secret");
        host.addAccount("Alpha", "a-id", "a-key", "a-secret");
        assertEquals("unnamed-id", FlickrAccounts.instance().getFlickrApiCredentialsFromFirstAccount().getFlickrId());
    }

    @Test
    void noAccountGivesNullAndTheNullService() {
        // With no account stored, the lookup gives null rather than throwing, and the provider
        // then falls back to NullImplementation.
        assertNull(FlickrAccounts.instance().getFlickrApiCredentialsFromFirstAccount());
        FlickrService service = host.getComponentProvider().getComponent(FlickrService.class);
        assertTrue(service instanceof NullImplementation);
        assertNull(service.getPhotosets());
    }

    @Test
    void accountReadByItsIdentifier() throws Exception {
        String identifier = host.addAccount("Alpha", "a-id", "a-key", "a-secret");
        Session session = MgnlContext.getJCRSession(FlickrAccountsJcrConstants.REPOSITORY_NAME);
        FlickrApiCredentials credentials = FlickrAccounts.instance().getFlickrApiCredentials(session, identifier);
        assertEquals("a-id", credentials.getFlickrId());
        assertEquals("a-key", credentials.getFlickrApiKey());
        assertEquals("a-secret", credentials.getFlickrApiSecret());
        // An identifier that names no node must throw RepositoryException instead of giving null.
        assertThrows(RepositoryException.class, () -> FlickrAccounts.instance().getFlickrApiCredentials(session, UUID.randomUUID().toString()));
    }

    @Test
    void proxyServletAnswersGetUnderItsPathOnly() throws Exception {
        HttpURLConnection get = open("/flickr/photo/1", "GET");
        assertEquals(200, get.getResponseCode());
        assertTrue(get.getContentType().startsWith("text/plain"));
        assertEquals(500, open("/flickr/photo/1", "POST").getResponseCode());
        assertEquals(404, open("/elsewhere/photo/1", "GET").getResponseCode());
    }

    private HttpURLConnection open(String path, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + host.getPort() + path).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }
}
