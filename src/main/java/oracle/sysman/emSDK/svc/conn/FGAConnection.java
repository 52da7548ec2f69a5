/*
 * Wraps a pooled Oracle connection so that building it runs a stored procedure call on the
 * database session. That call records the calling user, optionally with a key, or a view user with
 * its credentials, and is committed at once. The main constructor chooses one of four calls from
 * its flags: the view-user call, the keyed user call, the plain user call, or, when the context is
 * not to be set, only the key call. close() either ends the connection or does nothing, depending
 * on the override flag. fgaClose() commits and then closes the wrapped connection.
 */
package oracle.sysman.emSDK.svc.conn;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleConnection;
import oracle.sysman.util.jdbc.ConnectionListenerManager;
import oracle.sysman.util.jdbc.ConnectionWrapper;
import oracle.sysman.util.jdbc.JDBCUtil;

class FGAConnection extends ConnectionWrapper {
   /**
    * When true, close() is a no-op and the connection ends only through fgaClose().
    */
   private boolean m_overrideClose = false;
   private boolean m_viewConn = false;
   private String m_viewUser = null;
   private String m_viewPwd = null;

   /**
    * Operation codes bound as the identifier argument of the procedures: 1 sets the user, 2 clears
    * it.
    */
   private final static int SET_IDENTIFIER_OP = 1;
   private final static int CLEAR_IDENTIFIER_OP = 2;
   // constructors

   public FGAConnection(OracleConnection realConn, ConnectionListenerManager connectionListenerManager) throws SQLException {
      // Traced defaults: no user, close overridden, no view user, no key, context set; the chain
      // ends in _setEMContext(null), the two-argument call.
      this(realConn, connectionListenerManager, null, true, false, null, null, false, null);
   }

   public FGAConnection(OracleConnection realConn, ConnectionListenerManager connectionListenerManager, String usr, boolean overrideClose, boolean viewConn, String viewUser, String viewPwd, boolean setEmKey, String emKey) throws SQLException {
      // Always passes setContext as true.
      this(realConn, connectionListenerManager, usr, overrideClose, viewConn, viewUser, viewPwd, true, setEmKey, emKey);
   }

   // setContext decides whether the user context is set on the database session
   public FGAConnection(OracleConnection realConn, ConnectionListenerManager connectionListenerManager, String usr, boolean overrideClose, boolean viewConn, String viewUser, String viewPwd, boolean setContext, boolean setEmKey, String emKey) throws SQLException {
      // The setup calls below use this wrapper's prepareCall and commit, so the wrapper must be
      // built before they run.
      super(realConn, connectionListenerManager);
         if (setContext)
           {
           
             // The view-user case takes precedence over the key, so a view connection always uses
             // the five-argument call and passes emKey to it even when setEmKey is false.
             if(viewConn)
             {    
                 
                 _setEMViewUserContext(usr, viewUser, viewPwd, emKey);
             }
             else if(setEmKey) {
                 _setEMContext(usr, emKey);
               }
             else {
                 _setEMContext(usr);
             }
           }
          else{
              // Without setContext only the key call can run, and only for a non-view connection;
              // a view connection built with setContext false makes no database call.
              if(setEmKey && !viewConn)
                  _setEMKey( emKey);
          }
      // Fields are assigned only after the session call returns; if it throws, construction fails
      // and no wrapper exists.
      m_viewConn = viewConn;
      m_viewUser = viewUser;
      m_viewPwd = viewPwd;
      m_overrideClose = overrideClose;
   }
   
   public FGAConnection(OracleConnection realConn, ConnectionListenerManager connectionListenerManager, String usr, boolean overrideClose,  boolean setEmKey, String emKey) throws SQLException {
      // A non-view connection whose context is always set.
      this(realConn, connectionListenerManager, usr, overrideClose, false, null, null, setEmKey, emKey);
   }
 
   public void close() throws SQLException  {
      if ( !m_overrideClose )
         fgaClose();
   }

   /**
    * A failing commit is printed and swallowed, so the wrapped connection is still closed.
    */
   public void fgaClose() throws SQLException  {
      try {
         commit();
      }catch(SQLException e) {
         e.printStackTrace();
      }  
      super.close();
   }

   private void _setEMContext(String username, String emKey) throws SQLException {
      String sql = "begin setEMUserContext(?, ?, ?); end;";
      // Checked before any statement is prepared, so a missing key fails without a database round
      // trip.
      if (emKey==null) {
           throw new SQLException("EM Key is Missing");
      }
      CallableStatement cstmt = null;
      ResultSet result = null;

      try {
         cstmt = prepareCall( sql );
         cstmt.setString(1, username );    
         cstmt.setInt(2, SET_IDENTIFIER_OP);
         cstmt.setString(3, emKey);
         result = cstmt.executeQuery();
         commit();
      } catch ( SQLException ex) {
         ex.printStackTrace();
         // Rethrown after printing, so the constructor and the cache above it see the failure.
         throw ex;
      } finally {
         // The statement and the result, which may still be null, are closed here on every path.
         JDBCUtil.close( cstmt, result );
      }
   }

   private void _setEMContext(String username) throws SQLException { 
      String sql = "begin setEMUserContext(?, ?); end;";

      CallableStatement cstmt = null;
      ResultSet result = null;

      try {
         cstmt = prepareCall( sql );
         cstmt.setString(1, username );    
         cstmt.setInt(2, SET_IDENTIFIER_OP);
         result = cstmt.executeQuery();
         commit();
      } catch ( SQLException ex ) {
         ex.printStackTrace();
         throw ex;
      } finally {
         JDBCUtil.close( cstmt, result );
      }
   }

   private void _clearEMContext() {
      // The user argument is fixed to null; only the clear code is bound.
      String sql = "begin setEMUserContext(null, ?); end;";
      CallableStatement cstmt = null;
      ResultSet result = null;

      try {
         cstmt = prepareCall( sql );
         cstmt.setInt(1, CLEAR_IDENTIFIER_OP);
         result = cstmt.executeQuery();
         commit();
      } catch ( SQLException ex ) {
         // Failures are ignored; the finally block still closes the statement.
         return;
      } finally {
         JDBCUtil.close( cstmt, result );
      }

   }


   private void _setEMViewUserContext(String username, String viewUser, String viewPwd, String emKey) throws SQLException { 
      // Binds, in order: user, operation code, view user, view password, key.
      String sql = "begin SETEMVIEWUSERCONTEXT(?, ?, ?, ?, ?); end;";

      CallableStatement cstmt = null;
      ResultSet result = null;

      try {
         cstmt = prepareCall( sql );
         cstmt.setString(1, username );    
         cstmt.setInt(2, SET_IDENTIFIER_OP);
         cstmt.setString(3, viewUser); 
         cstmt.setString(4, viewPwd);
         cstmt.setString(5, emKey);
         
         result = cstmt.executeQuery();
         commit();
      } catch ( SQLException ex) {
         ex.printStackTrace();
         throw ex;
      } finally {
         JDBCUtil.close( cstmt, result );
      }
   }

   private void _clearEMViewUserContext(String viewUser, String viewPwd) {
      // The clear variant binds the operation code, view user and view password, with the user
      // fixed to null.
      String sql = "begin SETEMVIEWUSERCONTEXT(null, ?,?,?); end;";
      CallableStatement cstmt = null;
      ResultSet result = null;

      try {
         cstmt = prepareCall( sql );
         cstmt.setInt(1, CLEAR_IDENTIFIER_OP);
         cstmt.setString(2, viewUser); 
         cstmt.setString(3, viewPwd);
         result = cstmt.executeQuery();
         commit();
      } catch ( SQLException ex ) {
         ex.printStackTrace();
         return;
      } finally {
         JDBCUtil.close( cstmt, result );
      }

   }
   /**
    * Passes the EM key to MGMT_TIME_SYNC.setTimeCoff.
    */
   private void _setEMKey(String emKey) throws SQLException {
      String sql = "begin MGMT_TIME_SYNC.setTimeCoff(?); end;";
      // Same missing-key check as the keyed context call, again made before anything is prepared.
      if (emKey==null) {
           throw new SQLException("EM Key is Missing");
      }
      CallableStatement cstmt = null;
      ResultSet result = null;

      try {
         cstmt = prepareCall( sql );
         cstmt.setString(1, emKey);
         result = cstmt.executeQuery();
         commit();
      } catch ( SQLException ex) {
         ex.printStackTrace();
         throw ex;
      } finally {
         JDBCUtil.close( cstmt, result );
      }
   }

}
