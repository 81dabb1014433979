/*
 * Posts a prepared query to a data provider on its own thread, runs the XML reply through a SAX
 * parser with an XmlExtractor as handler, and hands the extracted record text to the QueryUnit
 * that started it. The constructor splits the given URL into a base address and a path-plus-query
 * part; run connects to the base and posts to that path. The result reaches the caller only
 * through callback.setDocStr, so the caller reads it later via getDocStr.
 */
package feedback;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class UnitPoster extends Thread {

	private String protocol;

	private QueryUnit callback;

	private String theQuery;

	private URL url;

	private String urlString;

	private String cgiScriptPath;

	private int timeout;

	private Config conf;

	private String rootElement;

	private Logger logger;

	public UnitPoster(Logger logger, String theQuery, String url, int timeout,
			Config conf, String protocol, String rootElement,
			QueryUnit callback) {
		this.callback = callback;
		this.theQuery = theQuery;
		this.timeout = timeout;
		this.conf = conf;
		this.protocol = protocol;
		this.rootElement = rootElement;
		this.logger = logger;

		// disable the default cookie policy which is too strict for broken
		// server
		CookieModule.setCookiePolicyHandler(null);

		// If the URL is malformed, url and urlString stay null, so run's new URL(urlString) fails
		// and the failure is logged by the IOException handler.
		try {
			this.url = new URL(url);
			cgiScriptPath = this.url.getPath();
			if (this.url.getQuery() != null) {
				cgiScriptPath += ("?" + this.url.getQuery());
			}
			int index = (this.url.toString()).lastIndexOf(cgiScriptPath);
			urlString = (this.url.toString()).substring(0, index);

		} catch (MalformedURLException e) {
			// error reporting should be done via a new error-class!
			// for the moment just debug-output
			System.out.println("URL seems to be malformed (" + url + ").");
			e.printStackTrace();
		}
	}

	public void run() {
		String docStr = "";

		try {
			HTTPConnection con = new HTTPConnection(new URL(urlString));
			// timeout is given in milliseconds
			con.setTimeout(timeout);
			// create the array of NVPairs containing the request data... 
			NVPair[] queryData = new NVPair[1];

			if (protocol.equalsIgnoreCase("biocase")) {
				queryData[0] = new NVPair("query", theQuery);
			}

			// DiGIR providers read the query from a field named "request", BioCASe ones from
			// "query".
			if (protocol.equalsIgnoreCase("digir")) {
				// ! not "query" but "request" !!
				queryData[0] = new NVPair("request", theQuery);
			}

			HTTPResponse rsp = con.Post(this.cgiScriptPath, queryData);

			if (rsp.getStatusCode() >= 300) {
				logger.error(" HTTP connection Error 300");
			} else {

				InputStream in = rsp.getInputStream();

				// An interrupted thread skips parsing, so the callback is never called and the
				// QueryUnit keeps its previous docStr.
				if (!isInterrupted())
					try {
						logger.info("HTPP response OK from provider");
						InputSource ins = new InputSource(in);
						XMLReader xrp = new SAXParser();
						// try to set feature
						xrp
								.setFeature(
										"http://apache.org/xml/features/validation/schema",
										true);
						// Prefix reporting puts xmlns attributes into the attribute lists that
						// XmlExtractor copies into its output.
						xrp.setFeature(
								"http://xml.org/sax/features/namespace-prefixes",
								true);
						// do not resolve external entities from provider responses
						xrp.setFeature(
								"http://xml.org/sax/features/external-general-entities",
								false);
						xrp.setFeature(
								"http://xml.org/sax/features/external-parameter-entities",
								false);
						XmlExtractor xe = new XmlExtractor(logger, conf, protocol);
						// get Document Handler
						xrp.setContentHandler(xe);
						// As a DefaultHandler, XmlExtractor ignores recoverable schema errors, so
						// parsing continues; fatal errors are thrown and end in the SAXException
						// handler.
						xrp.setErrorHandler(xe);
						xrp.parse(ins);

						docStr = xe.getDocStr();

						if (docStr.length()>0) {
							callback.setDocStr(docStr, rootElement);

						} else {
							// The apology text goes through setDocStr, so it also gets the XML
							// header and root element prepended.
							callback.setDocStr(
									"Sorry, due to some problem, you can not edit the record now.\r\n" +
									"Please try again later or just give your comment in the notes field.\r\n" +
									"thank you.",
									rootElement);
						}

					} catch (SAXException saxe) {
						this.logger.log(Level.ERROR,
								"*** Exeption when using Sax to read doc");
						//Origin of error: Might be because Sax was not able to validate
						//the schema with the document (i.e. wrong namespace)
					}
			}

		} catch (java.net.SocketTimeoutException e) {
			// This handler must come before the IOException one, since SocketTimeoutException is
			// its subclass.
			this.logger.info("Timeout");
			this.logger.info(e.getMessage());

		} catch (IOException ioe) {
			this.logger.log(Level.ERROR,
					"*** IO exception when posting request to");
			ioe.printStackTrace();

		} catch (ModuleException me) {
			this.logger.log(Level.ERROR,
					"**** Module exception when posting request to ");
		}

	}

}
