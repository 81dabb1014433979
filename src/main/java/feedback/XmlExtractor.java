package feedback;

import java.io.CharArrayWriter;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that rebuilds the elements inside the protocol "content" element as a string and
 * collects "diagnostic" entries.
 */
public class XmlExtractor extends DefaultHandler {

	//to specify whether we are in the content tags
	private boolean incontents = false;

	//collects the character data of the current element,
	// re-initialised when needed
	private CharArrayWriter textBuffer;

	/** String for specification of namespace*/
	private String ns = "";

	private String docStr = "";

	//diagnostics consists of all the error codes sent by the provider
	// in diagnostics: severity, code and message is separated by semicolon
	// each item is followed by |
	private String diagnostics = "";

	
	public XmlExtractor(Logger logger, Config conf, String protocol) {
		super();

		if (protocol.equalsIgnoreCase("biocase")){
			ns = conf.getBioProtocolNsURI();
		} 
		else if (protocol.equalsIgnoreCase("digir")){
			ns = conf.getDiProtocolNsURI();
		} 

		textBuffer = new CharArrayWriter();
		logger.log(Level.DEBUG, getClass().getName());

	}

	/** used to specify what happens in the beginning of each element
	 * @param namespaceURI
	 * @param localname
	 * @param qname
	 * @param attributes
	 */
	public void startElement(String namespaceURI, String localname,
			String qname, Attributes attributes) throws SAXException {
		//clear the text buffer, if text comes up in between 
		//it will be appended there
		textBuffer.reset();

		// protocol namespace:
		if (namespaceURI.equals(ns)) {
			// only if we have got a diagnostics message
			// get the different attributes
			if (localname.equals("diagnostic")) {
				// Takes the first two attributes by position, so attribute order in the response
				// decides which is labelled code and severity.
				if (attributes.getValue(0) != null)
					diagnostics += "code=" + attributes.getValue(0) + ";";
				if (attributes.getValue(1) != null)
					diagnostics += "severity=" + attributes.getValue(1) + ";";
			}
			//content element:
			if (localname.equals("content"))
				incontents = true;

		}

		// The content element itself is never written, only its descendants.
		if (incontents && !localname.equals("content")) {
			// building the docStr
			String attr = "";

			if (localname.equalsIgnoreCase("record")){
				// Every "record" element gets these namespace declarations added, in front of its
				// own attributes.
				attr = "  " +
				" xmlns=\"http://digir.net/schema/protocol/2003/1.0\"" +
				" xmlns:darwin=\"http://digir.net/schema/conceptual/darwin/2003/1.0\"" +
				" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"" +
				" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"" +
				" xmlns:obis=\"http://www.iobis.org/obis\"" +
				" xmlns:manis=\"http://digir.net/schema/protocol/2003/1.0\"";
			}
			for (int i = 0; i < attributes.getLength(); i++) {
				attr = attr + " " + replaceInvalidChar(attributes.getQName(i)) +
							  "=" + "\"" + replaceInvalidChar(attributes.getValue(i)) + "\"";
			}
			// elements in the darwin namespace keep their qualified name,
			// all other elements are written with their local name
			if (namespaceURI.equalsIgnoreCase("http://digir.net/schema/conceptual/darwin/2003/1.0")){
				// Darwin-namespace elements keep their prefix so the output stays bound to the
				// declarations added on record.
				docStr += "<" + qname + attr +  ">";
				if (localname.equalsIgnoreCase("record")) docStr += "\n";
			}
			else {
				docStr += "<" + localname + attr +  ">";
			}

		} //start of element building	
	}

	public void endElement(String namespaceURI, String localname, String qname)
			throws SAXException {

		if (namespaceURI.equals(ns)) {
			//only if we have got a diagnostics message
			if (localname.equals("diagnostic")) {
				// Each diagnostic adds "code=..;severity=..;message=..|", e.g.
				// "code=5;severity=error;message=x|".
				diagnostics += "message=" + textBuffer.toString();
				diagnostics += "|";
			}
			// At the end of the element contents, all further elements are no
			// contents
			if (localname.equals("content")) {
				incontents = false;

			}
		}
		
		// building the docStr
		if (incontents && !localname.equals("content")) {
			
			// elements in the darwin namespace keep their qualified name,
			// all other elements are written with their local name
			if (namespaceURI.equalsIgnoreCase("http://digir.net/schema/conceptual/darwin/2003/1.0")) {
				// Text is taken from the buffer at the end tag; startElement resets it, so mixed
				// content before a child element is lost.
				docStr += replaceInvalidChar(textBuffer.toString())+ "</"        + qname + ">\n";
			}
			else {
				docStr += replaceInvalidChar(textBuffer.toString())+ "</"        + localname + ">\n";				
			}
			textBuffer.reset();
		}

	}

	/** used for specification of the action with character data
	 *  here: append the characters to the text buffer 
	 * @param buffer
	 * @param start
	 * @param length
	 */
	public void characters(char[] buffer, int start, int length) {
		// SAX may split text into several calls; appending keeps it whole until the end tag.
		textBuffer.write(buffer, start, length);
	}


	// output error messages
	protected void report(SAXException exception) {

		System.out.println(exception.getMessage());
	}

	
	//getter-methods:
	
	/** getter-method for the docString to construct Abcd doc	 
	 * @return the Abcd description of one record
	 */
	protected String getDocStr() {
		return docStr;
	}

	protected String getDiagnostics() {
		// Compares references, not contents; it is only false while diagnostics is still the
		// initial literal.
		if (diagnostics != ""){
			int lastIndex = diagnostics.lastIndexOf("|");
			// Drops the trailing "|" after the last diagnostic.
			return diagnostics.substring(0,lastIndex);
		}
		return "";
	}

	private String replaceInvalidChar(String givenString){
		
		// "&" must be replaced first, otherwise the "&" of the later entities would be escaped
		// again.
		givenString = givenString.replaceAll("&", "&amp;");
		givenString = givenString.replaceAll(">", "&gt;");
		givenString = givenString.replaceAll("<", "&lt;");
		givenString = givenString.replaceAll("'", "&apos;");
		givenString = givenString.replaceAll("\"", "&quot;");


		return givenString;
	}
}
