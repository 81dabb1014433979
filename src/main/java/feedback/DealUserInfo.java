/*
 * Manages user accounts in a user_registry table and sends users emails about registration and
 * passwords. The database methods share one JDBC connection set through setConn, which must be
 * called before any of them. Each of these methods catches SQLException, logs it and returns a
 * sentinel, -1 or an empty string, instead of throwing. The mail host and sender address are read
 * from Config once in the constructor and reused for every message. registry first gets a new id
 * from the database function newuserid through nextFreeId, then inserts the row.
 */
package feedback;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class DealUserInfo implements Serializable {


	private static final long serialVersionUID = -2778211027390318380L;
	
	private java.sql.Connection dbConn;
	private Config conf;
	
	private Properties props;
	private String host;
	private String from;
	private Session mailSession;
	private Message msg;
	private Logger logger;

	public DealUserInfo(Logger log,Config conf) 
	{
		this.conf = conf;
		host = this.conf.getHost();
		from = this.conf.getSender();
		logger = log;
	}

	public void setConn(Connection dbConn)
	{
		this.dbConn = dbConn;
	}

	public Config getConf() {
		return conf;
	}

	/**
	 * Returns the user_id of the first row whose email and password both match. Returns -1 when no
	 * row matches or the query fails.
	 */
	public synchronized int isOldUser(String email, String password){

		int userid = -1;

		try
		{     
			String sql = "SELECT user_id FROM user_registry WHERE email = ? AND password = ?";

			PreparedStatement st  = dbConn.prepareStatement(sql);
			st.setString(1, email);
			st.setString(2, password);
			ResultSet rs = st.executeQuery();

			if(rs.next())
			{
				userid = rs.getInt("user_id");
			}
			rs.close();  rs = null;
			st.close();  st = null; 

			logger.info("User already exist!");

		}
		catch (SQLException e){
			e.printStackTrace();
			logger.error("error when check isOldUser!");
			userid = -1;
		}

		return userid;

	}
	
	/**
	 * An empty result means either that no row has this email or that the query failed; callers
	 * cannot tell the two apart.
	 */
	public synchronized String getPass(String email){
		String password ="";
		
		try
		{     
			String sql = "SELECT password FROM user_registry WHERE email = ?";

			PreparedStatement st = null;
			st = dbConn.prepareStatement(sql);
			st.setString(1, email);
			ResultSet rs = null;
			rs = st.executeQuery();

			if(rs.next())
			{
				password = rs.getString("password");

			}
			rs.close();  rs = null;
			st.close();  st = null; 

			logger.info("Email already exist!");
		}catch (SQLException e){
			e.printStackTrace();
			logger.error("error when get OldPass!");
			password = "";
		}

		return password;

	}
	
	/**
	 * Returns "" both for an unknown id and for a database error.
	 */
	public synchronized String getEmail(int userid){
		String email ="";
		
		try
		{     
			String sql = "SELECT email FROM user_registry WHERE user_id = ?";

			PreparedStatement st = null;
			st = dbConn.prepareStatement(sql);
			st.setInt(1, userid);
			ResultSet rs = null;
			rs = st.executeQuery();

			if(rs.next())
			{
				email = rs.getString("email");

			}
			rs.close();  rs = null;
			st.close();  st = null; 

			logger.info("User found");
		}catch (SQLException e){
			e.printStackTrace();
			logger.error("error when get user email!");
			email = "";
		}

		return email;

	}
	
	/**
	 * Updates every row with this email. An unknown email changes nothing and raises no error, and
	 * a failure is only logged.
	 */
	public synchronized void changePass(String pass, String email){

		try
		{     
			String sql = "Update user_registry SET password = ? WHERE email = ?";

			PreparedStatement st = null;
			st = dbConn.prepareStatement(sql);
			st.setString(1, pass);
			st.setString(2, email);
			st.executeUpdate();


			st.close();  st = null; 

			logger.info("Password changed!");
		}catch (SQLException e){
			e.printStackTrace();
			logger.error("error when change password!");
		}

	}
	
	/**
	 * The confirmation URL is joined into the HTML body exactly as given, as the href of the link.
	 */
	public void sendRegEmail(String email, String confirmUrl){
		
		String subject = "Registry for annotation";
		
		String content = "Hello,<br>You have registered to make an annotation. Please confirm your request by clicking on the link below."
				+ "<br>This confirmaiton step helps us to avoid false account creation requests and inaccurate email contact information."+
				"<br><br><a href="+confirmUrl+">Click here to verify your registration</a> <br><br>" +
				"thank you!";		
		
		sendEmail(email,subject,content);
		
		logger.info("an email has been sent to the user for confirming registration!");
	}
	
	public void sendPassEmail(String email, String password){
		String subject = "Your Password for Annotation";
		
		String content = "Hello,<br><br>Your password is: "+password+"<br><br>"+
				"Please use this password to login!<br><br>"
				+"thank you!";
		sendEmail(email,subject,content);
		
		logger.info("an email has been sent to the user for reminding password!");
		
	}
	
	/**
	 * A new mail Session is built on each call from the configured host. The sender is shown with
	 * the display name Feedback, and the body is sent as HTML. Failures are printed and swallowed,
	 * so the callers' info messages are logged whether or not sending succeeded.
	 */
	private void sendEmail(String email, String subject, String content){
		
		
		try{
			Properties props = new Properties();
			props.put("mail.host", host);
			Session mailConnection = Session.getInstance(props);
			
			Message msg = new MimeMessage(mailConnection);
			
			Address fromAddress = new InternetAddress(from, "Feedback");
            Address recipient = new InternetAddress(email);
            msg.setFrom(fromAddress);
            msg.setRecipient(Message.RecipientType.TO, recipient); 
            msg.setSubject(subject);
            msg.setContent(content, "text/html");
			Transport.send(msg);    
			logger.info("finished to send email to "+email);
			} catch (Exception e) {
	            e.printStackTrace();
	        }
		
		
	}
	
	public int registry(String name, String password, String email){
		
		
		// A negative id means no id could be generated; it is returned at once, before any insert
		// is tried.
		int userid = nextFreeId();
		if (userid < 0)
			return userid;
		String sql = "INSERT into user_registry(user_id, name, password, email) values (?, ?, ?, ?)";
		
		try{
			PreparedStatement pstmt = null;
			pstmt = dbConn.prepareStatement(sql);
			pstmt.setInt(1, userid);
			// An empty string is stored as SQL NULL rather than as empty text. A null argument
			// throws a NullPointerException here, which is not caught.
			if (name.equals(""))
				pstmt.setNull(2, Types.VARCHAR);
			else
				{pstmt.setString(2, name);}
			if (password.equals(""))
				pstmt.setNull(3, Types.VARCHAR);
			else
				{pstmt.setString(3, password);}
			if (email.equals(""))
				pstmt.setNull(4, Types.VARCHAR);
			else
				{pstmt.setString(4, email);}			
		
			pstmt.executeUpdate();
			pstmt.close(); pstmt = null;
			logger.info("a new user has been registered!");
		}
		catch (SQLException e)
		{ 
			logger.error("SQL exception when inserting a new user!");
			e.printStackTrace();
			userid = -1;
		}
		// Returns the new id on success and -1 if the insert failed.
		return userid;

	}

private int nextFreeId(){
		
		int newId = -1;
		String theQuery = "SELECT newuserid()";
		
		Statement stmt;
		try{
			stmt = null; 
			stmt = dbConn.createStatement();
			ResultSet idRs = null;
			idRs = stmt.executeQuery(theQuery);
			// If the function returns no row, getInt throws SQLException, the catch logs it, and
			// newId stays -1.
			idRs.next();
			newId = idRs.getInt(1);
			logger.info("New user id from sql function: "+newId);
			stmt.close(); stmt = null;
			idRs.close(); idRs = null;
		}
		catch (SQLException e)
		{ logger.error("Exception when trying to generate a new id for table: ");
		e.printStackTrace();}
		
		return newId;
		
	}
	
	
	
}
