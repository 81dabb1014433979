/*
 * An HTTP client and the helpers the integration tests use. get, post, login and edit all go
 * through send, which overwrites status, location and body with the latest response and merges any
 * new cookies. A test therefore reads those fields right after the call it is checking. Static
 * helpers query the feedback database over JDBC, compare snapshots of the mail directory, run svn
 * commands and fetch repository files.
 */
package feedback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

/**
 * What the integration tests use of the running application and its services: a browser that
 * keeps its session cookie and shows redirects instead of following them, the mail box, the
 * feedback database, the repository and the provider stand-in.
 */
public class Browser {

	/**
	 * The system property app.url overrides the application address.
	 */
	static final String APP = System.getProperty("app.url", "http://127.0.0.1:8080/feedback/");
	static final String SVN = "http://127.0.0.1:8090/svn/feedback/";
	static final String BIOCASE = "http://127.0.0.1:8091/biocase/pywrapper.cgi?dsa=feedback";
	static final String DIGIR = "http://127.0.0.1:8091/digir/DiGIR.php";
	static final String UDDI = "uddi-biocase-stand-in";
	/**
	 * Each delivered message is a file in this directory; mailbox and newMail compare the file
	 * names.
	 */
	static final File MAIL = new File("/var/lib/feedback/mail/new");

	/**
	 * Cookies by name, in arrival order. A Set-Cookie with a known name replaces the value, which
	 * is how a new JSESSIONID shows up.
	 */
	final Map<String, String> cookies = new LinkedHashMap<String, String>();
	int status;
	/**
	 * Empty rather than null when the response has no Location header.
	 */
	String location = "";
	String body;

	Browser get(String url) throws Exception {
		// Relative paths are resolved against APP.
		return send(url.startsWith("http") ? url : APP + url, null);
	}

	/** posts the form fields name, value, name, value… to the controller */
	Browser post(String... fields) throws Exception {
		StringBuilder form = new StringBuilder();
		// Fields come as name and value pairs, and only the values are URL-encoded. For example,
		// ("action","edit","dobtn","Check") becomes action=edit&dobtn=Check. An odd count fails on
		// fields[i + 1].
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=')
					.append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		return send(APP + "process", form.toString());
	}

	private Browser send(String url, String form) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so tests can check the Location header and status
		// themselves.
		con.setInstanceFollowRedirects(false);
		StringBuilder cookie = new StringBuilder();
		for (Map.Entry<String, String> c : cookies.entrySet()) {
			cookie.append(c.getKey()).append('=').append(c.getValue()).append("; ");
		}
		// Sends every stored cookie in one header, such as "a=1; b=2; ".
		con.setRequestProperty("Cookie", cookie.toString());
		if (form != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		// getResponseCode sends the request, so it has to come before the headers are read.
		status = con.getResponseCode();
		location = con.getHeaderField("Location") == null ? "" : con.getHeaderField("Location");
		List<String> set = con.getHeaderFields().get("Set-Cookie");
		for (String c : set == null ? new ArrayList<String>() : set) {
			// Keeps only the name=value part before the first semicolon and splits it at the first
			// '=', which drops attributes such as Path.
			String pair = c.split(";")[0];
			cookies.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
		}
		// For a status of 400 or above, getInputStream throws, so the error stream is read
		// instead. A null stream gives an empty body.
		InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
		body = in == null ? "" : read(in);
		return this;
	}

	/** toLogin with the record's coordinates, then Login */
	Browser login(String url, String protocol, String sourceId, String datasetId, String unitId,
			String standard, String email, String password) throws Exception {
		get("process?action=toLogin&url=" + URLEncoder.encode(url, "UTF-8") + "&protocol=" + protocol
				+ "&datasetId=" + URLEncoder.encode(datasetId, "UTF-8") + "&sourceId=" + sourceId
				+ "&unitId=" + unitId + "&standard=" + URLEncoder.encode(standard, "UTF-8"));
		// The url, datasetId and standard are encoded, while sourceId and unitId go in unchanged.
		// The post authenticates in the session that the annotate link has just filled.
		return post("action", "authenticate", "email", email, "password", password, "dobtn", "Login");
	}

	/** the record as the editor's text area shows it */
	String editorDoc() throws Exception {
		// DOTALL lets the text area span several lines. The reluctant group stops at the first
		// closing tag.
		Matcher m = Pattern.compile("<textarea name=\"xmlDoc\"[^>]*>(.*?)</textarea>", Pattern.DOTALL)
				.matcher(get("editor.jsp").body);
		// If the page has no text area, m.group throws IllegalStateException.
		m.find();
		// &amp; is replaced last, so "&amp;lt;" turns into "&lt;" and not into "<".
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	Browser edit(String button, String doc, String notes) throws Exception {
		return post("action", "edit", "dobtn", button, "xmlDoc", doc, "notes", notes);
	}

	static String read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop stops when read returns -1.
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toString("UTF-8");
	}

	/** the standard output of a command */
	static String run(String... command) throws Exception {
		// Standard error is merged into the output, and the output is read to its end before
		// waitFor.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = read(p.getInputStream());
		p.waitFor();
		return out;
	}

	/** a new user of the feedback database, returns its email */
	static String newUser(String password) throws Exception {
		String email = "editor" + System.nanoTime() + "@example.org";
		// The VALUES order gives id, name, password, then email. RETURNING gives executeQuery a
		// row to return.
		query("INSERT INTO user_registry VALUES (newuserid(), 'Eve Editor', ?, ?) RETURNING user_id",
				password, email);
		return email;
	}

	/** the first row of a query of the feedback database */
	static List<String> query(String sql, Object... values) throws Exception {
		// Each call opens its own connection, which the finally block closes.
		Connection con = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/feedback",
				"feedback", "feedback");
		try {
			PreparedStatement st = con.prepareStatement(sql);
			for (int i = 0; i < values.length; i++) {
				st.setObject(i + 1, values[i]);
			}
			ResultSet rs = st.executeQuery();
			List<String> row = new ArrayList<String>();
			// Only the first column advances the cursor, because i > 1 short-circuits rs.next().
			// For two columns: i=1 moves to row one and adds column 1, then i=2 adds column 2. An
			// empty result gives an empty list.
			for (int i = 1; i <= rs.getMetaData().getColumnCount() && (i > 1 || rs.next()); i++) {
				row.add(rs.getString(i));
			}
			return row;
		} finally {
			con.close();
		}
	}

	static Set<String> mailbox() {
		// list returns null when the directory is missing, and that counts as an empty mailbox.
		String[] names = MAIL.list();
		return new HashSet<String>(Arrays.asList(names == null ? new String[0] : names));
	}

	/** the messages that arrived since the mailbox looked like before: their recipients and their text */
	static List<String> newMail(Set<String> before) throws Exception {
		List<String> mail = new ArrayList<String>();
		for (String name : mailbox()) {
			if (!before.contains(name)) {
				InputStream in = new ByteArrayInputStream(Files.readAllBytes(new File(MAIL, name).toPath()));
				MimeMessage m = new MimeMessage(null, in);
				// A message without a Cc header yields the text "Cc: null". Several values of one
				// header are joined with ", ".
				mail.add("To: " + m.getHeader("To", ", ") + "\nCc: " + m.getHeader("Cc", ", ") + "\n" + m.getContent());
			}
		}
		return mail;
	}

	/** asserts one new message to each recipient, each with the editor in copy; returns them all */
	static String assertMailed(Set<String> before, String editor, String... recipients) throws Exception {
		List<String> mail = newMail(before);
		// Exactly one message per recipient; any extra message fails the test.
		org.junit.Assert.assertEquals(recipients.length, mail.size());
		for (String recipient : recipients) {
			boolean found = false;
			for (String message : mail) {
				// found is true once any message is addressed to the recipient and has the editor
				// in copy.
				found |= message.contains("To: " + recipient) && message.contains("Cc: " + editor);
			}
			org.junit.Assert.assertTrue(recipient + " in " + mail, found);
		}
		return mail.toString();
	}

	/** the repository's file, or null */
	static String svnFile(String path) throws Exception {
		Browser b = new Browser().get(SVN + path);
		// Any status other than 200, such as a missing path, gives null.
		return b.status == 200 ? b.body : null;
	}
}
