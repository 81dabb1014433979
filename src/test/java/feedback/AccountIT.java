/*
 * Integration tests of registration, confirmation, password reminder and password change, run
 * against the live application through a Browser. Each test follows the redirect Location, and
 * where mail or storage matters it compares the mail directory before and after the action and
 * reads rows from the feedback database. Addresses built from System.nanoTime are new on every
 * run, so earlier runs cannot trigger the already-registered checks. The annotate link has to come
 * first: it places a record in the session, and confirm or login then open the editor on that
 * unit.
 */
package feedback;

import static feedback.Browser.*;
import static org.junit.Assert.*;

import java.util.List;
import java.util.Set;

import org.junit.Test;

/** Register, confirm, remind and change the password, through the running application. */
public class AccountIT {

	private final Browser browser = new Browser();

	/**
	 * Puts unit B-2002 into the session, so a later confirm or login lands in the editor on that
	 * record.
	 */
	private void toLogin() throws Exception {
		browser.get("process?action=toLogin&url=" + BIOCASE + "&protocol=biocase&datasetId=Birds"
				+ "&sourceId=MUS&unitId=B-2002&standard=abcd2.06");
	}

	private Browser register(String name, String password, String email) throws Exception {
		return browser.post("action", "registry", "name", name, "password", password, "email", email,
				"dobtn", "Register");
	}

	@Test
	public void registryMailsTheConfirmationLink() throws Exception {
		toLogin();
		String email = "new" + System.nanoTime() + "@example.org";
		// An empty password must be refused with the fill-all message and must send no mail.
		register("Nina New", "", email);
		assertTrue(browser.location.endsWith("registry.jsp?registryMsg=Please+Fill+All+the+Information"));
		assertTrue(browser.get(browser.location).body.contains("Please Fill All the Information"));

		// Snapshot taken before the valid registration, so newMail returns only the confirmation
		// message.
		Set<String> mailbox = mailbox();
		register("Nina New", "pw", email);
		assertTrue(browser.location.endsWith("/regInfo.jsp"));
		List<String> mail = newMail(mailbox);
		assertEquals(1, mail.size());
		assertTrue(mail.get(0).contains("To: " + email));
		assertTrue(mail.get(0).contains("<a href=" + APP + "confirm.jsp>"));
		assertTrue(browser.get(APP + "confirm.jsp").body.contains("value=\"confirm\""));

		// newUser has already stored this address in user_registry, so a second registration with
		// it is refused.
		register("Nina New", "pw", newUser("pw"));
		assertTrue(browser.location.contains("registry.jsp?registryMsg=You+have+already+registered+with+this+email"));
	}

	@Test
	public void confirmStoresTheUserAndOpensTheEditor() throws Exception {
		toLogin();
		// The test expects confirm to answer 500 for a name of 300 characters.
		register(new String(new char[300]).replace('\0', 'n'), "pw", "long" + System.nanoTime() + "@example.org");
		assertEquals(500, browser.post("action", "confirm", "dobtn", "Confirm").status);

		String email = "new" + System.nanoTime() + "@example.org";
		register("Nina New", "pw", email);
		// The test expects the confirmed user to be stored with the id that newuserid() returns at
		// this point.
		String nextId = query("SELECT newuserid()").get(0);
		String session = browser.cookies.get("JSESSIONID");
		browser.post("action", "confirm", "dobtn", "Confirm");
		assertTrue(browser.location.endsWith("/editor.jsp"));
		// A successful confirm must issue a new session id.
		assertNotEquals(session, browser.cookies.get("JSESSIONID"));
		assertEquals(nextId, query("SELECT user_id FROM user_registry WHERE email = ? AND name = 'Nina New'"
				+ " AND password = 'pw'", email).get(0));
		String doc = browser.editorDoc();
		assertTrue(doc, doc.startsWith("<?xml") && doc.contains("<UnitID>B-2002</UnitID>"));
		browser.edit("Check", doc, "");
		assertTrue(browser.location.endsWith("/editor.jsp?Msg=The+edited+XML+file+is+valid%21"));
	}

	@Test
	public void remindpassMailsThePasswordOfAKnownEmail() throws Exception {
		// An address nobody registered must be answered on the reminder page and must not be
		// mailed.
		browser.post("action", "remindpass", "email", "nobody" + System.nanoTime() + "@example.org", "dobtn", "Confirm");
		assertTrue(browser.location.endsWith("remindpass.jsp?Msg=You+have+not+registered+with+this+email%21"));
		assertTrue(browser.get(browser.location).body.contains("You have not registered with this email!"));

		String email = newUser("forgotten");
		Set<String> mailbox = mailbox();
		browser.post("action", "remindpass", "email", email, "dobtn", "Confirm");
		assertTrue(browser.location.endsWith("/login.jsp"));
		List<String> mail = newMail(mailbox);
		assertEquals(1, mail.size());
		assertTrue(mail.get(0).contains("To: " + email) && mail.get(0).contains("Your password is: forgotten"));
	}

	@Test
	public void changepassUpdatesTheUserWhenBothPasswordsAgree() throws Exception {
		String email = newUser("old");
		browser.login(BIOCASE, "biocase", "MUS", "Birds", "B-2002", "abcd2.06", email, "old");
		// Two new passwords that differ must leave the stored password unchanged.
		browser.post("action", "changepass", "newpassword", "new", "renewpassword", "neu", "dobtn", "Apply");
		assertTrue(browser.location.endsWith("/changepass.jsp?Msg=Please+verify+your+password"));
		assertTrue(browser.get(browser.location).body.contains("Please verify your password"));
		assertEquals("old", query("SELECT password FROM user_registry WHERE email = ?", email).get(0));

		// A matching pair updates the row and returns to the editor on the record that is still in
		// the session.
		browser.post("action", "changepass", "newpassword", "new", "renewpassword", "new", "dobtn", "Apply");
		assertTrue(browser.location.endsWith("/editor.jsp"));
		assertEquals("new", query("SELECT password FROM user_registry WHERE email = ?", email).get(0));
		assertTrue(browser.editorDoc().contains("<UnitID>B-2002</UnitID>"));
	}
}
