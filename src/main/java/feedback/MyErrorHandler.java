/*
 * Passes the message of each SAX error and fatal error to the Validator given at construction;
 * warnings are dropped without being recorded.
 */
package feedback;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXParseException;

public class MyErrorHandler implements ErrorHandler {

	private Validator v;

	public MyErrorHandler (Validator v){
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
