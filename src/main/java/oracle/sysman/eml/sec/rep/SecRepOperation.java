/*
 * Reads and writes rows of the EM_IPW_INFO repository table, stores agent keys through the EM_SEC
 * package and tests sysman logins. Most methods either take the ConnectionService's private
 * connection or open a new one through ConnectionHelper with the given user, password and connect
 * string, setting the EM key in it when a manager value is given. storeAgentKey uses only the
 * private connection, while ipwWrite and checkSysmanPwd use only the credentials. Every method
 * releases its connection in a finally block, so no connection or statement outlives a call and
 * the methods can be called in any order.
 */
package oracle.sysman.eml.sec.rep;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;
import oracle.sysman.emSDK.conf.ConfigManager;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.eml.sec.util.SecConstants;
import oracle.sysman.util.jdbc.ConnectionHelper;
import oracle.sysman.util.jdbc.JDBCUtil;

import org.apache.log4j.Category;

public class SecRepOperation implements SecConstants
{  

  /**
   * Shared logger; in this class only checkSysmanPwd writes to it, to record login failures.
   */
  public static final Category m_log = Category.getInstance("sec.SecRepOperation");




  public SecRepOperation()
  {
  }


  /**
   * Same check with a null manager, so a newly opened connection gets no EM key set in it.
   */
  public  boolean isIpwInstalled( boolean p_bPrivateConnection, 
                                  String p_sSysmanUser,
                                  String p_sSysmanPwd,
                                  String p_sConnectString,
                                  ConnectionService p_ConnSvr) throws Exception
  {
    return isIpwInstalled(p_bPrivateConnection,p_sSysmanUser,p_sSysmanPwd,p_sConnectString,p_ConnSvr,null);
  }

    // Uses the service's private connection, or else opens a connection with the
    // given credentials and sets the EM key in it when a manager is given.
  public  boolean isIpwInstalled( boolean p_bPrivateConnection,
                                  String p_sSysmanUser,
                                  String p_sSysmanPwd,
                                  String p_sConnectString,
                                  ConnectionService p_ConnSvr,
                                  String p_manager) throws Exception
  {
    /*
      Returns 'true' if a password is installed, 'false' otherwise 
    */

    OracleConnection  conn       = null;
    
    Statement   stmt       = null;
    ResultSet   rst		   = null;

    // Stays false when no connection, statement or result set is obtained.
    boolean       bret          = false;


    try
    {
      if ( p_bPrivateConnection )
      {
        conn = (OracleConnection)p_ConnSvr.getPrivateConnection();
      }
      else
      {
        // Loads the Oracle JDBC driver before ConnectionHelper opens a connection; if the class is
        // missing, ClassNotFoundException is thrown and passed on to the caller.
        Class.forName("oracle.jdbc.OracleDriver");
        conn = (OracleConnection)ConnectionHelper.getConnection(p_sSysmanUser, p_sSysmanPwd, p_sConnectString);
        if (p_manager != null)
          ConfigManager.setEmKeyInConnection(conn,p_manager);
      }

      if (conn != null)
      {
        stmt = conn.createStatement();
        if (stmt != null)
        {
	        String query = "select count(*) from EM_IPW_INFO";
	                           													

		    rst = stmt.executeQuery(query);
		    if (rst != null)
		    {
				rst.next();
				int numods = rst.getInt(1);
				rst.close();
				
		    	// A count of 0 gives false and any count of 1 or more gives true, e.g. three rows
		    	// give true.
		    	if( numods >= 1 )
				{
					bret = true;
				}
		    }
        }
      }
    
    }
    catch (Exception ex)
    {
      // Rethrows the exception unchanged, and the finally block below still runs first.
      throw ex;
    }
    finally
    {
      JDBCUtil.close(rst);
      // The connection is handed to JDBCUtil.close here whether it came from the service or was
      // newly opened.
      JDBCUtil.close(conn,stmt);
    } 
    
    return bret;
  }


  // Returns one list per row: the first four columns as strings, then the date.

  public  ArrayList getIpwRows( boolean p_bPrivateConnection, 
                                   String p_sSysmanUser,
                                   String p_sSysmanPwd,
								   String p_sConnectString,
								   ConnectionService p_ConnSvr,
								   String p_manager) throws Exception
  {
    
    // Returned empty when no connection is obtained or the cursor yields no rows.
    ArrayList     ar;
    ar = new ArrayList();

    OracleConnection  conn       = null;
    OracleCallableStatement        stmtGet   = null;
	ResultSet rst = null;
    
    
    try
    {
  		if ( p_bPrivateConnection)
 		{
         conn = (OracleConnection)p_ConnSvr.getPrivateConnection();
 		}

        else
        {
          Class.forName("oracle.jdbc.OracleDriver");
          conn = (OracleConnection)ConnectionHelper.getConnection(p_sSysmanUser, p_sSysmanPwd, p_sConnectString);
          if (p_manager != null)
            ConfigManager.setEmKeyInConnection(conn,p_manager);
    	}

	
	
		if (conn != null)
		{
    		String query = "BEGIN EM_SEC.GET_IPW_INFO(?); END;";
    		stmtGet = (OracleCallableStatement)conn.prepareCall(query);
    		if(stmtGet != null )
    		{

    			stmtGet.clearParameters(); 
    			// Parameter 1 is an OUT REF CURSOR filled by EM_SEC.GET_IPW_INFO; it has to be
    			// registered before execute so that getCursor(1) can read it afterwards.
    			stmtGet.registerOutParameter(1, OracleTypes.CURSOR);
				stmtGet.execute();

				rst = stmtGet.getCursor(1);

    			 
				while (rst != null &&  rst.next())
				{
					ArrayList intAr = new ArrayList();
					
					// JDBC columns are 1-based, so i from 1 to 4 reads the four string columns,
					// and the date is read from column 5.
					for(int i=1;i<5;++i)
					{
						intAr.add(rst.getString(i));
					}
					intAr.add(rst.getDate(5));
					ar.add(intAr);
					
				} //end WHILE
    		}
    	


		}
    	
    }
    catch (Exception ex)
    {
      throw ex;
    }
    finally
    {
      JDBCUtil.close(rst);
      JDBCUtil.close(conn,stmtGet);
    } 
    
    return ar;
  }



  /**
   * Deletes the EM_IPW_INFO rows whose pwd_idx equals _pidx. Returns true once the delete runs,
   * even when it matches no row, and false when any exception is caught.
   */
  public boolean removeIpwRow(  String _pidx, 
								boolean p_bPrivateConnection, 
                                String p_sSysmanUser,
                                String p_sSysmanPwd,
                                String p_sConnectString,
                                ConnectionService p_ConnSvr,
                                String p_manager) 
  {
    boolean       bSuccess      = false;
    OracleConnection    conn        	    = null;
    PreparedStatement   p_st   	            = null;
    try
    {
      if (p_bPrivateConnection)
      {
        conn = (OracleConnection)p_ConnSvr.getPrivateConnection();
      }
      else
      {
        Class.forName("oracle.jdbc.OracleDriver");
        conn = (OracleConnection)ConnectionHelper.getConnection(p_sSysmanUser, p_sSysmanPwd, p_sConnectString);
        if (p_manager != null)
          ConfigManager.setEmKeyInConnection(conn,p_manager);
      }
    
        
      if (conn != null)
      {
        String plsql="delete from EM_IPW_INFO where pwd_idx = ?";
        p_st = conn.prepareStatement(plsql);
        if (p_st != null)
        {
          	p_st.setString(1,_pidx);
          	p_st.execute();
			bSuccess = true;
        }
        
      }
    
    }
    catch (Exception e)
    {
      bSuccess = false;
    }
    finally
    {
      JDBCUtil.close(conn,p_st);
    } 
    return bSuccess;
  }
  
  
  

  /**
   * Returns "OK" after EM_SEC.SET_AGENT_KEY has run with host, port and key in that order.
   * Otherwise it returns the error prefix, with the exception message added when one was thrown.
   */
  public String storeAgentKey( String _host, String _port, String _key, ConnectionService p_ConnSvr )
  {

	  String       bSuccess      = "Repository Storage Error:";

	  // Any null argument returns the bare prefix without touching the repository.
	  if( p_ConnSvr == null || _host == null || _port == null || _key == null ) 
	  {
		  return bSuccess;
	  }

	  OracleConnection    conn        	        = null;
	  OracleCallableStatement   p_st   	            = null;
	    
	  try
	  {
				
		  String  hostportstmt = "BEGIN EM_SEC.SET_AGENT_KEY(?,?,?); END;";


		  conn = (OracleConnection) p_ConnSvr.getPrivateConnection();

		  if (conn != null)
		  {
            p_st   = (OracleCallableStatement)conn.prepareCall(hostportstmt);

		  	if (p_st != null)
		  	{
		    	p_st.clearParameters();
                p_st.setString(1,_host);
                p_st.setString(2,_port);
			    p_st.setString(3,_key);

				p_st.execute();
				bSuccess = "OK";  
        	} 
        
      	}
    
    }
    catch (Exception e)
    {
    	 // The exception message is appended to the prefix, so the caller gets the prefix followed
    	 // by the error text.
    	 bSuccess += e.getMessage();
    	 e.printStackTrace();
    }
    finally
    {
      JDBCUtil.close(conn,p_st);
    } 
    return bSuccess;

  }





  /**
   * Calls EM_SEC.SET_IPW with values[0] to values[3] and the date inside one transaction. Returns
   * true on completion; any failure is thrown to the caller.
   */
  public  boolean ipwWrite(   String p_sSysmanUser,
     							String p_sSysmanPwd,
     							String p_sConnectString,
								String [] values,
								Date date,
								String p_manager) throws Exception

  { 
    
    boolean retval = true;
	  
    Class.forName("oracle.jdbc.OracleDriver");
    OracleConnection conn        = null;
    OracleCallableStatement   stmt        = null;
    try
    {
    	conn =(OracleConnection)ConnectionHelper.getConnection(p_sSysmanUser, p_sSysmanPwd, p_sConnectString);
        // With auto-commit off, the call becomes permanent only at the commit below; an exception
        // thrown before it skips the commit.
        conn.setAutoCommit(false);
        if (p_manager != null)
          ConfigManager.setEmKeyInConnection(conn,p_manager);
    	String sql = "BEGIN EM_SEC.SET_IPW(?,?,?,?,?); END;";
    	stmt = (OracleCallableStatement)conn.prepareCall( sql );
    	// values needs at least four entries, otherwise ArrayIndexOutOfBoundsException is thrown
    	// and passed on. When values is null the call is skipped, but the commit still runs.
    	if( stmt !=null && values != null)
    	{
    		stmt.clearParameters();
    	
    		stmt.setString(1,values[0]); 
            stmt.setString(2,values[1]);
            stmt.setString(3,values[2]);
            stmt.setString(4,values[3]);
            stmt.setDate(5,date);

            
            stmt.execute();
    		
    	}

      	conn.commit();
    
    }
    catch (Exception e)
    {
      throw e;
    }
    finally
    {
      JDBCUtil.close(conn,stmt);
    } 
    return retval;
    
  }

	/**
	 * Tries to log in with the given credentials and returns 0 when a connection opens, 1 for
	 * Oracle error 1017 and 2 for any other SQLException. Exceptions that are not SQLExceptions
	 * propagate to the caller.
	 */
	public int checkSysmanPwd(  String p_sSysmanUser,
                                String p_sSysmanPwd,
                                String p_sConnectString) throws Exception
  {
  	int bSuccess = 2;
  	  Connection conn = null;
  	Class.forName("oracle.jdbc.OracleDriver");	
  	try
  	{
  		conn = ConnectionHelper.getConnection(p_sSysmanUser, p_sSysmanPwd, p_sConnectString);
  	}
  	catch (SQLException sqe)
  	{
  		m_log.error(sqe.toString());
  		if(sqe.getErrorCode() == 1017)
  		  bSuccess = 1; //invalid password
  		else
  		  bSuccess = 2; //some kind of error (db issues)
  	}
  	finally
  	{
  		try
  		{
  			// The connection is used only to prove the login works, so it is closed at once, and
  			// success is recorded only after a connection was actually obtained.
  			if(conn != null)
  			{
  				conn.close();
  				bSuccess = 0;  //success
  			}  			  			
  		}
      	// cannot do much when close() failed
  		catch(SQLException tsqe)
  		{
  		}  		
  	}
  	return bSuccess;
  }

}
