package feedback;

import HTTPClient.CookieModule;
import HTTPClient.HTTPConnection;
import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;
import HTTPClient.ParseException;
import HTTPClient.ProtocolNotSuppException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * Posts an empty "query" to a provider and returns the response body, or "" on any failure or a
 * status of 300 or more.
 */
public class MetadataQuery {

	private URL url;

	private Logger logger;

	private String urlString;

	private String cgiScriptPath;

	private int timeout;

	public MetadataQuery(Logger _logger, String _urlString, int _timeout) {
		logger = _logger;
		urlString = _urlString;
		timeout = _timeout;

		// Clears the cookie policy handler globally for every HTTPConnection in the process, not
		// just this instance.
		CookieModule.setCookiePolicyHandler(null);

		try {
			url = new URL(urlString);
			cgiScriptPath = url.getPath();
			if (url.getQuery() != null) {
				cgiScriptPath += ("?" + url.getQuery());
			}
			int index = (url.toString()).lastIndexOf(cgiScriptPath);
			urlString = (url.toString()).substring(0, index);

		} catch (MalformedURLException e) {
			// error reporting should be done via a new error-class!
			// for the moment just debug-output
			System.out.println("URL seems to be malformed (" + urlString + ").");
			e.printStackTrace();
		}
	}

	public String getMetadata() {

		String resultString = "";

		try {
			logger.info("query provider for metadata");
			// If the constructor hit a malformed URL, urlString is still the raw input and
			// cgiScriptPath is null here.
			HTTPConnection con = new HTTPConnection(new URL(urlString));
			con.setTimeout(timeout);

			NVPair[] queryData = new NVPair[1];

			queryData[0] = new NVPair("query", "");

			HTTPResponse rsp = con.Post(cgiScriptPath, queryData);

			// Redirects count as failures too; the result stays "".
			if (rsp.getStatusCode() >= 300) {
				logger.error(" HTTP connection Error 300");
			} else {
				resultString = rsp.getText();
			}

		} catch (ProtocolNotSuppException e) {
			// error reporting should be done via a new error-class!
			// for the moment just debug-output
			e.printStackTrace();
		} catch (MalformedURLException e) {
			// error reporting should be done via a new error-class!
			// for the moment just debug-output
			e.printStackTrace();
		} catch (IOException e) {
			// error reporting should be done via a new error-class!
			// for the moment just debug-output
			e.printStackTrace();
		} catch (ModuleException e) {
			// error reporting should be done via a new error-class!
			// for the moment just debug-output
			e.printStackTrace();
		} catch (ParseException e) {
			// error reporting should be done via a new error-class!
			// for the moment just debug-output
			e.printStackTrace();
		}
		return resultString;
	}
}
