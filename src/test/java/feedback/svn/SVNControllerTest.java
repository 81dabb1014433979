/*
 * Tests SVNConnect with the host taken from config.xml. A successful connect sets nodeKind to the
 * kind of the repository root, a directory. When getSVNhost points at a path with no repository
 * behind it, nodeKind stays null.
 */
package feedback.svn;

import static org.junit.Assert.*;

import org.junit.Test;
import org.tmatesoft.svn.core.SVNNodeKind;

import feedback.Config;

/** SVNConnect against the repository that services.sh serves, with the application's config.xml. */
public class SVNControllerTest {

	private final org.apache.log4j.Logger log4j = org.apache.log4j.Logger.getLogger(SVNControllerTest.class);
	private final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("svn");

	@Test
	public void connectReadsTheKindOfTheRepositoryRoot() {
		SVNController controller = new SVNController(logger, new Config(log4j));
		controller.SVNConnect();
		assertEquals(SVNNodeKind.DIR, controller.nodeKind);
	}

	@Test
	public void aHostThatIsNoRepositoryLeavesTheKindAsItWas() {
		// The anonymous subclass overrides only getSVNhost, so every other setting still comes
		// from config.xml.
		SVNController controller = new SVNController(logger, new Config(log4j) {
			public String getSVNhost() {
				return super.getSVNhost().replace("/svn/feedback", "/none");
			}
		});
		controller.SVNConnect();
		assertNull(controller.nodeKind);
	}
}
