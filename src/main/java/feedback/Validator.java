/*
 * Parses a record string with a validating Xerces SAX parser, with schema validation on and
 * external entities off, and gathers every problem reported during the parse into one message.
 * MyErrorHandler is given this instance, which is how reported errors reach the message.
 * Afterwards getMessage returns either the gathered text or the sentence for a valid record.
 * Messages accumulate and are never reset, so one Validator serves one document.
 */
package feedback;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Validates an edited record against the schema named by its
 * xsi:schemaLocation; errors come back through MyErrorHandler.
 */
public class Validator {

	private Logger logger;

	/**
	 * An empty string means nothing has been reported yet; getMessage and the catch block in
	 * validate both test its length.
	 */
	private String message = "";

	public Validator(Logger logger) {
		this.logger = logger;
	}

	public void validate(String docStr) {
		try {
			XMLReader xrp = new SAXParser();
			xrp.setFeature("http://xml.org/sax/features/validation", true);
			xrp.setFeature("http://apache.org/xml/features/validation/schema", true);
			xrp.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xrp.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xrp.setErrorHandler(new MyErrorHandler(this));
			xrp.parse(new InputSource(new StringReader(docStr)));
		} catch (Exception e) {
			// a fatal error has already been reported through the error handler
			if (message.length() == 0) {
				setfatalErrorMessage(e.getMessage());
			}
		}
		logger.info("Validation: " + getMessage());
	}

	public String getMessage() {
		if (message.length() == 0) {
			return "The edited XML file is valid!";
		}
		return message;
	}

	public void setValidationMessage(String message) {
		// Joins messages with newlines and puts none before the first, so "a" followed by "b"
		// gives "a\nb".
		this.message += (this.message.length() > 0 ? "\n" : "") + message;
	}

	public void setfatalErrorMessage(String message) {
		setValidationMessage(message);
	}
}
