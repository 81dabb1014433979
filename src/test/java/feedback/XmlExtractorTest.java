/*
 * Parses provider responses with a SAX parser and XmlExtractor as its content handler, then passes
 * the extracted text through QueryUnit.setDocStr. The assertions fix the exact output strings. For
 * BioCASe the extracted text drops the abcd prefix, keeps entities escaped, writes attributes in
 * double quotes and puts a newline after each end tag. For DiGIR the record keeps its prefixes and
 * is given a fixed set of namespace declarations.
 */
package feedback;

import static org.junit.Assert.*;

import java.io.StringReader;

import org.apache.log4j.Logger;
import org.apache.xerces.parsers.SAXParser;
import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** How a provider's response becomes the record: XmlExtractor, then QueryUnit.setDocStr. */
public class XmlExtractorTest {

	private static final Logger LOGGER = Logger.getLogger(XmlExtractorTest.class);
	private static final Config CONFIG = new Config(LOGGER);

	/** parses the response as UnitPoster does */
	private String extract(String protocol, String response) throws Exception {
		XMLReader xrp = new SAXParser();
		// With namespace-prefixes on, xmlns attributes reach the handler, and the DiGIR output
		// copies them into the record.
		xrp.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		XmlExtractor xe = new XmlExtractor(LOGGER, CONFIG, protocol);
		xrp.setContentHandler(xe);
		xrp.parse(new InputSource(new StringReader(response)));
		return xe.getDocStr();
	}

	private String record(String protocol, String docStr, String root) {
		QueryUnit qu = new QueryUnit(LOGGER, "url", protocol, "abcd2.06", "ds", "src", "unit", CONFIG);
		// The second, empty call leaves the first record in place, as the expected results show.
		qu.setDocStr(docStr, root);
		qu.setDocStr("", root);
		return qu.getDocStr();
	}

	@Test
	public void biocaseContentBecomesTheRecordUnderTheConfiguredRoot() throws Exception {
		String docStr = extract("biocase", "<?xml version='1.0'?><response xmlns='http://www.biocase.org/schemas/protocol/1.3'"
				+ " xmlns:abcd='http://www.tdwg.org/schemas/abcd/2.06'><header><version>1.0</version></header>"
				+ "<content><abcd:DataSets><abcd:DataSet><abcd:Units><abcd:Unit><abcd:UnitID>U&amp;1</abcd:UnitID>"
				+ "<abcd:Name lang='en'>A &lt;b&gt;</abcd:Name></abcd:Unit></abcd:Units></abcd:DataSet></abcd:DataSets></content>"
				+ "<diagnostics><diagnostic severity='INFO'>done</diagnostic></diagnostics></response>");
		// Only the content element's subtree is kept, so header and diagnostics disappear. The
		// entity &amp; in U&amp;1 stays escaped.
		assertEquals("<DataSets><DataSet><Units><Unit><UnitID>U&amp;1</UnitID>\n<Name lang=\"en\">A &lt;b&gt;</Name>\n"
				+ "</Unit>\n</Units>\n</DataSet>\n</DataSets>\n", docStr);

		String root = CONFIG.getABCD206Root();
		// The leading DataSets element is replaced by the configured root, and the XML declaration
		// goes in front. The newline and space around the root passed in do not appear in the
		// output.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + root + "<DataSet><Units><Unit><UnitID>U&amp;1</UnitID>\n"
				+ "<Name lang=\"en\">A &lt;b&gt;</Name>\n</Unit>\n</Units>\n</DataSet>\n</DataSets>\n",
				record("biocase", docStr, "\n" + root + " "));
		assertTrue(root.startsWith("<DataSets xmlns=\"http://www.tdwg.org/schemas/abcd/2.06\""));
	}

	@Test
	public void digirRecordKeepsItsDarwinElementsAndGetsTheNamespaces() throws Exception {
		String docStr = extract("digir", "<response xmlns='http://digir.net/schema/protocol/2003/1.0'"
				+ " xmlns:darwin='http://digir.net/schema/conceptual/darwin/2003/1.0'><header><version>1.0</version></header>"
				+ "<content><record><darwin:CatalogNumber>F-1</darwin:CatalogNumber></record></content></response>");
		// The record gets the response's namespaces plus xsd, xsi, obis and manis declarations.
		// The three spaces come from the way the start tag is assembled.
		assertEquals("<record   xmlns=\"http://digir.net/schema/protocol/2003/1.0\""
				+ " xmlns:darwin=\"http://digir.net/schema/conceptual/darwin/2003/1.0\""
				+ " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xmlns:obis=\"http://www.iobis.org/obis\" xmlns:manis=\"http://digir.net/schema/protocol/2003/1.0\">"
				+ "<darwin:CatalogNumber>F-1</darwin:CatalogNumber>\n</record>\n", docStr);
		// For DiGIR the root argument goes unused. Only the declaration and a newline go in front.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + docStr, record("digir", docStr, ""));
	}

	@Test
	public void emptyContentGivesNoRecord() throws Exception {
		// An empty content element gives an empty string from the extractor, and from QueryUnit as
		// well.
		assertEquals("", extract("biocase", "<response xmlns='http://www.biocase.org/schemas/protocol/1.3'>"
				+ "<header><version>1.0</version></header><content/></response>"));
		assertEquals("", record("biocase", "", "<DataSets>"));
	}
}
