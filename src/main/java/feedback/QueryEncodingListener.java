package feedback;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * Has Jetty decode each request's query string as ISO-8859-1, as .mvn/jvm.config has it decode
 * form bodies: FeedbackController re-reads datasetId and sourceId of the annotate link from
 * ISO-8859-1 to UTF-8, and Jetty 9.4 would otherwise decode query strings as UTF-8.
 */
public class QueryEncodingListener implements ServletRequestListener {

	public void requestInitialized(ServletRequestEvent event) {
		// Set before any servlet runs, so the encoding is in place when the parameters are first
		// read.
		event.getServletRequest().setAttribute("org.eclipse.jetty.server.Request.queryEncoding", "ISO-8859-1");
	}

	public void requestDestroyed(ServletRequestEvent event) {
	}
}
