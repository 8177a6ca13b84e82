/*
 * Serves GET requests under the path configured in FlickrIntegrationDefinition and rejects every
 * POST with a ServletException. For each GET it sets a plain-text content type and parses the URL
 * part after the mapping path into an item type and id on a fresh AjaxExecuter. It then fetches
 * FlickrService from the component provider and lets the executer write the body, after which the
 * stream is flushed and closed. The executer writes the same fixed text for any request.
 */
package info.magnolia.flickr.app;

import com.google.inject.Inject;

import info.magnolia.cms.filters.SelfMappingServlet;
import info.magnolia.flickr.FlickrIntegrationDefinition;
import info.magnolia.flickr.app.flickrservice.FlickrService;
import info.magnolia.objectfactory.ComponentProvider;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlickrProxyServlet extends HttpServlet implements SelfMappingServlet {

    private static Logger log = LoggerFactory.getLogger(FlickrProxyServlet.class);

    private final FlickrIntegrationDefinition moduleDefinition;

    private static final String ITEM_PHOTO = "photo";
    private static final String ITEM_PHOTO_WITH_SIZES = "photo-with-sizes";
    private static final List<String> ALLOWED_ITEMS = Arrays.asList(ITEM_PHOTO, ITEM_PHOTO_WITH_SIZES);

    private final ComponentProvider componentProvider;

    @Inject
    public FlickrProxyServlet(FlickrIntegrationDefinition moduleDefinition, ComponentProvider componentProvider) {
        this.moduleDefinition = moduleDefinition;
        this.componentProvider = componentProvider;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        log.warn("http-POST attempt on {}.", getClass().getName());
        throw new ServletException("POST is not allowed on this resource.");
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse resp) throws ServletException, IOException {
        // A new executer per request keeps the parsed type and id off the servlet instance, which
        // the container shares across requests.
        AjaxExecuter executer = new AjaxExecuter();

        resp.setContentType("text/plain");

        setMode(request, executer);

        FlickrService flickrService = componentProvider.getComponent(FlickrService.class);

        // The executer returns the response stream it wrote to; flushing and closing it here ends
        // the response.
        ServletOutputStream outputStream = executer.execute(flickrService, request, resp);
        outputStream.flush();
        outputStream.close();
    }

    /**
     * The same configured path serves both as the mapping and as the marker that setMode searches
     * for in the request URL.
     */
    @Override
    public String getSelfMappingPath() {
        return moduleDefinition.getFlickrProxyPath();
    }

    /**
     * Throws ServletException when the URL does not contain the mapping path, which stops doGet
     * before any body is written.
     */
    private void setMode(HttpServletRequest request, AjaxExecuter executer) throws ServletException {

        String url = request.getRequestURL().toString();

        if (!url.contains(getSelfMappingPath())) {
            log.warn("Wrong path to resource! Not allowed");
            throw new ServletException("Wrong path to resource! Not allowed.");
        }

        // the part after the mapping path is "{itemType}/{itemId}", empty when nothing follows it
        String functionPath = StringUtils.substring(url, url.indexOf(getSelfMappingPath()) + getSelfMappingPath().length() + 1);

        // The start index skips the mapping path plus one character, the slash. Only the first
        // occurrence of the path counts, and StringUtils.substring gives an empty text when the
        // URL ends at the path. With "photo/123" after the path, the type is "photo" and the id is
        // "123". With "photo" alone there is no slash, so neither is set. With "photo/", split
        // drops the trailing empty string, so only the type is set. A third segment is ignored.
        if (functionPath.contains("/")) {
            String[] resourceDef = functionPath.split("/");
            if (resourceDef.length > 0) {
                executer.setItemType(resourceDef[0]);
                if (resourceDef.length > 1) {
                    executer.setItemId(resourceDef[1]);
                }
            }
        }
    }

    /**
     * Holds the item type and id parsed for one request; execute writes the body without reading
     * them or the service it is given.
     */
    private class AjaxExecuter {
        private String itemType;
        private String itemId;

        private ServletOutputStream execute(FlickrService flickrService, HttpServletRequest request, HttpServletResponse response) throws IOException {
            StringBuilder json = new StringBuilder("");

            // we don't seem to be able to fetch json from flickr4java API
            json.append("{");
            json.append(" flickr4java doesn't support fetching JSON currently. Sorry! ");
            json.append("}");

            ServletOutputStream outputStream = response.getOutputStream();
            // getBytes() encodes with the platform default charset, and no character encoding is
            // set on the response.
            outputStream.write(json.toString().getBytes());
            return outputStream;
        }

        private String getItemType() {
            return itemType;
        }

        private void setItemType(String itemType) {
            this.itemType = itemType;
        }

        private String getItemId() {
            return itemId;
        }

        private void setItemId(String itemId) {
            this.itemId = itemId;
        }
    }
}
