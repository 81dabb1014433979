/*
 * Forwards the message of each recoverable SAX error and each fatal error to the Validator it was
 * built with; warnings are ignored.
 */
package feedback;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class ValidateErrorChecker implements ErrorHandler {

	private Validator v;

	public ValidateErrorChecker(Validator v){
		this.v = v;
	}

	public void warning(SAXParseException exception) {

	}

	public void error(SAXParseException e) {
		v.setValidationMessage(e.getMessage());

	}

	public void fatalError(SAXParseException e) {
		v.setfatalErrorMessage(e.getMessage());

	}

}
