package feedback;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * This class is the controller to process GET and POST request from
 * annotationUI
 * <br>
 * Database connections are opened once at servlet start and shared
 * by all sessions.
 * <br>
 * Request parameters url, protocol, datasetId, sourceId, unitId and standard
 * are required for the toLogin action.
 * <br>
 * GET requests are handled the same way as POST requests.
 * <br>
 * The following actions are recognized:
 * toLogin, authenticate, registry, confirm, edit, remindpass and changepass.
 * Users who are not logged in are redirected to the login page for any
 * action other than toLogin, authenticate, registry, confirm and remindpass.
 */
public class FeedbackController extends HttpServlet {

	/** add a serial id */
	private static final long serialVersionUID = -2987766861826716772L;

    /** Connection to the annotation database
     * This connection is given from application server
     * at the servlet start and closed when a servlet is destroyed.
     */
    private Connection dbConn = null;

    /** Connection to the corm database
     * This connection is given from application server
     * at the servlet start and closed when a servlet is destroyed.
     */
    private Connection dbConnCorm = null;

    /** This class is operations for using corm database */
	private CormInfo cormInfo;

    /** accessory class for operations of users' information */
    private DealUserInfo uinfo=null;

    /** log4j logger */
    private Logger logger;

    private String tomcatPath;

	/**
	 * Initialization all the global variables.
	 *
	 * @param servletConfig web.xml configuration
	 * @throws javax.servlet.ServletException
	 */
	@Override
	public void init(ServletConfig servletConfig) throws ServletException {
		super.init(servletConfig);
		try {
			// The real path of the web application root. It is the base for the log4j file name
			// below and replaces "__tomcatpath__" in intermediate documents after login.
			this.tomcatPath = servletConfig.getServletContext().getRealPath("");
			String logconfigfilename = servletConfig.getInitParameter("log_config_file");
			// configureAndWatch also reloads the log4j properties when the file changes. It must
			// run before the logger is fetched so the first messages use this configuration.
			PropertyConfigurator.configureAndWatch(this.tomcatPath+"/"+logconfigfilename);
			logger = Logger.getLogger(this.getClass());
			logger.info("FeedBack system starting....");

			// Get the connection of annotation database from JNDI
			DataSource source = null;
			source = (DataSource)new InitialContext().lookup("java:comp/env/jdbc/feedback");
			dbConn = source.getConnection();
			logger.info("Annotation Database has been connected.");

			//Get the connection exposed by the CORM
			source = (DataSource)new InitialContext().lookup("java:comp/env/jdbc/corm");
			dbConnCorm = source.getConnection();
			logger.info("CORM Database has been connected.");

            // Config is built only after both connections are obtained, and CormInfo and
            // DealUserInfo receive it here.
            config = new Config(logger);
            uinfo = new DealUserInfo(logger, config);
            uinfo.setConn(dbConn);
            // The same DealUserInfo instance is published in the servlet context, and doChangePass
            // reads it back from there.
            getServletContext().setAttribute("uinfo", uinfo);

			cormInfo = new CormInfo(logger, config);
			cormInfo.setConn(dbConnCorm);

        } catch (SQLException e) {
			// Failures are logged and init returns normally, so the servlet still starts with the
			// fields that were not reached left unset.
			e.printStackTrace();
			logger.error("SQLException: "+e);
		} catch(NamingException e){
			e.printStackTrace();
			logger.error("NamingException: "+e);
            // On a naming failure a Config is still created, so simplify() and the other Config
            // users have an object.
            config = new Config(this.logger);
		}
	}

	/**
	 * Remove the "uinfo" object from the servlet context and close the
	 * connections to databases
	 */
	@Override
	public void destroy() {
		// The context attribute is removed before the annotation connection it wraps is closed.
		getServletContext().removeAttribute("uinfo");
        if (dbConn != null) {
			try{
				dbConn.close();
				logger.info("Annotation DB Connection closed");
			} catch (SQLException e){}
			dbConn = null;
        }
        if (dbConnCorm != null) {
			try{
				dbConnCorm.close();
				logger.info("Corm DB Connection closed");
			}catch (SQLException e){}
			dbConnCorm = null;
		}
        logger.info("Servlet is destroyed");
		logger.info("Annotation process finished.");
    }

	/**
	 * GET request is handled the same way as a POST request.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	@Override
	public void doGet(HttpServletRequest request,
                      HttpServletResponse response)
        throws IOException, ServletException {
		doPost(request, response);
    }

	private Config config;

	/**
	 * POST request dispatches to the handler of the given action.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
    @Override
	public void doPost(HttpServletRequest request,
                       HttpServletResponse response)
        throws IOException, ServletException {

        // Only the response encoding is set. Request parameters are re-decoded one by one below.
        response.setCharacterEncoding("UTF-8");

		String action = request.getParameter("action");

		// Only toLogin, authenticate, registry, confirm and remindpass pass without a "validUser".
		// A missing or unknown action from a user who is not logged in is redirected to login
		// rather than answered with 501.
		if (!isAuthenticated(request)
			&& !"authenticate".equals(action) && !"registry".equals(action) &&
                !"confirm".equals(action) && !"remindpass".equals(action) &&
				!"toLogin".equals(action)) {
			doRedirectToLogin(request, response);
		} else if("toLogin".equals(action)){
            String url = request.getParameter("url");
			if (url == null) {
				throw new ServletException("Missing url");
            }

			String protocol = request.getParameter("protocol");
			if (protocol == null) {
				throw new ServletException("Missing protocol");
            }

			// The container decoded the parameter as ISO-8859-1. Taking those bytes back and
			// reading them as UTF-8 restores the sent text, e.g. the two bytes C3 A9 arrive as
			// "Ã©" and become "é".
			String datasetId = new String(request.getParameter("datasetId").getBytes("ISO-8859-1"), "UTF-8");
			String sourceId = new String(request.getParameter("sourceId").getBytes("ISO-8859-1"), "UTF-8");
			logger.info("Dataset : " +datasetId+" Sourceid : "+sourceId);
			String unitId = request.getParameter("unitId");
			if (unitId == null) {
				throw new ServletException("Missing unitId");
            }

			String standard = request.getParameter("standard");
			if (standard == null) {
				throw new ServletException("Missing standard");
			} else if(standard.startsWith("http")){
				try{
					standard = simplify(standard);
				}catch(Exception e){
					logger.info("Unrecognied namespace check standard parameter !! "+standard);
				}
			}
			// These values are read again by doAuthenticate and doConfirm, which run in later
			// requests.
			HttpSession session = request.getSession();
			session.setAttribute("url", url);
			session.setAttribute("protocol", protocol);
			session.setAttribute("standard", standard);
			session.setAttribute("datasetId", datasetId);
			session.setAttribute("sourceId", sourceId);
			session.setAttribute("unitId", unitId);
			doToLogin(request, response);
		}else if ("authenticate".equals(action)) {

			doAuthenticate(request, response);

        } else if ("registry".equals(action)) {

            doRegistry(request, response);

        } else if ("confirm".equals(action)) {

			doConfirm(request, response);

		} else if ("edit".equals(action)) {

			doEdit(request, response);

		}else if ("remindpass".equals(action)) {

            doRemindPass(request, response);

        } else if ("changepass".equals(action)) {

            doChangePass(request, response);

        } else {
			response.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED);
        }
	}

	/**
	 * Maps a namespace, compared case-insensitively with the Config values, to a short name. For
	 * example, a value equal to config.get205NS() becomes "abcd2.05". Any value that matches
	 * nothing throws.
	 */
	private String simplify(String stand)throws Exception{
		String standard = null;
		if(stand.equalsIgnoreCase(config.get12NS()) || stand.equalsIgnoreCase("abcd1.2")){
			return standard="abcd1.2";
		}else if(stand.equalsIgnoreCase(config.get205NS())){
			return standard="abcd2.05";
		}else if(stand.equalsIgnoreCase(config.get206NS())){
			return standard="abcd2.06";
		}else if(stand.equalsIgnoreCase("abcd2.0")){
			return	standard=stand;
		}else if(stand.equalsIgnoreCase(config.getdigirNS())){
			return	standard="darwincore";
		}else if(stand.equalsIgnoreCase("digir")){
			return	standard=stand;
		}else if(stand.equalsIgnoreCase(config.getdigirmanisNS())){
			return	standard="digir_manis";
		}else if(stand.equalsIgnoreCase(config.getdigirobisNS())){
			return	standard="digir_obis";
		}else if(standard==null){
			throw new Exception("Namespace unregnozied");
        }

		return standard;		
	}
	/**
	 * Checks user's session to see if "validUser" attribute is not null
	 *
	 * @param request request
	 * @return true if "validUser" is not null, false otherwise.
	 */
	private boolean isAuthenticated(HttpServletRequest request) {
		boolean isAuthenticated = false;

		// getSession() creates a session when none exists, so every request handled here gets one.
		HttpSession session = request.getSession();
		if (session.getAttribute("validUser") != null) {
			isAuthenticated = true;
        }
		return isAuthenticated;
    }

	/**
	 * Redirect the request to login page with error message.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void doRedirectToLogin(HttpServletRequest request,
            HttpServletResponse response)
        throws IOException, ServletException {
		// The message is URL-encoded to fit in the query string, e.g. "Please log in first"
		// becomes "Please+log+in+first".
		String loginURL = "login.jsp?errorMsg=" +
                URLEncoder.encode("Please log in first", "UTF-8");
		response.sendRedirect(loginURL);
    }

	/**
	 * Clear the notes in the session and redirect the request to login page.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void doToLogin(HttpServletRequest request,
            HttpServletResponse response)
        throws IOException, ServletException {
		HttpSession session = request.getSession();

        String loginURL = "login.jsp";		

		// clear the notes
		session.setAttribute("notes","");
        response.sendRedirect(loginURL);
    }


	/**
	 * Checks the "email" and "password" parameters against the user database.
	 * On success, "validUser" is set to the user id, the intermediate document
	 * is stored in the session and the request is redirected to the editor.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void doAuthenticate (HttpServletRequest request,
            HttpServletResponse response)
        throws IOException, ServletException {
        String apply = "Login";
        String cancel = "Cancel";
        // dobtn carries the label of the pressed button. A value matching neither label sends no
        // redirect.
        String value = request.getParameter("dobtn");
        if (apply.equals(value)) {
			String email = request.getParameter("email");
			if (email == null) {
				throw new ServletException("Missing email");
			}
			String password = request.getParameter("password");
            HttpSession session = request.getSession();
			if (password == null) {
				throw new ServletException("Missing Password");
			}
			String url = (String) session.getAttribute("url");
			String protocol = (String) session.getAttribute("protocol");
			String standard = (String) session.getAttribute("standard");
			String datasetId = (String) session.getAttribute("datasetId");
			String sourceId = (String) session.getAttribute("sourceId");
			String unitId = (String) session.getAttribute("unitId");
			try {
				// check if it's an old user or not
				int userid =uinfo.isOldUser(email, password);

				//get the uddi key for the maser url
				String uddi;
				// The UDDI lookup runs before the credentials are checked. If it fails, the
				// message is stored and the exception is rethrown, so the request ends in a
				// ServletException even for valid credentials.
				try{
					logger.info("URL"+url+"; protocol"+protocol);
					uddi = cormInfo.getCormUDDI(url, protocol).trim();
				}catch(Exception e){
					session.setAttribute("Msg","No UDDI key found for your provider.");
					logger.info("No UDDI Key found in the CORM DB !! \n Please check your url !!");
					throw e;
				}				

				if (userid > 0) {  // user login successfully
					logger.info("User login successfully!");
					// The session keeps its attributes but gets a new id, so the id used before
					// login is not the one used after it. The session variable stays valid.
					request.changeSessionId();
					session.setAttribute("validUser", userid+"");
					session.setAttribute("email", email);
                    ProcessResult pr = new ProcessResult(this.logger, this.config, uddi,
               			url, protocol, standard, datasetId, sourceId,
						unitId, userid);
					session.setAttribute("pr", pr);
					String docStr = pr.getIntermediate();
					if(docStr.indexOf("__tomcatpath__") > 0){
						docStr = docStr.replaceAll("__tomcatpath__", this.tomcatPath);
					}
					// origxmlDoc is kept as the baseline for the annotation, and xmlDoc is the
					// working copy the editor changes.
					session.setAttribute("origxmlDoc", docStr);
					session.setAttribute("xmlDoc", docStr);
					session.setAttribute("protocol", protocol);
                    session.setAttribute("Msg", "");
					
					String origURL = request.getParameter("origURL");
					// The redirect target is honoured only when isLocalURL accepts it. Otherwise
					// the editor is used.
					if (origURL == null || origURL.length() == 0
							|| !isLocalURL(origURL, request)) {
                        origURL = "editor.jsp";
                    }
					response.sendRedirect(origURL);
				} else {
                    String loginURL = "login.jsp?errorMsg=" +
                            URLEncoder.encode("Invalid Email or Password", "UTF-8");
					response.sendRedirect(loginURL);
				}
			} catch (Exception e) {
                logger.error("Servlet exception:"+e);
				throw new ServletException("error", e);
            }
        } else if (cancel.equals(value)) {
            response.sendRedirect("login.jsp");
		}
    }

	/**
	 * Checks the "name", "password" and "email" parameters. For a new email
	 * they are kept in the session and a confirmation email is sent.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void doRegistry (HttpServletRequest request,
                             HttpServletResponse response)
        throws IOException, ServletException {
		String confirm = "Register";
		String cancel = "Cancel";
		String value = request.getParameter("dobtn");
		String name = request.getParameter("name");
		if (name == null) {
			throw new ServletException("Missing User Name");
		}
		String password = request.getParameter("password");
		if (password == null) {
			throw new ServletException("Missing Password");
		}
		String email = request.getParameter("email");
		if (email == null) {
			throw new ServletException("Missing email");
		}

        HttpSession session = request.getSession();

		if (confirm.equals(value)) {
			// The non-short-circuit & evaluates all three lengths. The result is the same as with
			// &&.
			if (name.length() != 0 & password.length() != 0 &
                    email.length() != 0) {
				try {
					// check if it's an old user or not
					if (uinfo.getPass(email).length() > 0) {
                        String registryURL = "registry.jsp?registryMsg=" +
                        URLEncoder.encode("You have already registered " +
                        		"with this email. Please go to login page by " +
								"click Cancel button", "UTF-8");
						response.sendRedirect(registryURL);
					}else {
                        // The registration details wait in the session until doConfirm reads them
                        // back.
                        session.setAttribute("name", name);
                        session.setAttribute("password", password);
                        session.setAttribute("email", email);
                        
						String origURL = request.getRequestURL().toString()
                        		.replaceFirst("process", "");
                        String confirmUrl = origURL + "confirm.jsp";

						uinfo.sendRegEmail(email, confirmUrl);
						String url_new = "";
                        url_new = request.getRequestURL().toString().replaceFirst("process", "") +
                        "regInfo.jsp";

						response.sendRedirect(url_new);

					}
				} catch (Exception e) {
					throw new ServletException("error", e);
				}
			} else {
				String registryURL = "registry.jsp?registryMsg=" +
                        URLEncoder.encode("Please Fill All the Information", "UTF-8");
				response.sendRedirect(registryURL);
			}
		} else if (cancel.equals(value)) {
			response.sendRedirect("login.jsp");
		}
	}

	/**
	 * Sends the stored password to the given "email" if it is registered.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void doRemindPass (HttpServletRequest request,
            HttpServletResponse response)
        throws IOException, ServletException {
		String confirm = "Confirm";
		String cancel = "Cancel";
		String value = request.getParameter("dobtn");

		if (confirm.equals(value)) {
			String email =request.getParameter("email");

			// An empty email sends no redirect.
			if (email.length() > 0) {
				String password = uinfo.getPass(email);
				if (password.length()>0) {
					uinfo.sendPassEmail(email, password);
					response.sendRedirect("login.jsp");
				} else {
					String remindpassURL = "remindpass.jsp?Msg=" +
                        URLEncoder.encode("You have not registered with this email!", "UTF-8");
					response.sendRedirect(remindpassURL);
                }
			}
        } else if (cancel.equals(value)) {
            response.sendRedirect("login.jsp");
		}
	}

	/**
	 * Changes the password of the logged in user when the new password
	 * and its repetition agree, then redirects back to the editor.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void doChangePass (HttpServletRequest request,
            HttpServletResponse response)
        throws IOException, ServletException {
		String apply = "Apply";
		String value = request.getParameter("dobtn");
		if (apply.equals(value)) {
            HttpSession session = request.getSession();
			String email =(String)session.getAttribute("email");
			if (email == null) {
				throw new ServletException("Missing email");
			}
			String newpassword = request.getParameter("newpassword");
			if (newpassword == null) {
				throw new ServletException("Missing NewPassword");
			}
			String renewpassword = request.getParameter("renewpassword");
			if (renewpassword == null) {
				throw new ServletException("Missing RenewPassword");
			}

			String url = "";
			url = request.getRequestURL().toString();
			url = url.replaceFirst("process", "");
			url +="editor.jsp";

			// A mismatch or an empty new password returns to changepass.jsp with a message
			// instead.
			if (newpassword.equals(renewpassword) && renewpassword.length() > 0) {
				try {
					// The local variable hides the field and reads the instance stored in the
					// servlet context by init.
					DealUserInfo uinfo = (DealUserInfo)
                            getServletContext().getAttribute("uinfo");
					uinfo.changePass(newpassword,email);
					response.sendRedirect(url);
				} catch (Exception e) {
					throw new ServletException("error", e);
                }
			}
			else {
				String toUrl = request.getRequestURL().toString();
				toUrl = toUrl.replaceFirst("process", "");
                toUrl += "changepass.jsp" +
                        "?Msg=" +
                        URLEncoder.encode("Please verify your password", "UTF-8");
				response.sendRedirect(toUrl);
            }
        }
	}

	/**
	 * Registers the user kept in the session by doRegistry, marks the user
	 * as logged in and redirects to the editor with the intermediate document.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */
	private void doConfirm (HttpServletRequest request,
                            HttpServletResponse response)
        throws IOException, ServletException {
        String confirm = "Confirm";
        String cancel = "Cancel";
		String value = request.getParameter("dobtn");

		String email = "";

		if (confirm.equals(value)) {
			HttpSession session = request.getSession();
			String name = session.getAttribute("name").toString();

			String password = session.getAttribute("password").toString();
			String url = (String) session.getAttribute("url");
			String protocol = (String) session.getAttribute("protocol");
			String standard = (String) session.getAttribute("standard");
			String datasetId = (String) session.getAttribute("datasetId");
			String sourceId = (String) session.getAttribute("sourceId");
			String unitId = (String) session.getAttribute("unitId");

			// Registration proceeds only when the session holds an email whose email and password
			// do not already form an existing user. Otherwise the user is sent to login.
			if (session.getAttribute("email") != null &&
                    (session.getAttribute("email")==null ||
                    uinfo.isOldUser(session.getAttribute("email").toString(), password) <= 0)) {

				email = session.getAttribute("email").toString();
				try {
                    int userid = uinfo.registry(name, password,email);

					if(userid>0){
						String uddi;
						try{
							logger.info("URL"+url+"; protocol"+protocol);
							uddi = cormInfo.getCormUDDI(url, protocol).trim();
						}catch(Exception e){
							logger.info("No UDDI Key found in the CORM DB !! \n Please check your url !!");
							throw e;
						}

						// The session id is renewed here for the same reason as after a password
						// login.
						request.changeSessionId();
						session.setAttribute("validUser", userid+"");
						ProcessResult pr = new ProcessResult(this.logger, this.config, uddi,
								url, protocol, standard, datasetId, sourceId,
								unitId, userid);
						session.setAttribute("pr", pr);
						logger.info("pr created");
						String docStr = pr.getIntermediate();
						docStr = docStr.replaceAll("__tomcatpath__", this.tomcatPath);
						logger.info("xml intermediat");
						logger.debug(docStr);
						// Here both copies are stored escaped with replaceInvalidChar, and doEdit
						// reverses origxmlDoc with replaceInvalidCharBack before use.
						session.setAttribute("origxmlDoc", this.replaceInvalidChar(docStr));
						session.setAttribute("xmlDoc", this.replaceInvalidChar(docStr));
						session.setAttribute("protocol", protocol);
						String url_editor = "";
						url_editor = request.getRequestURL().toString().replaceFirst("process", "") +
                        "editor.jsp";
						response.sendRedirect(url_editor);
					} else {
						throw new ServletException("The user could not be registered");
					}

				} catch (Exception e) {
					logger.error("Servlet exception:"+e);
					throw new ServletException("error", e);
				}
			} else {
				doRedirectToLogin(request, response);
			}
		} else if (cancel.equals(value)) {
            response.sendRedirect("login.jsp");
        }
    }

	/**
	 * Handles the editor buttons: stores the edited document as an annotation,
	 * validates it, logs the user out or goes to the password change page.
	 *
	 * @param request request
	 * @param response response
	 * @throws java.io.IOException
	 * @throws javax.servlet.ServletException
	 */

	private void doEdit (HttpServletRequest request,
                         HttpServletResponse response)
        throws IOException, ServletException {

        String apply = "Apply";
        String validate = "Check";
        String cancel = "Cancel";
        String logout = "Logout";
        String changepass = "Change your password";

		String value = request.getParameter("dobtn");

        HttpSession session = request.getSession();
        String protocol = (String) session.getAttribute("protocol");
        String standard = (String) session.getAttribute("standard");
        ProcessResult pr = (ProcessResult) session.getAttribute("pr");
        // validUser was stored as the decimal string of the user id at login or confirm.
        int userid = Integer.parseInt(session.getAttribute("validUser").toString());
        String docStr = new String(request.getParameter("xmlDoc").getBytes("ISO-8859-1"), "UTF-8");
		session.setAttribute("email", session.getAttribute("email").toString());
		String vmessage="";

		if (apply.equals(value)) {

			String oldStr = session.getAttribute("origxmlDoc").toString();
			// This undoes every entity except "&amp;", so ampersands in the baseline stay escaped.
			oldStr = this.replaceInvalidCharBack(oldStr);
			docStr = docStr.replaceAll("&", "&amp;");
			String notesStr = new String(request.getParameter("notes").getBytes("ISO-8859-1"), "UTF-8");


			if(protocol.equalsIgnoreCase("biocase")){
            if(protocol.equalsIgnoreCase("biocase")){
                //validate
                Validator vd = new Validator(this.logger);
            //*** replace all SGML entities back to strings
            docStr = docStr.replaceAll("&amp;", "&");
            //*** replace all SGML strings to entities ( & to &amp; )
            docStr = docStr.replaceAll("&", "&amp;");
            //*** then validate docStr
                vd.validate(docStr);
                vmessage = vd.getMessage();

                //we transform these entities back for the user to be able to edit it
                docStr = this.replaceInvalidCharBack(docStr);

                session.setAttribute("VMessage", vmessage);
//save the docStr to the session
                session.setAttribute("xmlDoc", docStr);
                session.setAttribute("notes", new String(request.getParameter("notes").getBytes("ISO-8859-1"), "UTF-8"));

            }
                

				// setAttribute with a null value removes the attribute, so this branch is skipped
				// when the validator returned no message.
				if (session.getAttribute("VMessage") != null) {

					// The annotation is saved only for an XML document whose validator message is
					// exactly the valid text, ignoring case. Otherwise the editor shows the
					// message.
					if (docStr.startsWith("<?xml") & session.getAttribute("VMessage").
                            toString().equalsIgnoreCase("The edited XML file is valid!")) {

						// The revision returned for the original document is recorded on pr before
						// the annotation is created with it.
						long revision = pr.processSVN(true, oldStr, -1, "");
						pr.setOrigrevision(revision);
						pr.createAnnotation(standard, revision, notesStr, config, oldStr, docStr,
								this.dbConn, this.uinfo.getEmail(userid));

						// After a saved annotation the user is logged out. Clearing validUser
						// sends any further edit to login.
						if (session.getAttribute("validUser") != null) {
							session.setAttribute("validUser", null);
						}
						if (session.getAttribute("email") != null) {
							session.setAttribute("email", null);
						}
                        response.sendRedirect("success.jsp");

					} else {
                        String editorURL = "editor.jsp" +
                                "?Msg=" +URLEncoder.encode(vmessage, "UTF-8");
                        response.sendRedirect(editorURL);
                    }

				}else{
	                
					long revision = pr.processSVN(true, oldStr, -1, "");
					pr.setOrigrevision(revision);
                    pr.createAnnotation(standard, revision, notesStr, config, oldStr, docStr,
                            this.dbConn, this.uinfo.getEmail(userid));

					if (session.getAttribute("validUser") != null) {
						session.setAttribute("validUser", null);
                    }
					if (session.getAttribute("email") != null) {
						session.setAttribute("email", null);
					}

					response.sendRedirect("success.jsp");
				}
				
				
			} else {

				// Outside biocase nothing is validated. A document that does not start with
				// "<?xml" is stored with the notes only, and with null config and empty documents.
				if (docStr.startsWith("<?xml")) {

					long revision = pr.processSVN(true, oldStr, -1, "");
					pr.setOrigrevision(revision);
					pr.createAnnotation(standard, revision, notesStr, config, oldStr, docStr,
							this.dbConn, this.uinfo.getEmail(userid));
	//                delete the session attribute validUser
					if (session.getAttribute("validUser") != null) {
						session.setAttribute("validUser", null);
                    }
					if (session.getAttribute("email") != null) {
						session.setAttribute("email", null);
                    }
					response.sendRedirect("success.jsp");

				} else {
					long revision = pr.processSVN(true, oldStr, -1, "");

					pr.setOrigrevision(revision);

					pr.createAnnotation(standard, revision, notesStr, null, "", "",
							this.dbConn, this.uinfo.getEmail(userid));

					if (session.getAttribute("validUser") != null) {
						session.setAttribute("validUser", null);
                    }
					if (session.getAttribute("email") != null) {
						session.setAttribute("email", null);
                    }
					response.sendRedirect("success.jsp");
				}
			}

		}else if (cancel.equals(value)) {

            if (session.getAttribute("validUser") != null) {
				session.setAttribute("validUser", null);
            }
			if (session.getAttribute("email") != null) {
				session.setAttribute("email", null);
            }
			response.sendRedirect("login.jsp");
		} else if (logout.equals(value)) {
            if (session.getAttribute("validUser") != null) {
				session.setAttribute("validUser", null);
            }
			if (session.getAttribute("email") != null) {
				session.setAttribute("email", null);
            }
			response.sendRedirect("login.jsp");
		} else if (changepass.equals(value)) {
			response.sendRedirect("changepass.jsp");
		}

		// This runs after the button branches. Only "Check" reaches a redirect here, because it
		// matches none of the buttons above, so one response gets only one redirect.
		if(protocol.equalsIgnoreCase("biocase")){
			if (validate.equals(value)){
				// Both the session copy and the validated text have every & escaped.
				session.setAttribute("xmlDoc", docStr.replaceAll("&", "&amp;"));
				docStr = docStr.replaceAll("&", "&amp;");
//save the edited notes
				session.setAttribute("notes", new String(request.getParameter("notes").getBytes("ISO-8859-1"), "UTF-8"));
                Validator vd = new Validator(this.logger);
                vd.validate(docStr);
                vmessage = vd.getMessage();
                session.setAttribute("VMessage", vmessage);

                String editorURL = "editor.jsp" +
                        "?Msg=" +URLEncoder.encode(vmessage, "UTF-8");
                response.sendRedirect(editorURL);
            }
        }
        
}
	
	
	/**
	 * A relative target without an authority is local, e.g. "editor.jsp". "//example.org/x" has no
	 * scheme but has an authority, so it is rejected. An absolute target must be http or https
	 * with the same host as the request, compared ignoring case and without the port. Unparsable
	 * targets are rejected.
	 */
	private boolean isLocalURL(String target, HttpServletRequest request) {
		try {
			URI uri = new URI(target);
			if (uri.getScheme() == null) {
				return uri.getRawAuthority() == null;
			}
			return ("http".equalsIgnoreCase(uri.getScheme())
					|| "https".equalsIgnoreCase(uri.getScheme()))
					&& request.getServerName().equalsIgnoreCase(uri.getHost());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * & must be replaced first. Otherwise the & of the entities added afterwards would be escaped
	 * again, e.g. "<" would become "&amp;lt;".
	 */
	private String replaceInvalidChar(String givenString) {
	    givenString = givenString.replaceAll("&", "&amp;");
	    givenString = givenString.replaceAll(">", "&gt;");
	    givenString = givenString.replaceAll("<", "&lt;");
	    givenString = givenString.replaceAll("'", "&apos;");
	    givenString = givenString.replaceAll("\"", "&quot;");
	    return givenString;
	}

	/**
	 * "&amp;" is deliberately left as it is. For example, "a<b & c" becomes "a&lt;b &amp; c"
	 * through replaceInvalidChar, then "a<b &amp; c" through this method.
	 */
	private String replaceInvalidCharBack(String givenString) {
	    givenString = givenString.replaceAll("&gt;", ">");
	    givenString = givenString.replaceAll("&lt;", "<");
	    givenString = givenString.replaceAll("&apos;", "'");
	    givenString = givenString.replaceAll("&quot;", "\"");
	    return givenString;
	}

/**
 * Writes one line per record as time, two spaces, level, a tab and the raw message ending in CRLF,
 * e.g. "09:05:07.042  INFO\tstarted\r\n". getMessage is used unformatted, so record parameters are
 * not substituted.
 */
class myFormatter extends SimpleFormatter {
  // time + msg
  final  SimpleDateFormat time_pattern = new SimpleDateFormat("HH:mm:ss.SSS");

  @Override
  public String format(LogRecord record) {
    return new StringBuilder()
      .append(time_pattern.format(new Date(record.getMillis())))
      .append("  ")
      .append(record.getLevel())
      .append("\t").append(record.getMessage())
      .append("\r\n")
      .toString();


  }

}

}
