/*
 * Reads an XML configuration once, when the object is built, and serves its values through string
 * getters. The constructor parses the resource into a JDOM tree and keeps only its root element.
 * Each getter then walks one fixed path of child elements from that root. Every getter catches any
 * exception, logs it and returns an empty string, so a missing file, a failed parse or a missing
 * element all reach callers as "" rather than as an error. The query-string getters also call
 * getDateAndTime to put the current timestamp into the stored template.
 */
package feedback;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class Config {

	/**
	 * Root of the parsed document; it stays null if the constructor fails, and then every getter
	 * hits a NullPointerException, logs it and returns "".
	 */
	private Element appRoot;

	private Logger logger;

	// This is the constructor: it builds the configuration file object.
	public Config(Logger logger) {

		this.logger = logger;

		// A relative name given to Class.getResource is resolved against this class's package, so
		// the file is looked up as feedback/conf/config.xml on the classpath.
		String confFile = "conf/config.xml";
		
		try {
			URL url = Config.class.getResource(confFile);
			SAXBuilder builder = new SAXBuilder();
			// These two standard SAX features stop the parser from resolving external general and
			// parameter entities declared in the file.
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			Document AppConfigDoc = builder.build(url);

			// if the file does not exist an exception will be thrown
			this.appRoot = AppConfigDoc.getRootElement();

			logger.info("Config OK");

		} catch (Exception e) {
			// Only the message is logged and construction still completes, so a bad or absent file
			// shows up later as empty values from the getters.
			logger.error(e.getMessage());
		}
	}

	public String getSVNhost() {

		String host = "";

		try {
			// getChild returns null for an absent element, so a missing tag raises a
			// NullPointerException here that the catch turns into ""; the same pattern holds for
			// every getter below. The value is trimmed of surrounding whitespace.
			host = appRoot.getChild("SVNhosturl").getTextTrim();

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return host;
	}

	public String getSVNUsername() {

		String svnusername = "";

		try {
			svnusername = appRoot.getChild("SVNUsername").getTextTrim();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return svnusername;
	}

	public String getSVNPassword() {

		String svnpassword = "";

		try {
			svnpassword = appRoot.getChild("SVNPassword").getTextTrim();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return svnpassword;
	}

	public String getSVNfeedbackurl() {

		String SVNfeedbackurl = "";

		try {
			SVNfeedbackurl = appRoot.getChild("SVNfeedbackurl").getTextTrim();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return SVNfeedbackurl;
	}

	public String getSVNfeedbacktrunk() {

		String SVNfeedbacktrunk = "";

		try {
			SVNfeedbacktrunk = appRoot.getChild("SVNfeedbacktrunk").getTextTrim();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return SVNfeedbacktrunk;
	}

	public String getSVNfeedbackbranches() {

		String SVNfeedbackbranches = "";

		try {
			SVNfeedbackbranches = appRoot.getChild("SVNfeedbackbranches").getTextTrim();
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return SVNfeedbackbranches;
	}

	public String getHost() {

		String host = "";

		try {
			// Both the email element and its host child must exist; if either is absent the result
			// is "".
			host = appRoot.getChild("email").getChild("host").getTextTrim();

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return host;
	}

	public String getRawDataDir() {

		String dir = "";

		try {
			dir = appRoot.getChild("rawDataDir").getTextTrim();

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return dir;
	}

	public String getSource() {

		String source = "";

		try {
			source = appRoot.getChild("source").getTextTrim();

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return source;
	}

	public String getSender() {

		String sender = "";

		try {
			sender = appRoot.getChild("email").getChild("sender").getTextTrim();

		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return sender;
	}

	public String getDarQueryString() {

		// Stays "" unless both the lookup and the substitution succeed.
		String finalQueryString = "";
		String queryString = "";


		try {
			queryString = appRoot.getChild("queryString").getChild("dwcquery").getTextTrim();
			// replaceAll treats the placeholder as a regular expression, which here just matches
			// it literally, and replaces every occurrence. The timestamp holds only digits, '-',
			// ':', 'T' and a sign, none of which are special in a replacement string.
			finalQueryString = queryString.replaceAll("__sendTime__", getDateAndTime());

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return finalQueryString;
	}

	public String get12QueryString() {

		String finalQueryString = "";
		String queryString = "";

		try {
			// Same substitution as the query getter above, with the template taken from a
			// differently named child of queryString; each call stamps its own current time.
			queryString = appRoot.getChild("queryString").getChild("abcd1.2query").getTextTrim();
			finalQueryString = queryString.replaceAll("__sendTime__", getDateAndTime());

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return finalQueryString;
	}

	public String get20QueryString() {
		String finalQueryString = "";
		String queryString = "";
		try {
			queryString = appRoot.getChild("queryString").getChild("abcd2.0query").getTextTrim();
			finalQueryString = queryString.replaceAll("__sendTime__", getDateAndTime());

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return finalQueryString;
	}

	public String get205QueryString() {
		String finalQueryString = "";
		String queryString = "";
		try {
			queryString = appRoot.getChild("queryString").getChild("abcd2.05query").getTextTrim();
			finalQueryString = queryString.replaceAll("__sendTime__", getDateAndTime());

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return finalQueryString;
	}

	public String get206QueryString() {
		String finalQueryString = "";
		String queryString = "";
		try {
			queryString = appRoot.getChild("queryString").getChild("abcd2.06query").getTextTrim();
			finalQueryString = queryString.replaceAll("__sendTime__", getDateAndTime());

		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return finalQueryString;
	}

	// Current time with the default time zone's whole-hour offset, e.g. 2010-01-01T12:00:00+01:00
	public String getDateAndTime() {

		String result;
		int secs;
		int minutes;
		int hours;
		Date now = new Date();
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe, so no
		// formatter is shared between callers. It formats the time in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		result = sdf.format(now);

		// Offset in milliseconds for this particular instant, so daylight saving time is included.
		int time = TimeZone.getDefault().getOffset(now.getTime());
		secs = time / 1000;
		minutes = secs / 60;
		// Integer division truncates toward zero, so minutes are dropped. For example, 19800000 ms
		// (+5:30) gives hours 5 and "+05:00". An offset of -1800000 ms (-0:30) gives hours 0,
		// which the sign test prints as "+00:00".
		hours = minutes / 60;
		if (hours >= 0) {
			result += "+";
		} else {
			result += "-";
		}
		// Pads single-digit hours with a zero: -18000000 ms gives hours -5 and the suffix
		// "-05:00". Ten or more hours print as they are, e.g. "+10:00".
		if (hours >= -9 && hours <= 9) {
			result += "0";
		}
		result += Math.abs(hours) + ":00";
		return result;
	}

	public String getBioProtocolNsURI() {

		String result = "";

		try {
			// Unlike the SVN, email and query getters, this group uses getText, so whitespace
			// around the element's text is returned unchanged. On failure it also prints a line to
			// standard output.
			result = appRoot.getChild("protocolNs").getChild("biocase").getChild("uri").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getDiProtocolNsURI() {

		String result = "";

		try {
			result = appRoot.getChild("protocolNs").getChild("digir").getChild("uri").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getABCD12Root() {

		String result = "";

		try {
			result = appRoot.getChild("root").getChild("abcd1.2").getText();

		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getABCD205Root() {

		String result = "";

		try {
			result = appRoot.getChild("root").getChild("abcd2.05").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getABCD206Root() {

		String result = "";

		try {
			result = appRoot.getChild("root").getChild("abcd2.06").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getABCD20Root() {

		String result = "";

		try {
			result = appRoot.getChild("root").getChild("abcd2.0").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}
	
	public String get12EmailPath() {

		String result = "";

		try {
			result = appRoot.getChild("providerEmailPath").getChild("abcd1.2").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String get20EmailPath() {

		String result = "";

		try {
			result = appRoot.getChild("providerEmailPath").getChild("abcd2.0").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getDarwinEmailPath() {

		String result = "";

		try {
			result = appRoot.getChild("providerEmailPath").getChild("darwin").getText();

		} catch (Exception e) {
			logger.error(e.getMessage());
			System.out.println("Exception when trying to read configuration file");
		}

		return result;
	}

	public String get12NS() {
		String result = "";

		try {
			result = appRoot.getChild("abcdNS").getChild("abcd1.2").getText();
		} catch (Exception e) {
			// Only a fixed message is logged here, not the exception's own message.
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String get20NS() {
		String result = "";

		try {
			result = appRoot.getChild("abcdNS").getChild("abcd2.0").getText();
		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String get205NS() {
		String result = "";

		try {
			result = appRoot.getChild("abcdNS").getChild("abcd2.05").getText();
		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String get206NS() {
		String result = "";

		try {
			result = appRoot.getChild("abcdNS").getChild("abcd2.06").getText();
		} catch (Exception e) {
			logger.error(e.getMessage());
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getdigirNS() {

		String result = "";

		try {
			result = appRoot.getChild("digirNS").getChild("digir").getText();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getdigirmanisNS() {

		String result = "";

		try {
			result = appRoot.getChild("digirNS").getChild("digir_manis").getText();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getdigirobisNS() {

		String result = "";

		try {
			result = appRoot.getChild("digirNS").getChild("digir_obis").getText();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getAnnotationEmailSubject() {
		String result = "";
		try {
			// The subject, sender and body of the annotation email all sit under one
			// AnnotationEmail element and are returned untrimmed.
			result = appRoot.getChild("AnnotationEmail").getChild("subject").getText();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getAnnotationEmailfrom() {
		String result = "";
		try {
			result = appRoot.getChild("AnnotationEmail").getChild("from").getText();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

	public String getAnnotationEmailContent() {
		String result = "";
		try {
			result = appRoot.getChild("AnnotationEmail").getChild("content").getText();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception when trying to read configuration file");
		}

		return result;
	}

}
