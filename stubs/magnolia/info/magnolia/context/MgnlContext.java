/*
 * Stands in for the host CMS's class of the same name (Magnolia 5): only what this module calls, and
 * setRepository, through which the host (the example, or a test) hands in its JCR repository.
 */
package info.magnolia.context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Gives the sessions of the host's JCR repository, one a workspace.
 */
public final class MgnlContext {

    private static Repository repository;

    private static Credentials credentials;

    /**
     * One static session cache shared by all threads, unlike Magnolia, whose sessions belong to
     * the current request's context.
     */
    private static final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private MgnlContext() {
    }

    public static void setRepository(Repository theRepository, Credentials theCredentials) {
        repository = theRepository;
        credentials = theCredentials;
        sessions.clear();
    }

    public static Session getJCRSession(String workspaceName) throws RepositoryException {
        Session session = sessions.get(workspaceName);
        if (session == null || !session.isLive()) {
            session = repository.login(credentials, workspaceName);
            sessions.put(workspaceName, session);
        }
        return session;
    }
}
