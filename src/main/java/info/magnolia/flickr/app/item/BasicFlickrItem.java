package info.magnolia.flickr.app.item;

import com.vaadin.data.Item;

import java.util.HashMap;
import java.util.Map;

/**
 * An item presented by the Flickr App. Whether it is an album or a photo, both of them share some similar properties,
 * like for example, their title. This interface is a basic representation of a common entity that is implemented
 * by all the versions of the items presented by this app.
 */
public interface BasicFlickrItem extends Item {
    String PROPERTY_TITLE = "title";
    String PROPERTY_DESCRIPTION = "description";
    String PROPERTY_PHOTOID = "photoId";

    /**
     * Holder of keys presenting properties of an item.
     */
    class IDs {
        private static Map<String, Class> properties = new HashMap<>();

        static {
            // Keys reuse the PROPERTY_ constants so these ids match the ones items use; every
            // property is typed String.
            properties.put(PROPERTY_TITLE, String.class);
            properties.put(PROPERTY_DESCRIPTION, String.class);
            properties.put(PROPERTY_PHOTOID, String.class);
        }

        /**
         * Returns the shared static map itself, not a copy, so a caller's change is seen by every
         * other caller.
         */
        public static Map<String, Class> getIDs() {
            return properties;
        }
    }

}
