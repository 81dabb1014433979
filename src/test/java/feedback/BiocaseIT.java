/*
 * Integration tests of the BioCASe path: the annotate link, login, the editor, Check validation,
 * and Apply. Apply stores the original record in the repository trunk and the edited one in
 * branches, writes an annotation row and mails the provider contacts. Each test gets a new user
 * from @Before. One Browser carries the session cookie from call to call, so each step depends on
 * the ones before it.
 */
package feedback;

import static feedback.Browser.*;
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** The BioCASe path, toLogin to Apply, through the running application, its services and the provider stand-in. */
public class BiocaseIT {

	/**
	 * The directory of the dataset as the application writes it into stored filenames and svn copy
	 * paths, with the non-ASCII dataset name left as it is.
	 */
	private static final String DIR = UDDI + "/abcd2.06/HERB/Blätter/";
	/** DIR in the repository's URLs, which svn takes in any locale */
	private static final String URL_DIR = UDDI + "/abcd2.06/HERB/Bl%C3%A4tter/";

	private final Browser browser = new Browser();
	private String email;

	@Before
	public void newEditor() throws Exception {
		email = newUser("secret");
	}

	private Browser loginHerbarium() throws Exception {
		return browser.login(BIOCASE, "biocase", "HERB", "Blätter", "H-1001", "abcd2.06", email, "secret");
	}

	@Test
	public void unknownActionAnswers501AndOtherActionsNeedALogin() throws Exception {
		// Without a login, any action except toLogin is redirected to the login page. With a
		// login, an unknown action is answered 501.
		assertTrue(browser.get("process?action=edit").location.endsWith("login.jsp?errorMsg=Please+log+in+first"));
		loginHerbarium();
		assertEquals(501, browser.get("process?action=unknown").status);
	}

	@Test
	public void toLoginKeepsTheRecordAndGoesToLogin() throws Exception {
		// A link with no unitId and a provider URL of x must fail with 500.
		browser.get("process?action=toLogin&url=x&protocol=biocase&datasetId=Sheets&sourceId=HERB&standard=abcd2.06");
		assertEquals(500, browser.status);
		loginHerbarium();
		// The notes from Check must still be on the editor page.
		browser.edit("Check", browser.editorDoc(), "first notes");
		assertTrue(browser.get("editor.jsp").body.contains("first notes"));

		// The dataset name travels as its percent-encoded UTF-8 bytes and must be matched to the
		// same record that loginHerbarium opened.
		browser.get("process?action=toLogin&url=" + BIOCASE + "&protocol=biocase&datasetId=Bl%C3%A4tter"
				+ "&sourceId=HERB&unitId=H-1001&standard=abcd2.06");
		assertTrue(browser.location.endsWith("/login.jsp"));
		// Following a new annotate link replaces the earlier editing state, so the earlier notes
		// are gone.
		assertFalse(browser.get("editor.jsp").body.contains("first notes"));
		assertTrue(browser.get("login.jsp").body.contains("value=\"authenticate\""));

		// A second Browser has its own session. Its different record must not change what this
		// session shows after it authenticates.
		new Browser().get("process?action=toLogin&url=" + BIOCASE + "&protocol=biocase&datasetId=Birds"
				+ "&sourceId=MUS&unitId=B-2002&standard=abcd2.05");
		browser.post("action", "authenticate", "email", email, "password", "secret", "dobtn", "Login");
		assertTrue(browser.editorDoc().contains("<UnitID>H-1001</UnitID>"));
	}

	@Test
	public void loginShowsTheProvidersUnitInTheEditor() throws Exception {
		browser.login(BIOCASE, "biocase", "MUS", "Birds", "B-2002", "abcd2.05", email, "wrong");
		assertTrue(browser.location.endsWith("login.jsp?errorMsg=Invalid+Email+or+Password"));
		assertTrue(browser.get(browser.location).body.contains("Invalid Email or Password"));

		// The session id before a successful login, which must be replaced after it.
		String session = browser.cookies.get("JSESSIONID");
		browser.login(BIOCASE, "biocase", "MUS", "Birds", "B-2002", "abcd2.05", email, "secret");
		assertEquals(APP + "editor.jsp", browser.location);
		assertNotEquals(session, browser.cookies.get("JSESSIONID"));
		String doc = browser.editorDoc();
		assertTrue(doc, doc.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><DataSets "
				+ "xmlns=\"http://www.tdwg.org/schemas/abcd/2.05\""));
		assertTrue(doc, doc.contains("/schemas/ABCD_2.05.xsd\"><DataSet><ContentContacts>"));
		assertTrue(doc, doc.contains("<UnitID>B-2002</UnitID>") && !doc.contains("H-1001"));
		assertTrue(doc, doc.endsWith("</DataSet>\n</DataSets>\n"));

		// An unknown unit gives the editor a message instead of a record.
		browser.login(BIOCASE, "biocase", "MUS", "Birds", "X-1", "abcd2.05", email, "secret");
		assertTrue(browser.editorDoc().contains("you can not edit the record now"));

		// A provider URL with no service behind it makes login fail with 500.
		assertEquals(500, browser.login("http://127.0.0.1:8091/none", "biocase", "MUS", "Birds", "B-2002", "abcd2.05",
				email, "secret").status);
	}

	@Test
	public void checkValidatesTheEditAgainstItsSchema() throws Exception {
		loginHerbarium();
		String doc = browser.editorDoc();
		browser.edit("Check", doc, "");
		assertTrue(browser.location.endsWith("/editor.jsp?Msg=The+edited+XML+file+is+valid%21"));
		assertTrue(browser.get(browser.location).body.contains("The edited XML file is valid!"));

		// Removing the UnitID breaks the schema, so the redirect carries a cvc-complex-type.2.4.a
		// error. Removing the closing Units tag breaks well-formedness instead.
		String broken = doc.replace("<UnitID>H-1001</UnitID>", "");
		browser.edit("Check", broken, "");
		assertTrue(browser.location, browser.location.contains("cvc-complex-type.2.4.a"));
		browser.edit("Check", doc.replace("</Units>", ""), "");
		assertTrue(browser.location, browser.location.contains("must+be+terminated+by+the+matching+end-tag"));

		// An Apply that fails validation must store no annotation, so the largest annotation id
		// stays the same.
		String before = query("SELECT max(annotation_id) FROM annotation").get(0);
		browser.edit("Apply", broken, "");
		assertTrue(browser.location, browser.location.contains("/editor.jsp?Msg=") && browser.location.contains("UnitID"));
		assertEquals(before, query("SELECT max(annotation_id) FROM annotation").get(0));
	}

	@Test
	public void applyStoresBothRecordsAndMailsTheContacts() throws Exception {
		// Removes the unit's directories in trunk and branches, so this Apply writes H-1001.xml
		// fresh and numbers the edited copy _1.
		run("svnmucc", "-m", "test", "rm", SVN + "trunk/" + URL_DIR);
		run("svnmucc", "-m", "test", "rm", SVN + "branches/" + URL_DIR);
		loginHerbarium();
		String original = browser.editorDoc();
		assertTrue(original, original.contains("<LocalityText>Zürich</LocalityText>"));
		String edited = original.replace("Bellis perennis L.", "Bellis annua L.").replace("Zürich", "Küsnacht");
		// A second user works on another record in its own session. The assertions below show that
		// this Apply still stores and mails this session's record and user.
		new Browser().login(BIOCASE, "biocase", "MUS", "Birds", "B-2002", "abcd2.05", newUser("pw"), "pw");
		Set<String> mailbox = mailbox();
		// Notes with non-ASCII letters and a dollar sign must be stored and mailed exactly as
		// typed.
		browser.edit("Apply", edited, "not perennis: Größe $1");
		assertTrue(browser.location.endsWith("/success.jsp"));

		assertEquals(original, svnFile("trunk/" + URL_DIR + "H-1001.xml"));
		assertEquals(edited, svnFile("branches/" + URL_DIR + "H-1001_1.xml"));
		// The branch file has to be an svn copy of the trunk file, as the copyfrom-path in the log
		// shows.
		assertTrue(run("svn", "log", "-v", "--xml", "-l", "1", SVN + "branches/" + URL_DIR + "H-1001_1.xml")
				.contains("copyfrom-path=\"/trunk/" + DIR + "H-1001.xml\""));
		// orig_revision < this_revision comes back from PostgreSQL as the text "t".
		List<String> row = query("SELECT u.email, notes, orig_revision < this_revision, service_url, uddi_key,"
				+ " inst_id, coll_id, unit_id, filename, format FROM annotation JOIN user_registry u"
				+ " ON user_fk = user_id ORDER BY annotation_id DESC LIMIT 1");
		assertEquals(Arrays.asList(email, "not perennis: Größe $1", "t", BIOCASE, UDDI, "HERB", "Blätter",
				"H-1001", SVN + "branches/" + DIR + "H-1001_1.xml", "http://www.tdwg.org/schemas/abcd/2.06"), row);

		String all = assertMailed(mailbox, email, "curator@herbarium.example.org", "tech@herbarium.example.org");
		assertTrue(all.contains("Comment : not perennis: Größe $1")
				&& all.contains(SVN + "branches/" + DIR + "H-1001_1.xml"));

		// Empties the trunk file. The next Apply writes the original back to trunk and numbers the
		// new edited copy _2.
		run("svnmucc", "-m", "the provider's record changed", "put", "/dev/null",
				SVN + "trunk/" + URL_DIR + "H-1001.xml");
		assertEquals("", svnFile("trunk/" + URL_DIR + "H-1001.xml"));
		loginHerbarium();
		browser.edit("Apply", edited, "");
		assertEquals(original, svnFile("trunk/" + URL_DIR + "H-1001.xml"));
		assertEquals(edited, svnFile("branches/" + URL_DIR + "H-1001_2.xml"));
	}

	@Test
	public void cancelAndLogoutEndTheLogin() throws Exception {
		// Both buttons must end the login in the same way, so the same sequence runs once for
		// each.
		for (String button : new String[] {"Cancel", "Logout"}) {
			loginHerbarium();
			browser.edit("Change your password", "", "");
			assertTrue(browser.location.endsWith("/changepass.jsp"));
			browser.edit(button, "", "");
			assertTrue(browser.location.endsWith("/login.jsp"));
			browser.edit("Check", "", "");
			assertTrue(browser.location.endsWith("login.jsp?errorMsg=Please+log+in+first"));
		}
	}
}
