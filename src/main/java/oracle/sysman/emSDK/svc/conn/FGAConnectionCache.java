/*
 * Hands out FGAConnection wrappers over connections from the parent cache and remembers, per
 * physical connection, which user and context type ("FULL" or "VIEW") were last set and whether
 * the key call has run. A request for the same user and type on a connection skips the context
 * call, and any change makes it run again. Three hashtables share one string key taken from the
 * physical connection. A view request marks the key as not sent, so the next full request with a
 * key sends it again. If building a wrapper fails, discard drops all three entries, closes the
 * connection and releases it.
 */
package oracle.sysman.emSDK.svc.conn;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Properties;

import oracle.jdbc.OracleConnection;
import oracle.sysman.util.jdbc.ConnectionCache;
import oracle.sysman.util.jdbc.ConnectionListener;
import oracle.sysman.util.jdbc.DefaultConnectionListener;

class FGAConnectionCache extends ConnectionCache {
   
   public FGAConnectionCache(String url, String user, String password, int maxLimit) throws SQLException { 
      // Uses a DefaultConnectionListener and, through the next constructor, empty Properties.
      this(url, user, password, maxLimit, new DefaultConnectionListener());
   }

   public FGAConnectionCache(String url, String user, String password, int maxLimit, ConnectionListener cl) throws SQLException { 
      this(url, user, password, new Properties(), maxLimit, cl);
   }

   public FGAConnectionCache(String url, String user, String password, Properties info, int maxLimit, ConnectionListener cl) throws SQLException { 
      super(url,user,password,info,maxLimit,false,cl);
   }

   /**
    * Physical connection key to the user last set on that session.
    */
   private Hashtable contextHash = new Hashtable();
   /**
    * Physical connection key to "FULL" or "VIEW", the kind of context last set.
    */
   private Hashtable contextTypeHash = new Hashtable();
   /**
    * Physical connection key to whether the key call has been sent since the last view request.
    */
   private Hashtable emKeySetHash = new Hashtable();
   private String viewType = new String("VIEW");
   private String fullType = new String("FULL");
       
   public FGAConnection getFGAConnection(String username, boolean overrideClose,
                                         boolean setEmKey, String emKey) throws SQLException {
       
     FGAConnection fgaconn = null; 
     String currentUser = null;
     boolean needSetKey = false;
       String currentContextType = null;  
     this._printConnectionStat();
       Connection unwrapped = this.getUnwrappedConnection();
       // The cache returns null under load; this becomes a retryable SQLException before anything
       // is recorded.
       if (unwrapped == null) // back pressure from server, could not store request
         throw new SQLException("Server Busy, Unable to store request. Retry");
       OracleConnection conn = (OracleConnection)unwrapped;
     // The string form of conn._getPC() keys all three tables.
     String key = conn._getPC().toString(); 
     try {
       if (key != null)
       {
         currentUser = (String)contextHash.get(key);
         currentContextType = (String)contextTypeHash.get(key);
         // The key call is sent only when the entry is missing or false. Example: the first keyed
         // request on a connection stores true and sets needSetKey; a second one finds true and
         // skips the call.
         if(setEmKey )
         {
           if (emKey==null) {
             // Thrown inside the try, so discard still closes and releases the connection.
             throw new SQLException("EM Key is Missing");
           }
           Boolean val = (Boolean)emKeySetHash.get(key);
           if (val == null)
           {
             emKeySetHash.put(key, new Boolean(true));
             needSetKey = true;
           }
           else if (!val)
           {
             emKeySetHash.put(key, new Boolean(true));
             needSetKey = true;
           }
         }
       }
       
     // The tables are updated before the connection is built; if the constructor then throws,
     // discard forgets them with the connection.
     if (currentUser == null) {
       if(key != null)
       {
           contextHash.put(key, username);
           contextTypeHash.put(key, fullType);
       }
        fgaconn = new FGAConnection(conn, this, username, overrideClose, needSetKey, emKey);
     }
     else if (!currentUser.equals(username) || !fullType.equals(currentContextType)) {
       contextHash.put(key, username);
       contextTypeHash.put(key, fullType);
        fgaconn = new FGAConnection(conn, this, username, overrideClose, needSetKey, emKey);
     }
     else 
     { // same user and context type: the context is not set again, only the key if needed
          // setContext is false here, so the constructor runs at most the key call.
          fgaconn = new FGAConnection(conn, this, username, overrideClose, false, null, null, false, needSetKey, emKey);
     }
     } catch (SQLException e) {
       discard(conn, key);
       throw e;
     }
     return fgaconn;
   }

   public FGAConnection getFGAViewConnection(String username, String viewUser, String viewPwd, String emKey) throws SQLException {
     // Defaults overrideClose to true.
     return getFGAViewConnection(username, viewUser, viewPwd, true, emKey);
   }
   
   public FGAConnection getFGAViewConnection(String username, String viewUser, String viewPwd, boolean overrideClose, String emKey) throws SQLException {
       
     FGAConnection fgaconn = null; 
       String currentContextType = null;
     String currentUser = null;
     this._printConnectionStat();
       Connection unwrapped = this.getUnwrappedConnection();
       if (unwrapped == null) // back pressure from server, could not store request
         throw new SQLException("Server Busy, Unable to store request. Retry");
       OracleConnection conn = (OracleConnection)unwrapped;
       String key = conn._getPC().toString(); 
     try {
       if (key != null)
       {
        currentUser = (String)contextHash.get(key);
            currentContextType = (String)contextTypeHash.get(key);
        // A key is required even when the context is reused.
        if (emKey==null) {
             throw new SQLException("EM Key is Missing");
            }
        // Marks the key as not sent, so the next full request with a key on this connection runs
        // the key call.
        emKeySetHash.put(key, new Boolean(false)); 
       }
       
     if (currentUser == null) {
       if(key != null)
       {
           contextHash.put(key, username);
           contextTypeHash.put(key, viewType);
       }
        
        // viewConn is true, so the constructor makes the five-argument view call with username,
        // viewUser, viewPwd and emKey.
        fgaconn = new FGAConnection(conn, this, username, overrideClose, true, viewUser, viewPwd, true, emKey);
     }
     else if (!currentUser.equals(username) || !viewType.equals(currentContextType)) {
       contextHash.put(key, username);
       contextTypeHash.put(key, viewType);
        fgaconn = new FGAConnection(conn, this, username, overrideClose, true, viewUser, viewPwd, true, emKey);
     }
     else 
     { // same user and context type: the context is not set again
        // setContext is false and viewConn is true, so the constructor makes no database call.
        fgaconn = new FGAConnection(conn, this, username, overrideClose, true, viewUser, viewPwd, false, true, emKey);
     }
     } catch (SQLException e) {
       discard(conn, key);
       throw e;
     }
       
     return fgaconn;
   }

   /**
    * Closes a connection whose request failed, forgets what was recorded for it and takes it back
    * from the caller.
    */
   private void discard(OracleConnection conn, String key) throws SQLException {
     if (key != null) {
       contextHash.remove(key);
       contextTypeHash.remove(key);
       emKeySetHash.remove(key);
     }
     // Entries are removed first, then the physical connection is closed and handed back through
     // releaseConnection.
     conn.close();
     releaseConnection(conn);
   }
}
