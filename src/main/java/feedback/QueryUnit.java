package feedback;

import java.util.regex.Matcher;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class QueryUnit {

	private Config conf;

	private String url;

	private String protocol;

	private String standard;

	private String dataSetId;

	private String sourceId;

	private String unitId;

	private String docStr = "";

	private Logger logger;

	/**
	 * The connection to the provider is made by SendQuery, not here.
	 */
	public QueryUnit(Logger logger, String url, String protocol,
			String standard, String dataSetId, String sourceId, String unitId,
			Config config) {
		this.conf = config;
		this.url = url;
		this.protocol = protocol;
		this.standard = standard;
		this.dataSetId = dataSetId;
		this.sourceId = sourceId;
		this.unitId = unitId;
		this.logger = logger;
	}

	public String getDocStr() {
		return docStr;
	}

	/**
	 * An empty docStr is ignored, so a previously stored document is kept.
	 */
	public void setDocStr(String docStr, String rootElement) {
		// issue: we need a check if the response contains an error-message which should result in the 
		//        the presentationas the "request"
		if (docStr.length() > 0) {
			// strip xml declaration in order to add it again later
			if (!(protocol.equalsIgnoreCase("digir"))) {
				// For non-DiGIR responses everything up to the first ">" is cut, assumed to be the
				// XML declaration; a body without it loses its first tag.
				int index = docStr.indexOf(">");
				docStr = docStr.substring(index + 1);
			}

			String header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
			if (protocol.equalsIgnoreCase("digir")) {
				docStr = header + rootElement + docStr;
			} else {
				// Non-DiGIR output has the header and root on one line without the newline.
				docStr = header.trim() + rootElement.trim() + docStr;
			}

			this.docStr = docStr;
		}
	}

	public String SendQuery() {
		// all parameters that will replace the placeholders within the
		// xml-template
		String realQueryString = "";
		String rootElement = "";
		String database = "MammalsDwC2";

		if (protocol.equalsIgnoreCase("biocase")) {
			if (this.standard.equalsIgnoreCase("abcd1.2")) {
				realQueryString = conf.get12QueryString();
				rootElement = conf.getABCD12Root();
			} else if (this.standard.equalsIgnoreCase("abcd2.0")) {
				realQueryString = conf.get20QueryString();
				rootElement = conf.getABCD20Root();
			} else if (this.standard.equalsIgnoreCase("abcd2.05")) {
				realQueryString = conf.get205QueryString();
				rootElement = conf.getABCD205Root();
			}else if (this.standard.equalsIgnoreCase("abcd2.06")) {
				realQueryString = conf.get206QueryString();
				rootElement = conf.getABCD206Root();
			}
		} else if (protocol.equalsIgnoreCase("digir")){
			
			/*
			 * Here we know that standard = "darwincore"
			 * If valid legal values are only "darwincore", 
			 * we don't need this if at all.
			 * Then we can rather directly request protocol.equalsIgnoreCase("digir")
			 * if this test succeeds 
			 * - if this test fails, we can either throw an exception 
			 * - or fall back to digir with "darwincore" 
			 * 
			 * However, if we think about a more general handling of digir,
			 * we could consider assigning different parts of the DarwinCore to "extractables" 
			 */			
			if (this.standard.equalsIgnoreCase("darwincore")) {
				realQueryString = this.conf.getDarQueryString();
			} else if (this.standard.equalsIgnoreCase("darwincore")) {
				realQueryString = this.conf.getDarQueryString();
			} else if (this.standard.equalsIgnoreCase("darwincore")) {
				realQueryString = this.conf.getDarQueryString();
			}

			// everything on the left of the "@"-symbol is the database name
			database = this.url.substring(0,this.url.indexOf("@"));
			
			// we have to hand in everything that is on the right of the "@"-symbol
			// i.e. the URL to the DiGIR Provider
			this.url = this.url.substring(this.url.indexOf("@")+1);
			
			// Overwrites whatever the branch above chose, so the standard check has no effect.
			realQueryString = this.conf.getDarQueryString();
			realQueryString = realQueryString.replaceFirst("__source__", conf.getSource()); 
			realQueryString = realQueryString.replaceFirst("__WrapperURL__", url);
			realQueryString = realQueryString.replaceFirst("__database__", database);
			
			rootElement = "";
		}

		// replace the placeholders within the template with the values
		
		boolean noDataSetId = false;
		boolean nosourceId = false;
		if (dataSetId.equals(""))
			noDataSetId = true;
		if (sourceId.equals(""))
			nosourceId = true;
		
		// the dataset id is always treated as absent
		noDataSetId = true;
		realQueryString = realQueryString.replaceFirst("__datasetId__",
				Matcher.quoteReplacement(dataSetId));
		realQueryString = realQueryString.replaceFirst("__sourceId__",
				Matcher.quoteReplacement(sourceId));

		realQueryString = realQueryString.replaceFirst("__unitId__", Matcher.quoteReplacement(unitId));

		// we actually send the request to the provider
		// it is an asynchronous call (thread)
		logger.info("The query is sent to data provider ");
		logger.debug("Query: \n" + realQueryString);

		UnitPoster t;

		try {
			// Returns before the answer arrives; the result is delivered later through setDocStr
			// on this object, 20000 ms timeout.
			t = new UnitPoster(logger, realQueryString, this.url, 20000,
					this.conf, this.protocol, rootElement, this);
			t.start();

		} catch (Exception e) {
			this.logger.log(Level.ERROR, "exception when loading URLs:");
			e.printStackTrace();
		}
		return realQueryString;
	}
}
