/*
 * Reads the accounts app's YAML definition from the classpath as plain text and checks that it
 * names the module's drop constraint class, workspace, node type, app name and each account
 * property.
 */
package info.magnolia.flickr.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import info.magnolia.flickr.app.tree.FlickrAccountDropConstraint;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The accounts app's definition names the module's drop constraint, workspace, node type and properties.
 */
class FlickrAccountsAppTest {

    @Test
    void appDefinitionMatchesTheModule() throws Exception {
        String app;
        try (InputStream in = getClass().getResourceAsStream("/flickr-integration/apps/" + FlickrAccounts.APP_NAME + ".yaml")) {
            app = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (String line : new String[]{"dropConstraintClass: " + FlickrAccountDropConstraint.class.getName(),
                "workspace: " + FlickrAccountsJcrConstants.REPOSITORY_NAME, "- name: " + FlickrAccountsJcrConstants.NODETYPE_NAME,
                "appName: " + FlickrAccounts.APP_NAME, "- name: name", "- name: " + FlickrAccountsJcrConstants.FLICKRID_PROPERTYNAME,
                "- name: " + FlickrAccountsJcrConstants.API_KEY_PROPERTYNAME, "- name: " + FlickrAccountsJcrConstants.SECRET_KEY_PROPERTYNAME}) {
            // Only substring presence is checked, so indentation, order and nesting in the YAML go
            // untested; the missing line itself is the failure message.
            assertTrue(app.contains(line), line);
        }
    }
}
