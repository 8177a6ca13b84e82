/*
 * Stands in for the host CMS (Magnolia 5), doing its part and no more: it loads the module from its
 * descriptor, node type file and config.yaml as the host would, over a Jackrabbit repository, Guice and
 * an embedded Jetty. Run by main, it also starts the Flickr stand-in on a photo folder, stores the
 * accounts given, prints what the module's FlickrService gives and keeps serving until stopped.
 */
package host;

import com.flickr4java.flickr.photos.Photo;
import com.flickr4java.flickr.photos.Size;
import com.flickr4java.flickr.photosets.Photoset;
import com.google.inject.Guice;
import com.google.inject.Inject;
import com.google.inject.Injector;

import info.magnolia.cms.filters.SelfMappingServlet;
import info.magnolia.context.MgnlContext;
import info.magnolia.flickr.app.FlickrAccountsJcrConstants;
import info.magnolia.flickr.app.flickrservice.FlickrService;
import info.magnolia.objectfactory.ComponentProvider;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Provider;
import javax.jcr.Node;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.servlet.Servlet;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.TransientRepository;
import org.apache.jackrabbit.util.Text;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.yaml.snakeyaml.Yaml;

import flickr.FlickrWebService;

/**
 * The module loaded into a small host: repository, components and servlet.
 */
public class ExampleHost implements AutoCloseable {

    private static final SimpleCredentials ADMIN = new SimpleCredentials("admin", "admin".toCharArray());

    private final TransientRepository repository;

    private final Session session;

    private final Injector injector;

    private final Server server;

    /**
     * Hands out the components bound in the host's injector.
     */
    static class InjectorComponentProvider implements ComponentProvider {

        private final Injector injector;

        @Inject
        InjectorComponentProvider(Injector injector) {
            this.injector = injector;
        }

        @Override
        public <T> T getComponent(Class<T> type) {
            return injector.getInstance(type);
        }
    }

    /**
     * Loads the module into a new repository under repositoryHome and serves its servlet on the port
     * (0: any free one) of 127.0.0.1.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ExampleHost(Path repositoryHome, int port) throws Exception {
        DocumentBuilderFactory parsers = DocumentBuilderFactory.newInstance();
        parsers.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Element module;
        try (InputStream descriptor = resource("/META-INF/magnolia/flickr-integration.xml")) {
            module = parsers.newDocumentBuilder().parse(descriptor).getDocumentElement();
        }

        repository = new TransientRepository(repositoryHome.toFile());
        session = repository.login(ADMIN);
        try (Reader nodeTypes = new InputStreamReader(resource(text(module, "nodeTypeFile")), "UTF-8")) {
            CndImporter.registerNodeTypes(nodeTypes, session);
        }
        session.getWorkspace().createWorkspace(text(module, "workspace"));
        MgnlContext.setRepository(repository, ADMIN);

        Class moduleClass = Class.forName(text(module, "class"));
        Object definition;
        try (InputStream config = resource("/" + text(module, "name") + "/config.yaml")) {
            definition = new Yaml().loadAs(config, moduleClass);
        }
        // The version handler is only constructed here and none of its install or update tasks are
        // run, whereas Magnolia's module manager runs a module's version handler tasks when the
        // module is installed or updated.
        Class.forName(text(module, "versionHandler")).getDeclaredConstructor().newInstance();
        Map<Class, Class> providers = new HashMap<>();
        NodeList components = module.getElementsByTagName("component");
        for (int i = 0; i < components.getLength(); i++) {
            Element component = (Element) components.item(i);
            providers.put(Class.forName(text(component, "type")), Class.forName(text(component, "provider")));
        }
        injector = Guice.createInjector(binder -> {
            binder.bind(moduleClass).toInstance(definition);
            binder.bind(ComponentProvider.class).to(InjectorComponentProvider.class);
            providers.forEach((type, provider) -> binder.bind(type).toProvider((Class<? extends Provider>) provider));
        });

        Servlet servlet = (Servlet) injector.getInstance(Class.forName(text((Element) module.getElementsByTagName("servlet").item(0), "class")));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(servlet), ((SelfMappingServlet) servlet).getSelfMappingPath() + "/*");
        server = new Server(new InetSocketAddress("127.0.0.1", port));
        server.setHandler(context);
        server.start();
    }

    private static InputStream resource(String name) {
        return ExampleHost.class.getResourceAsStream(name);
    }

    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    /**
     * Stores an account as the accounts app would; a null name leaves the property out.
     *
     * @return the account node's identifier
     */
    public String addAccount(String name, String flickrId, String apiKey, String secretKey) throws Exception {
        Node account = MgnlContext.getJCRSession(FlickrAccountsJcrConstants.REPOSITORY_NAME).getRootNode()
                .addNode(Text.escapeIllegalJcrChars(flickrId), FlickrAccountsJcrConstants.NODETYPE_NAME);
        account.setProperty("name", name);
        account.setProperty(FlickrAccountsJcrConstants.FLICKRID_PROPERTYNAME, flickrId);
        account.setProperty(FlickrAccountsJcrConstants.API_KEY_PROPERTYNAME, apiKey);
        account.setProperty(FlickrAccountsJcrConstants.SECRET_KEY_PROPERTYNAME, secretKey);
        account.getSession().save();
        return account.getIdentifier();
    }

    public ComponentProvider getComponentProvider() {
        return injector.getInstance(ComponentProvider.class);
    }

    public int getPort() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.stop();
        session.logout();
        repository.shutdown();
    }

    private static String titles(Collection<? extends Object> items) {
        return items == null ? "none" : items.stream()
                .map(item -> item instanceof Photo ? ((Photo) item).getTitle() : ((Photoset) item).getTitle()).collect(Collectors.joining(", "));
    }

    /**
     * Arguments: PORT PHOTO_FOLDER NAME,FLICKR_ID,API_KEY,SECRET_KEY [more accounts].
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("Arguments: PORT PHOTO_FOLDER NAME,FLICKR_ID,API_KEY,SECRET_KEY [NAME,FLICKR_ID,API_KEY,SECRET_KEY ...]");
            System.exit(2);
        }
        FlickrWebService flickr = new FlickrWebService(Paths.get(args[1]));
        Files.createDirectories(Paths.get("target"));
        ExampleHost host = new ExampleHost(Files.createTempDirectory(Paths.get("target"), "repository"), Integer.parseInt(args[0]));
        for (String account : Arrays.copyOfRange(args, 2, args.length)) {
            String[] values = account.split(",");
            host.addAccount(values[0], values[1], values[2], values[3]);
            flickr.authorize(values[2], values[1]);
        }

        FlickrService service = host.getComponentProvider().getComponent(FlickrService.class);
        System.out.println("Account: " + service.getAccountShortInfo());
        System.out.println("Albums: " + titles(service.getPhotosets().getPhotosets()));
        System.out.println("First album's photos: " + titles(service.getPhotosFromAlbum(service.getFirstPhotoset().getId())));
        System.out.println("Photos in no album: " + titles(service.getPhotosNotInAnyAlbum(100, 1)));
        Photo photo = service.getDefaultPhoto();
        System.out.println("Default photo: " + (photo == null ? "none" : photo.getId() + " " + photo.getTitle()));
        if (photo != null) {
            try (InputStream image = service.getPhotoAsStream(photo.getId(), Size.MEDIUM)) {
                System.out.println("Its image: " + image.readAllBytes().length + " bytes");
            }
        }
        System.out.println("Proxy servlet: http://127.0.0.1:" + host.getPort() + "/flickr/photo/1 (stop with Ctrl-C)");
        host.server.join();
    }
}
