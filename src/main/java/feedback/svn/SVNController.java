/*
 * Connects to a Subversion repository through SVNKit using the host and credentials from the
 * configuration. SVNConnect must run before the repository, url, credential or nodeKind fields are
 * used; they stay null until then. Errors are printed and logged at SEVERE rather than thrown, so
 * callers cannot tell from the call whether it succeeded.
 */
package feedback.svn;

import feedback.Config;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Handles communication with the SVN.
 */
public class SVNController {
    private Logger logger;
    private SVNURL url;
    private Config config;
    private SVNRepository repository;
    private String SVNusername;
    private String SVNuserpassword;
    /**
     * Package-private; stays null if SVNConnect failed or was never called.
     */
    SVNNodeKind nodeKind;

    public SVNController(Logger logger, Config config) {
        this.logger = logger;
        this.config = config;
    }

    /**
     * Method to connect to the SVN
     */
    public void SVNConnect() {
        try {
            // Setup Library
            DAVRepositoryFactory.setup();
            // DAV setup enables http and https URLs and this call enables svn and svn+ssh, so
            // create below accepts either scheme.
            SVNRepositoryFactoryImpl.setup();

            // Expects an already percent-encoded URL and throws SVNException otherwise.
            this.url = SVNURL.parseURIEncoded(config.getSVNhost());

            this.SVNusername = config.getSVNUsername();
            this.SVNuserpassword = config.getSVNPassword();

            this.repository = SVNRepositoryFactory.create(url);
            logger.log(Level.INFO, "Repository Object Created");

            // Setup Authentification
            ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(SVNusername, SVNuserpassword);
            // Credentials are attached before checkPath, the first call here that contacts the
            // server.
            this.repository.setAuthenticationManager(authManager);
            logger.log(Level.INFO, "SVN Repository authentification");
    
            // Get the node kind of the repository root at the latest revision
            this.nodeKind = this.repository.checkPath("", -1L);

        } catch (SVNException e) {
            e.printStackTrace();
            logger.log(Level.SEVERE, e.getMessage());
        }
    }

    /**
     * Placeholder for committing files to the SVN; currently does nothing.
     */
    public void SVNCommitFile() {
    }

}
