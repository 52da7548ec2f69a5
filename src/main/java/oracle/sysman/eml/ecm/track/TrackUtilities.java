/*
 * Gets the request's repository connection from the connection service and runs SQL on it, turning
 * numeric type codes into JDBC binds and result reads. executePreparedStatement reruns one
 * prepared query for each set of bind values and gathers every row into one list. Callable
 * statements go through executeCallableStatementWithoutClose, which binds, registers out
 * parameters, executes and hands back the open statement. executeCallableStatement wraps it and
 * copies any cursor into a detached CachedRowSet before closing the statement, so its results
 * outlive the close.
 */
package oracle.sysman.eml.ecm.track;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import oracle.cabo.servlet.BajaContext;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleTypes;
import oracle.sql.RAW;
import oracle.sysman.emSDK.svc.ServiceUtil;
import oracle.sysman.emSDK.svc.conn.ConnectionService;
import oracle.sysman.util.jdbc.JDBCUtil;

/**
 * Repository access of the configuration pages. Bind and result types are codes: 1 string,
 * 2 integer, 3 long, 4 timestamp, 5 raw, 6 cursor.
 */
public class TrackUtilities
{
  /**
   * The request's repository connection, in its user's context; it is given back when the
   * request ends.
   */
  public static OracleConnection getConnection(BajaContext context) throws SQLException
  {
    // The servlet context used to look up the connection service comes from the request's session,
    // so this call creates a session if there is none.
    HttpServletRequest request = context.getServletRequest();
    ConnectionService connSvc = (ConnectionService) ServiceUtil.getService(
      request.getSession().getServletContext(), ConnectionService.class.getName());
    return (OracleConnection) connSvc.getConnection(request);
  }

  private static void bind(PreparedStatement stmt, int index, int type, Object value)
    throws SQLException
  {
    // Any code other than 2 to 5, including 1, is bound with setString. A value of the wrong Java
    // class fails with a ClassCastException before the driver sees it.
    if (type == 5)
      ((OraclePreparedStatement) stmt).setRAW(index, (RAW) value);
    else if (type == 2)
      stmt.setInt(index, ((Number) value).intValue());
    else if (type == 3)
      stmt.setLong(index, ((Number) value).longValue());
    else if (type == 4)
      stmt.setTimestamp(index, (java.sql.Timestamp) value);
    else
      stmt.setString(index, (String) value);
  }

  /**
   * Runs the query once for each set of bind values; returns its rows, each an Object[] of
   * the result types.
   */
  public static ArrayList executePreparedStatement(OracleConnection conn, String sql,
    int[] bindTypes, ArrayList paramSets, int[] lineTypes, int[] sizes, boolean flag)
    throws SQLException, RepositoryOperationException
  {
    ArrayList rows = new ArrayList();
    PreparedStatement stmt = conn.prepareStatement(sql);
    try
    {
      // The statement is prepared once and reused for each set. An empty paramSets runs nothing
      // and returns an empty list.
      for (int s = 0; s < paramSets.size(); s++)
      {
        Object[] values = (Object[]) paramSets.get(s);
        // Binds are positional from 1, so bindTypes must be at least as long as each value set.
        for (int i = 0; i < values.length; i++)
          bind(stmt, i + 1, bindTypes[i], values[i]);
        ResultSet rs = stmt.executeQuery();
        while (rs.next())
        {
          Object[] row = new Object[lineTypes.length];
          // Only code 4 is read as a Timestamp. Every other column, numbers included, comes back
          // as its String form.
          for (int j = 0; j < row.length; j++)
            row[j] = lineTypes[j] == 4 ? rs.getTimestamp(j + 1) : (Object) rs.getString(j + 1);
          rows.add(row);
        }
        rs.close();
      }
    }
    finally
    {
      // Closing in finally releases the statement even when a bind or query throws; in that case
      // the rows gathered so far are discarded with the exception.
      JDBCUtil.close(stmt);
    }
    return rows;
  }

  /**
   * Runs the call and gives its out values (a cursor as a detached result set); the statement
   * is closed.
   */
  public static Object[] executeCallableStatement(OracleConnection conn, String call,
    int[] bindTypes, Object[] bindValues, int[] bindIndices, int[] outTypes, int[] outIndices)
    throws SQLException, RepositoryOperationException
  {
    Object[] result = executeCallableStatementWithoutClose(conn, call, bindTypes, bindValues,
                                                           bindIndices, outTypes, outIndices);
    // result[0] holds the out values and result[1] the still open statement.
    Object[] outs = (Object[]) result[0];
    try
    {
      for (int i = 0; i < outs.length; i++)
      {
        if (outs[i] instanceof ResultSet)
        {
          // The cursor is copied into memory because closing the statement below would close the
          // cursor along with it. For example, with outTypes {6, 1}, outs becomes {CachedRowSet,
          // String}.
          CachedRowSet copy = RowSetProvider.newFactory().createCachedRowSet();
          copy.populate((ResultSet) outs[i]);
          JDBCUtil.close((ResultSet) outs[i]);
          outs[i] = copy;
        }
      }
    }
    finally
    {
      // Closing in finally means a failed copy still releases the statement.
      JDBCUtil.close((OracleCallableStatement) result[1]);
    }
    return outs;
  }

  /**
   * Runs the call; returns {its out values, the statement}, both left open for the caller.
   */
  public static Object[] executeCallableStatementWithoutClose(OracleConnection conn, String call,
    int[] bindTypes, Object[] bindValues, int[] bindIndices, int[] outTypes, int[] outIndices)
    throws SQLException, RepositoryOperationException
  {
    OracleCallableStatement stmt = (OracleCallableStatement) conn.prepareCall(call);
    try
    {
      // bindIndices places each value at its own parameter position, so in and out parameters can
      // be interleaved: for example, binds at {1, 3} with an out parameter at {2}.
      for (int i = 0; i < bindValues.length; i++)
        bind(stmt, bindIndices[i], bindTypes[i], bindValues[i]);
      for (int i = 0; i < outIndices.length; i++)
        stmt.registerOutParameter(outIndices[i], outTypes[i] == 6 ? OracleTypes.CURSOR
                                                 : java.sql.Types.VARCHAR);
      stmt.execute();
      Object[] outs = new Object[outIndices.length];
      for (int i = 0; i < outs.length; i++)
        outs[i] = stmt.getObject(outIndices[i]);
      // On success the statement is left open. The caller owns it and must close it, since any
      // cursor in outs reads through it.
      return new Object[] { outs, stmt };
    }
    catch (SQLException e)
    {
      // On a SQLException the statement is closed before rethrowing, so the caller owns it only on
      // success.
      JDBCUtil.close(stmt);
      throw e;
    }
  }
}
