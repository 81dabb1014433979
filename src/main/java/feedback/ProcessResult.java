/*
 * Records one user's annotation of a specimen record. The original XML is committed under the SVN
 * trunk, and the annotated XML is committed under branches as a copy of that trunk file; a row
 * then goes into the annotation table over JDBC, and the record's contacts are mailed through
 * JavaMail. The full constructor opens the repository and checks that trunk and branches exist;
 * processSVN(true, ...) stores the original and sets origfilesvn, setOrigrevision supplies
 * orig_revision, and createAnnotation commits the annotated copy, inserts the row and sends the
 * mail. The fields origfilesvn, newfilesvn, orig_revision, this_revision, notes and editorEmail
 * carry results from those steps into insertAnnotation and ProcessMail, so mail goes out only
 * after the trunk step has run on the same instance. Contact addresses come from the original
 * record by XPath or, for DiGIR providers, from the provider's metadata; the remaining helpers
 * fetch a record through QueryUnit and write XML files to disk.
 */
package feedback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jaxen.JaxenException;
import org.jaxen.jdom.JDOMXPath;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.ISVNWorkspaceMediator;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;
import org.tmatesoft.svn.core.wc.SVNWCUtil;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ProcessResult {
	private String url;
	private String protocol;
	private String standard;
	private String datasetId;
	private String  sourceId;
	private String unitId;
	private int userid;
	/**
	 * Milliseconds that getIntermediate keeps polling for a reply; 200000 allows up to 200
	 * one-second sleeps.
	 */
	private int wait = 200000; 	
	/**
	 * Taken once when the object is built and stored as annotation_date, so every row from this
	 * instance carries that time.
	 */
	private Date now;
	private Logger logger;
	private String notes = "";
	/**
	 * A value of 0 means no trunk revision is known and is written to the database as NULL;
	 * setOrigrevision sets it.
	 */
	private long orig_revision = 0;
	/**
	 * Set by the branch commit in processSVN; 0 is stored as NULL.
	 */
	private long this_revision = 0;
	private Config config;
	/**
	 * Root URL of the feedback repository; its protocol decides whether commits get a
	 * CommitMediator, and processSVN points it at the record's directory when the trunk file
	 * already exists.
	 */
	private SVNURL svnurl;
	private String uddi;
	private SVNRepository repository;
	private String SVNusername;
	private String SVNuserpassword;
	/**
	 * Scratch result of the latest checkPath call, overwritten by the constructor,
	 * CheckandAddSVNDir and processSVN alike.
	 */
	private SVNNodeKind nodeKind;
	private String SVNfeedbackurl;
	private String SVNfeedbacktrunk;
	private String SVNfeedbackbranches;
	/**
	 * Repository-relative path of the annotated file, without host; stays null until a branch
	 * commit succeeds, then is prefixed with host and feedback URL for the mail and the filename
	 * column.
	 */
	private String newfilesvn = null;
	/**
	 * Full URL of the trunk copy of the record; ProcessMail sends nothing while it is null.
	 */
	private String origfilesvn =  null;
	/**
	 * Copied on every outgoing message; set by createAnnotation.
	 */
	private String editorEmail =null;
	
	
	
	/**
	 * Besides storing the record's identity, registers SVNKit's protocol factories, builds the
	 * repository handle with the configured credentials, and verifies that the trunk and branches
	 * paths exist at HEAD.
	 */
	public ProcessResult(Logger logger ,Config config, String uddi, String url, String protocol, String standard, String datasetId, String sourceId, String unitId, int userid) {
		this.url = url;
		this.datasetId = datasetId;
		this.sourceId = sourceId;
		this.unitId = unitId;
		this.userid = userid;
		this.protocol = protocol;
		this.standard = standard;
		this.now = new Date(); 
		this.logger = logger;
		this.config = config;
		this.uddi = uddi;
		
		/*---------------------------------------
		 * Construct SVN url,username,password etc. 
		 * ------------------------------------*/
		try {
			DAVRepositoryFactory.setup();
			SVNRepositoryFactoryImpl.setup();
			SVNusername = config.getSVNUsername();
			SVNuserpassword = config.getSVNPassword();
			SVNfeedbackurl = config.getSVNfeedbackurl();
			// Host and feedback path are joined with no separator and parsed as an already
			// URL-encoded string, so the config values must be encoded.
			svnurl = SVNURL.parseURIEncoded(config.getSVNhost() + SVNfeedbackurl);
			SVNfeedbacktrunk = config.getSVNfeedbacktrunk();
			SVNfeedbackbranches = config.getSVNfeedbackbranches();
			repository = SVNRepositoryFactory.create(svnurl);
			logger.log(Level.INFO, "SVN Repository Connection Created");
			ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(SVNusername, SVNuserpassword);
			repository.setAuthenticationManager(authManager);
			logger.log(Level.INFO, "SVN Repository authentification Successfull");
			// Revision -1 means HEAD; a missing trunk or branches path is turned into an
			// SVNException.
			nodeKind = repository.checkPath(SVNfeedbacktrunk, -1);
			if (nodeKind == SVNNodeKind.NONE) {
				SVNErrorMessage err = SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "No entry at URL ''{0}''",SVNfeedbacktrunk);
				throw new SVNException(err);
			}
			nodeKind = repository.checkPath(SVNfeedbackbranches, -1);
			if (nodeKind == SVNNodeKind.NONE) {
				SVNErrorMessage err = SVNErrorMessage.create(SVNErrorCode.UNKNOWN, "No entry at URL ''{0}''",SVNfeedbackbranches);
				throw new SVNException(err);
			}
			
		} catch (SVNException e) {
			e.printStackTrace();
			logger.log(Level.ERROR, e.getMessage());
		 }
	}

	/**
	 * Leaves config, repository, uddi, standard and protocol unset, so processSVN and
	 * insertAnnotation, and with them createAnnotation, need the other constructor.
	 */
	public ProcessResult(Logger logger, int userid, String url,	String datasetId, String sourceId, String unitId) {
		this.userid = userid;
		this.logger = logger;
		this.url = url;
		this.datasetId = datasetId;
		this.sourceId = sourceId;
		this.unitId = unitId;
		now = new Date(); 
	}

	/**
	 * Stores the editor address and notes for the later mail and row, commits docStr (the
	 * annotated record) as a new branch file, inserts the annotation row, then mails the contacts
	 * found in oldStr (the original record).
	 */
	public void createAnnotation(String standard,long revision, String notes, Config conf, String oldStr, String docStr, Connection dbConn, String editoremail) {
		this.editorEmail = editoremail;
		boolean hasNewRecord = false;
		this.notes = notes;
		// An empty docStr skips the commit, so the row gets NULL for this_revision and filename,
		// and the mail condition below fails, so nothing is sent.
		if (docStr.length() > 0){
			revision = processSVN(false,docStr,revision,notes);
			hasNewRecord = true;
		}
		// Runs before emailToProvider, which may rewrite the url field for DiGIR providers, so the
		// row keeps the url as given.
		insertAnnotation(dbConn);
		// The non-short-circuit & evaluates every operand, so oldStr must be non-null even when
		// conf is null; mail also needs the annotated text to start with an XML declaration.
		if (conf!=null & oldStr.length()>0 & docStr.startsWith("<?xml")){
			emailToProvider(standard,origfilesvn,newfilesvn,hasNewRecord,notes,oldStr,conf );
		}
	}
	
	/**
	 * Must be called before createAnnotation for the trunk revision to reach the row; otherwise
	 * the orig_revision column is NULL.
	 */
	public void setOrigrevision(long revision) {
		orig_revision = revision;	
	}

	/**
	 * Creates pathDir/newDirName in its own commit when nothing exists there at HEAD; an existing
	 * entry of any kind leaves the repository untouched.
	 */
	private void CheckandAddSVNDir(String pathDir, String newDirName, String logcomment){
		try {
			nodeKind = repository.checkPath(pathDir +"/" + newDirName, -1);
			if (nodeKind == SVNNodeKind.NONE) {
				ISVNEditor editor ;
				// Any URL whose protocol contains "http" (http or https) gets an in-memory
				// CommitMediator; other protocols such as svn commit without one.
				if (svnurl.getProtocol().contains("http")){
					editor = repository.getCommitEditor(logcomment,
							new ProcessResult.CommitMediator());
				}
				else {
					editor = repository.getCommitEditor(logcomment,
							null);
				}
				// Opens the root and the parent, adds the directory, closes the new directory and
				// then the parent, and closeEdit commits, giving one revision per created
				// directory.
				editor.openRoot(-1);
				editor.openDir(pathDir, -1);
				editor.addDir(newDirName, null, -1);
				editor.closeDir();
				editor.closeDir();
				editor.closeEdit();

			}
		}catch (SVNException e) {
			logger.log(Level.ERROR, "Error create the " + newDirName +"in" + pathDir);
			e.printStackTrace();
		}
	}
	
	/**
	 * commit an XML file into SVN Server.
	 * creates the folders uddi/standard/sourceId/datasetId below trunk (isOld)
	 * or branches (not isOld) and puts the file in it.
	 * @param isOld - true for the original record, false for the commented one
	 * @param docStr - XML file content
	 * @param origrevision - trunk revision the commented file is copied from
	 * @param notes - Message notes
	 * @return the resulting revision
	 */
		
	public long processSVN(boolean isOld, String docStr, long origrevision, String notes) {
		String pathSvnPrev = null;
		String pathSvn = null;
		// Returned as is when nothing is committed: on an SVN error, or in the trunk case when the
		// record path exists as something other than a file.
		long revision = 0;
		SVNCommitInfo commitInfo = null;

		try {	
			// Trunk case: builds trunk/uddi/standard[/sourceId][/datasetId], creating each missing
			// level, then adds or updates unitId.xml there. Example: uddi "u", standard
			// "abcd2.06", sourceId "s" and datasetId "d" give trunk/u/abcd2.06/s/d.
			if (isOld){
				//check and create uddi directory 
				pathSvnPrev = SVNfeedbacktrunk;
				pathSvn= SVNfeedbacktrunk + "/" +uddi.trim();
				CheckandAddSVNDir(pathSvnPrev, uddi.trim(),"Uddi directory added");
				
				//check and create Standard Directory
				pathSvnPrev = pathSvn; 
				pathSvn= pathSvn+"/"+ standard.trim();
				CheckandAddSVNDir(pathSvnPrev, standard.trim(),"Standard directory added");
					
				// check and create institution  Directory 
				if(sourceId.length()>0){
					pathSvnPrev = pathSvn; 
					pathSvn= pathSvn+"/"+ sourceId.trim();
					CheckandAddSVNDir(pathSvnPrev, sourceId.trim(),"Institution directory added");
				}
									
				// check and create collection Directory  
				if (datasetId.length()>0){
					pathSvnPrev = pathSvn; 
					pathSvn= pathSvn+"/"+ datasetId.trim();
					CheckandAddSVNDir(pathSvnPrev, datasetId.trim(),"Collection directory added");
				}
				/* closing the connection with the repository*/
				repository.closeSession();
				
				//path for the file in svn.
				String filePath = pathSvn+"/"+ unitId.trim()+ ".xml";
							
				// Checked at HEAD after the directory commits, so a file added by an earlier run
				// takes the update branch below.
				nodeKind = repository.checkPath(filePath, -1);
				if (nodeKind == SVNNodeKind.NONE) {
					
					// Create the file and put the content
					ISVNEditor editor = null;
					 if (svnurl.getProtocol().contains("http"))
					 {
						editor = repository.getCommitEditor("Record xml file added",
								new ProcessResult.CommitMediator());
					 }
					 else
					{
						editor = repository.getCommitEditor("Record xml file added",
								null);
					}
					editor.openRoot(-1);
					// String.getBytes uses the platform default charset, so the stored bytes
					// depend on the JVM's setting.
					byte[] data = docStr.getBytes();
					// Reduced to the bare name for the editor calls and for building origfilesvn
					// below.
					filePath = unitId.trim()+".xml";
					editor.openDir(pathSvn, -1);
					editor.addFile(filePath, null, -1);
					editor.applyTextDelta(filePath, null);
				
					SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
					// With true, sendDelta returns the checksum of the full text, which closeFile
					// passes on so the server can verify the content.
					String checksum = deltaGenerator.sendDelta(filePath,
							new ByteArrayInputStream(data), editor, true);
					editor.closeFile(filePath, checksum);
					// Closes pathSvn, then the root; closeEdit commits and yields the new
					// revision.
					editor.closeDir();
					editor.closeDir();
					commitInfo = editor.closeEdit();
					revision = commitInfo.getNewRevision();
					logger.log(Level.INFO, "New record data created into SVN Repository");
				}
				// Existing trunk file: its content is replaced only if it differs.
				if (nodeKind == SVNNodeKind.FILE) {
						
					Map fileProps = new HashMap ();
					// Points the svnurl field at the record's directory; the protocol, which later
					// mediator choices read, is unchanged.
					svnurl = SVNURL.parseURIEncoded(config.getSVNhost()+SVNfeedbackurl+"/"+pathSvn);
					filePath = unitId.trim()+".xml";
					// A separate repository rooted at that directory, shadowing the field, so the
					// file is addressed by its bare name; it is closed at the end of this block.
					SVNRepository repository = SVNRepositoryFactory.create(svnurl);
					logger.log(Level.INFO, "Repository Object Created");
					ISVNAuthenticationManager authManager = SVNWCUtil.createDefaultAuthenticationManager(SVNusername, SVNuserpassword);
					repository.setAuthenticationManager(authManager);				
					ByteArrayOutputStream xmlFileContentsStream = new ByteArrayOutputStream();
					
					repository.getFile(filePath, -1, fileProps, xmlFileContentsStream );
					// Before any commit, revision holds the file's last committed revision, which
					// is what the method returns when the content is unchanged.
					revision = SVNProperty.longValue((String) fileProps.get(SVNProperty.COMMITTED_REVISION ));
					String oldchecksum = (String) fileProps.get(SVNProperty.CHECKSUM );

					// Update the file content
						byte[] data = docStr.getBytes(); 
						// This editor gets no mediator, whatever the protocol.
						ISVNEditor editor = repository.getCommitEditor("Record xml file updated",null);
						editor.openRoot(-1);
						editor.openFile(filePath, -1);
						editor.applyTextDelta(filePath, null);
					
						SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
						String checksum = deltaGenerator.sendDelta(filePath,
								new ByteArrayInputStream(data), editor, true);
						// Equal checksums mean identical bytes, so the edit is aborted and no
						// revision is created; resubmitting the same record returns the revision
						// it was last committed in.
						if (oldchecksum.equalsIgnoreCase(checksum)){
							logger.log(Level.INFO,"same checksum");
							editor.abortEdit();
						}
						else {
							editor.closeFile(filePath, checksum);
							// Only the root was opened here, so a single closeDir precedes the
							// commit.
							editor.closeDir();
							commitInfo = editor.closeEdit();
							revision = commitInfo.getNewRevision();
							logger.log(Level.INFO, "New record data created into SVN Repository");
						}
						repository.closeSession();
				}
				origfilesvn =  config.getSVNhost()+SVNfeedbackurl + "/" + pathSvn + "/"+ filePath;
				logger.debug("Orognal data file path:" +origfilesvn);
					
			}
		} catch (SVNException e) {
			// Logged only; revision keeps whatever value it had reached.
			logger.log(Level.ERROR, e.getMessage());
			e.printStackTrace();
		}

		try{
			// Branch case: mirrors the trunk layout under branches and adds a numbered copy of the
			// trunk record holding docStr.
			if(!isOld){

				//check and create uddi directory 
				pathSvnPrev = SVNfeedbackbranches;
				pathSvn= SVNfeedbackbranches + "/" +uddi.trim();
				CheckandAddSVNDir(pathSvnPrev, uddi.trim(),"Uddi directory added");
				
				//check and create Standard Directory
				pathSvnPrev = pathSvn; 
				pathSvn= pathSvn+"/"+ standard.trim();
				CheckandAddSVNDir(pathSvnPrev, standard.trim(),"Standard directory added");

				// check and create institution  Directory 
				if(sourceId.length()>0){
					pathSvnPrev = pathSvn; 
					pathSvn= pathSvn+"/"+ sourceId.trim();
					CheckandAddSVNDir(pathSvnPrev, sourceId.trim(),"Institution directory added");
				}
				// check and create collection Directory  
				if (datasetId.length()>0){
					pathSvnPrev = pathSvn; 
					pathSvn= pathSvn+"/"+ datasetId.trim();
					CheckandAddSVNDir(pathSvnPrev, datasetId.trim(),"Collection directory added");
				}
			
				String dirPath = pathSvn;
				// The trunk twin of this directory plus unitId.xml is the copy source. Example:
				// branches/u/abcd2.06/s/d becomes trunk/u/abcd2.06/s/d/x.xml. replaceFirst reads
				// the branches path as a regex, so it matches literally only if that path has no
				// regex metacharacters.
				String filePathtrunk = (pathSvn.replaceFirst(SVNfeedbackbranches, SVNfeedbacktrunk)) +"/"+ unitId.trim()+ ".xml";
				Collection dircol = null;
				// Lists the directory at HEAD; no properties are requested.
				dircol = repository.getDir(dirPath,-1L ,null,(Collection) null );
				// The number is one more than the count of entries whose names start with the unit
				// id. Example: with x_1.xml and x_2.xml present, nextID is 3 and the new file is
				// x_3.xml. Entries of other units whose ids begin with the same text are counted
				// too.
				Integer nextID = 1;
				for (Iterator iterator = dircol.iterator(); iterator.hasNext();) {
					if (((SVNDirEntry) iterator.next()).getName().startsWith(unitId.trim())) {
						nextID++;
					}
				}
				String commnum = nextID.toString();
			
				//path for the file in svn.
				String filePath = pathSvn+"/"+ unitId.trim() +"_" +commnum + ".xml";
								
				//create the file in svn.put the content in it.
				ISVNEditor editor = repository.getCommitEditor(notes, null);
				editor.openRoot(-1);
				editor.openDir(dirPath, -1);
				byte[] data = docStr.getBytes();
				// Added as a copy of the trunk file at origrevision, so the branch file's history
				// links to the original; origrevision must be a revision in which that trunk file
				// exists.
				editor.addFile(filePath,filePathtrunk, origrevision);
				editor.applyTextDelta(filePath, null);
							
				SVNDeltaGenerator deltaGenerator = new SVNDeltaGenerator();
				// The whole annotated text is sent as the file's new content.
				String checksum = deltaGenerator.sendDelta(filePath,new ByteArrayInputStream(data), editor, true);
				editor.closeFile(filePath, checksum);
				editor.closeDir();
				editor.closeDir();
				commitInfo = editor.closeEdit();
				// Kept without host or feedback URL; ProcessMail and insertAnnotation prepend
				// those with no separator.
				newfilesvn = filePath;
				logger.debug("Annotated data file path:" + newfilesvn);
				// Stored for the database row and also returned.
				this_revision = commitInfo.getNewRevision();
				revision = this_revision;
				logger.log(Level.INFO, "New annotation created into SVN Repository");
			}
		} catch (SVNException e) {
			logger.log(Level.ERROR, "Error create the modified XML file into SVN");
			logger.log(Level.ERROR, e.getMessage());
			e.printStackTrace();
		}

		return revision;
	}

	/**send one e-mail to all the contacts
	 * 
	 * @param standard  the record's standard, selects the email xpath
	 * @param cvsURL  svn path of the original xml file
	 * @param newCvs  svn path of the new xml file
	 * @param hasNew if true , newCvs not null
	 * @param notes 
	 * @param oldStr  the original record, used to find the contact emails
	 * @param conf
	 */
	private void emailToProvider(String standard, String cvsURL,
			String newCvs, boolean hasNew, String notes, String oldStr,
			Config conf) {
		// Picks the XPath and namespace for the contact address by standard, compared
		// case-insensitively, then mails every address found. Darwin Core variants keep a null
		// namespace, and any other standard leaves the XPath empty.
		String emailPath = "" ;
		Namespace ns = null;
		if (standard.equalsIgnoreCase("abcd1.2")){
			emailPath = conf.get12EmailPath();
			ns = Namespace.getNamespace(conf.get12NS());
		}else if (standard.equalsIgnoreCase("abcd2.0")
				|| standard.equalsIgnoreCase("abcd2.05")
				|| standard.equalsIgnoreCase("abcd2.06")){
			emailPath = conf.get20EmailPath();
			ns = Namespace.getNamespace(conf.get20NS());
		}else if (standard.equalsIgnoreCase("darwin")
				|| standard.equalsIgnoreCase("darwincore")){
			emailPath = conf.getDarwinEmailPath();
		}
		// gather emails for contact of the records
		Vector v = getProviderEmails(oldStr, emailPath, ns);
		ProcessMail(cvsURL, newCvs, hasNew, notes,conf, v);
	}

	
	/*builder that does not load external entities or DTDs*/
	private static SAXBuilder createBuilder() {
		// Turns off external general and parameter entities, and answers every entity the resolver
		// is asked for, such as a DTD, with empty input instead of loading it.
		SAXBuilder builder = new SAXBuilder();
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return builder;
	}

	/*select the contact email*/
	private Vector<String> getProviderEmails(String docStr, String xpath,
			Namespace ns) {
		// Returns the contact addresses, possibly none; parse and XPath errors are printed and end
		// the search with what was gathered so far.
		Vector<String> emailV = new Vector<String>();
		int index1 = docStr.indexOf("xmlns");
		int index2 = docStr.indexOf("<DataSet>");
		// Text with both an xmlns declaration and a <DataSet> element after its first character is
		// treated as ABCD; anything else is treated as a DiGIR reply, whose addresses come from
		// the provider metadata.
		if (!(index1 > 0 && index2 > 0)) {
			// Digir case, need to query metadata
			logger.info("Digir provider . Querying metadata.");
			// The url must have the form resource code, "@", service URL; without an "@" the
			// substring call throws. The field is overwritten with the service URL, and
			// createAnnotation inserts its row before this runs.
			String resourcename = url.substring(0, url.indexOf("@"));
			url = url.substring(url.indexOf("@") + 1);
			MetadataQuery mquery = new MetadataQuery(logger, url,20000);
			String metadata = mquery.getMetadata();
			int index1d = metadata.indexOf("xmlns");
			int index2d = metadata.indexOf("<header>");
			// Keeps the text up to the character before the first "xmlns", closes the tag and
			// resumes at "<header>", so the parsed elements carry no namespace and plain names
			// like //resource match.
			metadata = metadata.substring(0, index1d - 1) + ">"
					+ metadata.substring(index2d);
			SAXBuilder builder = createBuilder();
			try {
				// read resource and get email
				Document doc = builder.build(new InputSource(new StringReader(
						metadata)));
				String xpathresource = "//resource";
				ArrayList<Element> resources = (ArrayList<Element>) new JDOMXPath(
						xpathresource).selectNodes(doc);
				Iterator<Element> it_resources = resources.iterator();
				boolean foundres = false;
				// Stops after the first resource whose code equals the resource name, ignoring
				// case.
				while (it_resources.hasNext() && !foundres) {
					Element resource = it_resources.next();
					if (resource.getChild("code").getValue().equalsIgnoreCase(
							resourcename)) {
						foundres = true;
						logger.debug("found resource: " + resource.getText());
						List<Element> contactlist = resource
								.getChildren("contact");
						Iterator<Element> iterator_contacts = contactlist
								.iterator();
						while (iterator_contacts.hasNext()) {
							Element contact = iterator_contacts.next();
							// Only administrative contacts contribute; for each one, the value of
							// its emailAddress child is taken.
							if (contact.getAttribute("type").getValue()
									.equalsIgnoreCase("administrative")) {
								logger.debug("found contact:"
										+ contact.getText());
								Element email = contact
										.getChild("emailAddress");
								logger.debug("found email address : "
										+ email.getValue());
								String emailString = email.getValue();
								emailV.add(emailString);
								logger
										.debug("Contact Email :" + emailString);
							}
						}

					}
				}

			} catch (JDOMException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JaxenException e) {
				e.printStackTrace();
			}
		} else {
			//	write the doc head
			docStr = docStr.substring(0, index1 - 1) + ">"
					+ docStr.substring(index2);
			SAXBuilder builder = createBuilder();
			try {
				// read xml
				Document doc = builder.build(new InputSource(new StringReader(
						docStr)));
				ArrayList<Element> emails = (ArrayList<Element>) new JDOMXPath(
						xpath).selectNodes(doc);
				Iterator<Element> i = emails.iterator();
				while (i.hasNext()) {
					String emailString = i.next().getText();
					
					int indexat = emailString.indexOf("[at]");
					if (indexat > 0) {
						int atsur1 = emailString.indexOf("[");
						int atsur2 = emailString.indexOf("]");
						if (atsur1 > 0 && atsur2 > 0) {
							emailString = emailString.replace(emailString
									.substring(atsur1, atsur2 + 1), "@");
						}
					}
					logger.debug("Contact Email :" + emailString);
					
					emailV.add(emailString);
					logger.debug("got contact emails");
					
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return emailV;
	}

	/**prepare all the content of the message and notice of the email
	 * @param cvsURL
	 *            to which original xml were stocked in SVN
	 * @param newCvs
	 *            to which new xml were stocked in SVN
	 * @param hasNew
	 *            if there is a newCvs
	 * @param notes
	 * @param conf
	 * @param v
	 *            Vector contain all the emails.
	 */
	private void ProcessMail(String cvsURL, String newCvs, boolean hasNew,
			String notes, Config conf, Vector<String> v) {
		// Fills the configured subject and body template from the instance's SVN locations and
		// notes, then sends one message per address.
		String subject = conf.getAnnotationEmailSubject();
		String content = conf.getAnnotationEmailContent();
		// Uses the notes field; quoteReplacement keeps any "$" and "\" in the notes literal.
		content = content.replaceFirst("__notes__", Matcher.quoteReplacement(this.notes));
		// When the notes argument is empty, the first "Comment : " label is removed as well.
		if (notes == null || notes.length() ==0){
			content = content.replaceFirst("Comment : ", "");
		}
		boolean filesOK = false;
		String replacement = origfilesvn;
		// Placeholders are filled and mail is sent only when the trunk step has set origfilesvn.
		if (replacement != null) {
			content = content.replaceAll("__origCVS__", Matcher.quoteReplacement(replacement));
			filesOK = true;
		}
		// Host, feedback URL (from the config field) and branch path are joined directly; the link
		// is substituted only if a branch commit set newfilesvn.
		replacement = conf.getSVNhost()+ config.getSVNfeedbackurl()+ newfilesvn;
		if (newfilesvn != null && filesOK) {
			content = content.replaceAll("__newCvs__", Matcher.quoteReplacement(replacement));
		}
		if (filesOK){
		Enumeration<String> e = v.elements();
		while (e.hasMoreElements()) {
			String email = e.nextElement();
			sendEmail(conf, email, subject, content);
			logger.debug("Email message succesfully sent to : " + email);
		}
		}
	}

	/**
	 * Builds an HTML UTF-8 message from the configured sender, shown as "Feedback", to one address
	 * with the editor in CC, and sends it through the configured mail host.
	 */
	private void sendEmail(Config conf, String email, String subject,String content) {

		// Send the email
		try {
			String host = conf.getHost();
			String from = conf.getSender();
			Properties props = new Properties();
			props.put("mail.host", host);
			Session mailConnection = Session.getInstance(props);
			Message msg = new MimeMessage(mailConnection);
			Address biocase = new InternetAddress(from, "Feedback");
			Address recipient = new InternetAddress(email);
			Address editor = new InternetAddress(editorEmail);
			msg.setFrom(biocase);
			msg.setRecipient(Message.RecipientType.TO, recipient);
			msg.addRecipient(Message.RecipientType.CC, editor);
			msg.setSubject(subject);
			msg.setContent(content, "text/html; charset=UTF-8");
			Transport.send(msg);
			logger.info("finished to send email to " + email + " and "+ editorEmail);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Inserts one annotation row; empty strings and zero revisions become NULL.
	 */
	private void insertAnnotation(Connection dbConn) {
		// Comes from the database function newannotationid(); -1 if that call fails.
		int annotationid = nextFreeId("annotation", dbConn);
			
		String sql = "INSERT into annotation(annotation_id, user_fk, " +
				"annotation_date, notes, orig_revision, this_revision , " +
				"service_url, uddi_key, inst_id, coll_id, unit_id, filename,format) " +
				"values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try {
			PreparedStatement pstmt = null;
			pstmt = dbConn.prepareStatement(sql);
			pstmt.setInt(1, annotationid);
			pstmt.setInt(2, userid);
			pstmt.setTimestamp(3,new java.sql.Timestamp( now.getTime() ));
			if (notes.equals("")) {
				pstmt.setNull(4, Types.VARCHAR);
			} else {
				pstmt.setString(4, notes);
			}
			if (orig_revision ==0){
				pstmt.setNull(5,Types.VARCHAR);
			} else {
				pstmt.setLong(5, orig_revision);
			}
			if (this_revision ==0){
				pstmt.setNull(6,Types.VARCHAR);
			} else {
				pstmt.setLong(6, this_revision);
			}
			if (url.equals("")) {
				pstmt.setNull(7, Types.VARCHAR);
			} else {
				pstmt.setString(7, url);
			}
			if (uddi.equals("")) {
				pstmt.setNull(8, Types.VARCHAR);
			} else {
				pstmt.setString(8, uddi.trim());
			}
			if (sourceId.equals("")) {
				pstmt.setNull(9,Types.VARCHAR);
			} else {
				pstmt.setString(9, sourceId);
			}
			if (datasetId.equals("")) {
				pstmt.setNull(10, Types.VARCHAR);
			} else {
				pstmt.setString(10, datasetId);
			}
			// A null unit id is normalised to "" and stored as NULL; url, uddi, sourceId and
			// datasetId must be non-null.
			if (unitId == null)
				unitId = "";
			if (unitId.equals("")) {
				pstmt.setNull(11, Types.VARCHAR);
			} else {
				pstmt.setString(11, unitId);
			}
			// Stores the full URL of the annotated file, built the same way as the mail link.
			if (newfilesvn == null || newfilesvn.equals("")) {
				pstmt.setNull(12, Types.VARCHAR);
			} else {
				pstmt.setString(12, config.getSVNhost()	+ config.getSVNfeedbackurl()+ newfilesvn);
			}
			// The format column gets the namespace configured for the standard; at most one test
			// matches, and an unknown standard gives NULL.
			String fullnamespace = null;
			if (standard.equalsIgnoreCase("abcd1.2"))
				fullnamespace = config.get12NS();
			if (standard.equalsIgnoreCase("abcd2.0"))
				fullnamespace = config.get20NS();
			if (standard.equalsIgnoreCase("abcd2.06"))
				fullnamespace = config.get206NS();
			if (standard.equalsIgnoreCase("abcd2.05"))
				fullnamespace = config.get205NS();
			if (standard.equalsIgnoreCase("darwincore") || standard.equalsIgnoreCase("darwin"))
				fullnamespace = config.getdigirNS();
			if (standard.equalsIgnoreCase("digir_manis"))
				fullnamespace = config.getdigirmanisNS();
			if (standard.equalsIgnoreCase("digir_obis"))
				fullnamespace = config.getdigirobisNS();
			if (fullnamespace == null) {
				pstmt.setNull(13, Types.VARCHAR);
			} else {
				pstmt.setString(13, fullnamespace.trim());
			}
			pstmt.executeUpdate();
			pstmt.close();
			pstmt = null;
			logger.log(Level.INFO, "New annotation created into Database");
		} catch (SQLException e) {
			// Failures are logged and swallowed, so createAnnotation goes on to the mail.
			logger.log(Level.ERROR, "SQL exception when inserting a new annotation!");
			e.printStackTrace();
		} 
	}

	/**get the intermediate Version of the file(without notes)
	 * 
	 * @return
	 */
	public String getIntermediate(){
		// Sends the record query through QueryUnit and waits for its reply, returning "" if none
		// arrives in time.
		QueryUnit qu = new QueryUnit(logger, url, protocol, standard, datasetId, sourceId, unitId, config);
		qu.SendQuery();
		String docStr = qu.getDocStr();

		int sec  = 0;
		// Polls once per second until the reply is non-empty or sec*1000 reaches wait; with 200000
		// that is at most 200 checks.
		while (docStr.length()==0 & sec*1000 < wait){
			try {
				Thread.sleep(1*1000);
				sec = sec+1;
			} catch (InterruptedException e) {
				// An interrupted sleep is printed and not counted, so the wait continues.
				e.printStackTrace();
			}
			docStr  = qu.getDocStr();
			logger.debug("Original XML:\n" + docStr);
		}
		return docStr;
	}

	/**get the the directory of the local datasource 
	 * @param conf
	 * @return
	 */
	private String getFileDir(Config conf) {
			// Returns rawDataDir/source_docs/ with a trailing separator, creating the directory if
			// it is missing.
			String separator = System.getProperty("file.separator");
			String fileDir = conf.getRawDataDir();
			fileDir = fileDir + separator + "source_docs" + separator;
			File Fdir = new File(fileDir);
			if(!Fdir.isDirectory())
			{
				Fdir.mkdirs();
			}
			return fileDir;
	}
	
	/**Put the originalXML File name in local directory
	 * @param conf
	 * @return
	 */
	private String getRawdataFilename(Config conf) {
		String dir  =getFileDir(conf);
		// Example: unitId "x" gives <rawDataDir>/source_docs/x.xml.
		return dir + unitId + ".xml";
	}
	
	/**get the local file name for the raw data (nothing is written)
	 * @param conf
	 * @param docStr
	 * @return
	 */
	public String createNNfile(Config conf,String docStr) {
		// Resolving the path creates the source_docs directory as a side effect.
		return getRawdataFilename(conf);
	}
	
	/**write the xml file to the disk
	 * @param docStr
	 * @param oldname
	 * @param isOld
	 * @return
	 */
	public String createNNfile(String docStr,String oldname,boolean isOld ) {		
		// Writes docStr to oldname when isOld, otherwise to the same path with the first
		// "source_docs" changed to "commented_docs", and returns the path used.
		File file = null;
		String dir ="";
		String filename = "";
		if (isOld){
			file = new File(oldname);
			System.out.println("oldfile:"+file.getAbsolutePath());
		}else{
			// Example: /d/source_docs/x.xml becomes /d/commented_docs/x.xml; missing directories
			// are created.
			oldname = oldname.replaceFirst("source_docs", "commented_docs");
			int fileIndex = oldname.lastIndexOf(System.getProperty("file.separator"));
			dir = oldname.substring(0, fileIndex + 1);
			filename  = oldname.substring(fileIndex + 1);
			File outputFile = new File(dir);
			if(!outputFile.isDirectory()) {
				outputFile.mkdirs();
			}
			file = new File(dir+filename);
			System.out.println("newfile:"+file.getAbsolutePath());
		}
		StringBuffer buffer = new StringBuffer();
		buffer.append(docStr);
		String finalfile = buffer.toString();
				
		 try {
			 StringReader read  = new StringReader(finalfile);
			 // Written as UTF-8 one character at a time, replacing any existing file.
			 Writer osw =  new  OutputStreamWriter( new FileOutputStream(file), "UTF8"); 
			 int ch;

			 while ((ch = read.read()) != -1) {
				 osw.write(ch);
			 }
			 osw.close();
			 System.out.println("xml file saved.");
		 }catch(IOException e) {
			 // The exception is printed, and the path is returned whether or not the write
			 // succeeded.
			 System.out.println("--> IOException " + e);
		}
		 return file.toString();
	}

	/**get the next free id in the annotation table
	 * @param tableName
	 * @param dbConn
	 * @return
	 */
	private int nextFreeId(String tableName,Connection dbConn) { 	
		// Asks the database for a new id and returns -1 if that fails.
		int newId = -1; 	
		String theQuery = ""; 	
		// Only the annotation table is supported; any other name leaves the query empty, which
		// fails and yields -1.
		if (tableName.equals("annotation")) 	
			theQuery = "SELECT newannotationid()";  		
		try {
			try { 		
				Statement stmt1 = null; 		
				stmt1 = dbConn.createStatement(); 		
				ResultSet idRs = null; 		
				idRs = stmt1.executeQuery(theQuery); 		
				idRs.next(); 		
				newId = idRs.getInt(1); 		
				stmt1.close(); 		
				stmt1 = null;  		
				idRs.close(); 		
				idRs = null;  	
			} catch (SQLException e) { 		
				System.out.println("Exception when trying to generate a new id for table: "+tableName); 		
				e.printStackTrace(); 	
			}
		} catch (Throwable e) {
		}
		return newId;	
	}

	/**
	 * In-memory ISVNWorkspaceMediator for http commits: temporary data written during a commit is
	 * kept in byte arrays keyed by id, and workspace properties are not stored.
	 */
	public class CommitMediator implements ISVNWorkspaceMediator {
		private Map myTmpStorages;

		public CommitMediator() {
			myTmpStorages = new HashMap();
		}

		public String getWorkspaceProperty(String path, String name)
				throws SVNException {
			return null;
		}

		public void setWorkspaceProperty(String path, String name,
				String value) throws SVNException {
		}

		/**
		 * Each call replaces any stream stored under the same id.
		 */
		public OutputStream createTemporaryLocation(String path, Object id) {
			ByteArrayOutputStream tempStorageOS = new ByteArrayOutputStream();
			myTmpStorages.put(id, tempStorageOS);
			return tempStorageOS;
		}

		/**
		 * Returns a fresh stream over a copy of the stored bytes; the id must have been created
		 * first, or a NullPointerException follows.
		 */
		public InputStream getTemporaryLocation(Object id) {
			return new ByteArrayInputStream(
					((ByteArrayOutputStream) myTmpStorages.get(id))
					.toByteArray());
		}

		/**
		 * Reports 0 for an unknown id.
		 */
		public long getLength(Object id) {
			ByteArrayOutputStream tempStorageOS = (ByteArrayOutputStream) myTmpStorages
			.get(id);
			if (tempStorageOS != null) {
				return tempStorageOS.size();
			}
			return 0;
		}

		public void deleteTemporaryLocation(Object id) {
			myTmpStorages.remove(id);
		}
	}
}
