/*
 * Integration tests of the DiGIR path. The provider URL is written as the resource name, '@', then
 * the DiGIR address. Login has to show the resource's record in the editor. Apply has to store it
 * in the repository, record the Darwin Core namespace as the annotation format and mail the
 * administrative contacts.
 */
package feedback;

import static feedback.Browser.*;
import static org.junit.Assert.*;

import java.util.Set;

import org.junit.Test;

/** The DiGIR path of login and Apply, through the running application and the provider stand-in. */
public class DigirIT {

	private static final String DARWIN = "http://digir.net/schema/conceptual/darwin/2003/1.0";

	private final Browser browser = new Browser();

	@Test
	public void loginShowsTheResourcesRecord() throws Exception {
		// The standard is given as "darwincore" here; the other test uses the namespace and
		// "darwin".
		browser.login("fishes@" + DIGIR, "digir", "AQ", "Fishes", "F-301", "darwincore", newUser("pw"), "pw");
		assertTrue(browser.location.endsWith("/editor.jsp"));
		String doc = browser.editorDoc();
		assertTrue(doc, doc.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<record "));
		assertTrue(doc, doc.contains(" xmlns:darwin=\"" + DARWIN + "\""));
		assertTrue(doc, doc.contains("<darwin:CatalogNumber>F-301</darwin:CatalogNumber>\n"));
		assertTrue(doc, doc.contains("<darwin:ScientificName>Salmo trutta</darwin:ScientificName>\n</record>"));
	}

	@Test
	public void applyStoresTheRecordAndMailsTheAdministrativeContacts() throws Exception {
		String dir = "uddi-digir-stand-in/darwincore/ZOO/Insects/";
		// Removing the branches directory makes this Apply number the edited copy _1.
		run("svnmucc", "-m", "test", "rm", SVN + "branches/" + dir);
		String email = newUser("pw");
		browser.login("insects@" + DIGIR, "digir", "ZOO", "Insects", "I-404", DARWIN, email, "pw");
		String original = browser.editorDoc();
		assertTrue(original, original.contains("<darwin:CatalogNumber>I-404</darwin:CatalogNumber>"));
		String edited = original.replace("Apis mellifera", "Apis cerana");
		Set<String> mailbox = mailbox();
		browser.edit("Apply", edited, "");
		assertTrue(browser.location.endsWith("/success.jsp"));

		assertEquals(original, svnFile("trunk/" + dir + "I-404.xml"));
		assertEquals(edited, svnFile("branches/" + dir + "I-404_1.xml"));
		assertEquals(DARWIN, query("SELECT format FROM annotation WHERE filename = ? ORDER BY annotation_id DESC",
				SVN + "branches/" + dir + "I-404_1.xml").get(0));
		assertMailed(mailbox, email, "insects-admin@zoo.example.org", "admin@zoo.example.org");

		// With the standard given as "darwin", the test expects the same format as with the full
		// namespace. An Apply with an empty document still succeeds, and its row is found through
		// the notes "darwin".
		browser.login("insects@" + DIGIR, "digir", "ZOO", "Insects", "I-404", "darwin", email, "pw");
		browser.edit("Apply", "", "darwin");
		assertTrue(browser.location.endsWith("/success.jsp"));
		assertEquals(DARWIN, query("SELECT format FROM annotation JOIN user_registry ON user_fk = user_id"
				+ " WHERE email = ? AND notes = 'darwin'", email).get(0));
	}
}
