/*
 * Looks up the registry binding key of a data source by its access point. It uses a JDBC
 * connection that must be supplied through setConn before getCormUDDI is called.
 */
package feedback;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class CormInfo implements Serializable

{
	private static final long serialVersionUID = -9042548598628243282L;
	private Connection dbConn;
	private Config conf;
	private Logger logger;
	
	public CormInfo(Logger logger,Config conf) 
	{
		this.conf = conf;
		this.logger = logger;
		
	}
	
	public void setConn(Connection dbConn)
	{
		this.dbConn = dbConn;
	}

	public Config getConf() {
		return conf;
	}
	
	/**
	 * Synchronized so that calls sharing this instance's connection run one at a time. Returns
	 * null when no row matches or the query fails.
	 */
	public synchronized String getCormUDDI(String url,String protocol){
			
			String uddi = null;
			
			String url_new = null;
			
			if(protocol.equalsIgnoreCase("biocase"))
				url_new = url;
			
			// digir access points carry a prefix up to '@'
			if(protocol.equalsIgnoreCase("digir"))
				url_new = url.substring(url.indexOf("@")+1);
			
			try{				 
					// For a protocol other than biocase or digir, the parameter is bound as null;
					// an equality test against NULL matches no row, so the result is null. A digir
					// URL without '@' is used whole, because indexOf returns -1 and substring(0)
					// keeps the full string.
					String sql = "select uddi_binding_key from registry.datasource where access_point=?";
						PreparedStatement st = dbConn.prepareStatement(sql);
						st.setString(1, url_new);
						ResultSet rs = st.executeQuery();
			
						// Only the first matching row is read.
						if(rs.next())
						{
							uddi = rs.getString("uddi_binding_key");
						}
						
						rs.close();
						st.close();
			} catch (SQLException e){
				e.printStackTrace();
				logger.error("Annotation DB: Error to query the uddi");
			}
			
			return uddi;
		}

}
