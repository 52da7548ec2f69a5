/*
 * Part of the stand-in for the original JDBC driver: one invocation handler for the proxies that
 * the stub driver hands out over the PostgreSQL driver's connections, statements and result sets.
 * It rewrites anonymous blocks into CALLs and SYSDATE into the statement's time, reads the OUT
 * parameters of a call from the row the CALL returns, and gives SQLExceptions the original
 * error numbers.
 */
package oracle.jdbc;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.serial.SerialBlob;

import oracle.sql.ARRAY;
import oracle.sql.RAW;
import oracle.sql.STRUCT;

import org.postgresql.PGConnection;
import org.postgresql.util.PGobject;

class StubHandler implements InvocationHandler
{
  private static final Pattern BLOCK = Pattern.compile(
    "^\\s*begin\\s+(\\?\\s*:=\\s*)?([\\w.$#]+)\\s*(?:\\((.*)\\))?\\s*;\\s*end\\s*;?\\s*$",
    Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern SYSDATE = Pattern.compile("\\bSYSDATE\\b", Pattern.CASE_INSENSITIVE);
  private static final Pattern ORA = Pattern.compile("^(?:ERROR:\\s*)?(ORA-(\\d+):[^\\n]*)");

  /** The original error numbers of PostgreSQL's SQLSTATEs: duplicate key, NULL, too long... */
  private static final Map ORACLE_CODES = new HashMap();

  static
  {
    ORACLE_CODES.put("23505", Integer.valueOf(1));
    ORACLE_CODES.put("23502", Integer.valueOf(1400));
    ORACLE_CODES.put("22001", Integer.valueOf(12899));
    ORACLE_CODES.put("22P02", Integer.valueOf(1722));
    ORACLE_CODES.put("23503", Integer.valueOf(2291));
    ORACLE_CODES.put("22007", Integer.valueOf(1861));
    ORACLE_CODES.put("22008", Integer.valueOf(1861));
  }

  private Object m_target;
  private Connection m_pgConn;
  /** Callable statements only: OUT parameter index to registered type. */
  private TreeMap m_outTypes;
  /** Callable statements only: the row the last CALL returned, and its cursors by index. */
  private ResultSet m_outRow;
  private Map m_cursors = new HashMap();
  /** Prepared statements only: the batch value callers set. */
  private int m_executeBatch = 1;

  private StubHandler(Object target, Connection pgConn)
  {
    m_target = target;
    m_pgConn = pgConn;
  }

  /** A proxy of the given type over a PostgreSQL object. */
  static Object wrap(Object target, Class type, StubHandler parent)
  {
    StubHandler handler = new StubHandler(target, parent == null ? (Connection) target
                                                                 : parent.m_pgConn);
    if (type == OracleCallableStatement.class)
      handler.m_outTypes = new TreeMap();
    return Proxy.newProxyInstance(StubHandler.class.getClassLoader(), new Class[] { type }, handler);
  }

  /** The SQLException with the error number the original driver gives. */
  static SQLException translate(SQLException e)
  {
    String state = e.getSQLState();
    if ("28P01".equals(state) || "28000".equals(state))
      return new SQLException("ORA-01017: invalid username/password; logon denied", state, 1017, e);
    if (ORACLE_CODES.containsKey(state))
      return new SQLException(e.getMessage(), state, ((Integer) ORACLE_CODES.get(state)).intValue(), e);
    Matcher m = ORA.matcher(e.getMessage() == null ? "" : e.getMessage());
    if (m.find())
      return new SQLException(m.group(1), state, Integer.parseInt(m.group(2)), e);
    return e;
  }

  /**
   * The PostgreSQL text of a statement: blocks become CALLs, SYSDATE the local time of the
   * statement (LOCALTIMESTAMP would be the transaction's start).
   */
  static String rewrite(String sql)
  {
    Matcher m = BLOCK.matcher(sql);
    if (m.matches())
    {
      String args = m.group(3) == null ? "" : m.group(3).trim();
      if (m.group(1) != null)
        args = args.length() == 0 ? "?" : "?, " + args;
      sql = "CALL " + m.group(2) + "(" + args + ")";
    }
    return SYSDATE.matcher(sql).replaceAll("CAST(statement_timestamp() AS timestamp)");
  }

  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
  {
    String name = method.getName();
    if (name.equals("equals"))
      return Boolean.valueOf(proxy == args[0]);
    if (name.equals("hashCode"))
      return Integer.valueOf(System.identityHashCode(proxy));
    try
    {
      if (m_outTypes != null && method.getDeclaringClass() != Object.class)
      {
        Object[] handled = invokeCallable(name, method, args);
        if (handled != null)
          return handled[0];
      }
      if (name.equals("_getPC"))
        return proxy;
      if (name.equals("getExecuteBatch"))
        return Integer.valueOf(m_executeBatch);
      if (name.equals("setExecuteBatch"))
      {
        m_executeBatch = ((Integer) args[0]).intValue();
        return null;
      }
      if (name.equals("sendBatch"))
        return Integer.valueOf(0);
      if (name.equals("defineColumnType"))
        return null;
      if (name.equals("setRAW"))
      {
        RAW raw = (RAW) args[1];
        ((PreparedStatement) m_target).setBytes(((Integer) args[0]).intValue(),
                                                raw == null ? null : raw.getBytes());
        return null;
      }
      if (name.equals("setDefaultRowPrefetch"))
      {
        ((Connection) m_target).unwrap(PGConnection.class).setDefaultFetchSize(
          ((Integer) args[0]).intValue());
        return null;
      }
      if (name.equals("getRAW"))
      {
        byte[] bytes = ((ResultSet) m_target).getBytes(((Integer) args[0]).intValue());
        return bytes == null ? null : new RAW(bytes);
      }
      if (name.equals("setObject") && args[1] instanceof STRUCT)
      {
        PGobject value = new PGobject();
        value.setType(((STRUCT) args[1]).getSQLTypeName());
        value.setValue(((STRUCT) args[1]).getText());
        args[1] = value;
      }
      if (name.equals("prepareCall"))
        return wrap(m_pgConn.prepareStatement(rewrite((String) args[0])),
                    OracleCallableStatement.class, this);
      if (args != null && args.length > 0 && args[0] instanceof String
          && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")))
        args[0] = rewrite((String) args[0]);
      return wrapResult(method.invoke(m_target, args));
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof SQLException)
        throw translate((SQLException) e.getCause());
      throw e.getCause();
    }
    catch (SQLException e)
    {
      throw translate(e);
    }
  }

  private Object wrapResult(Object result)
  {
    if (result instanceof ResultSet)
      return wrap(result, OracleResultSet.class, this);
    if (result instanceof PreparedStatement)
      return wrap(result, OraclePreparedStatement.class, this);
    if (result instanceof Statement)
      return wrap(result, Statement.class, this);
    return result;
  }

  /**
   * The members of a callable statement that differ from a prepared statement. Returns the
   * result in a one-element array, or null when the prepared statement answers.
   */
  private Object[] invokeCallable(String name, Method method, Object[] args)
    throws Exception
  {
    PreparedStatement stmt = (PreparedStatement) m_target;
    if (name.equals("registerOutParameter"))
    {
      m_outTypes.put(args[0], args[1]);
      return new Object[] { null };
    }
    if (name.equals("setARRAY"))
    {
      Object[] elements = ((ARRAY) args[1]).getArray();
      stmt.setArray(((Integer) args[0]).intValue(),
                    m_pgConn.createArrayOf(elementType(elements), elements));
      return new Object[] { null };
    }
    if (name.equals("setNull"))
    {
      // procedures are found by argument types: leave a NULL's type to the server
      stmt.setNull(((Integer) args[0]).intValue(), Types.OTHER);
      return new Object[] { null };
    }
    if (name.startsWith("execute") && args == null)
    {
      boolean rows = runCall();
      if (name.equals("executeQuery"))
        return new Object[] { rows ? wrap(m_outRow, OracleResultSet.class, this)
          : wrap(m_pgConn.createStatement().executeQuery("SELECT 1 WHERE FALSE"),
                 OracleResultSet.class, this) };
      return new Object[] { name.equals("execute") ? (Object) Boolean.valueOf(rows)
                                                   : (Object) Integer.valueOf(0) };
    }
    if (name.equals("wasNull"))
      return new Object[] { Boolean.valueOf(m_outRow.wasNull()) };
    if (!name.startsWith("get") || args == null || !(args[0] instanceof Integer)
        || method.getDeclaringClass() == java.sql.Statement.class)
      return null;
    if (name.equals("getCursor") || name.equals("getObject")
        && Integer.valueOf(OracleTypes.CURSOR).equals(m_outTypes.get(args[0])))
      return new Object[] { m_cursors.get(args[0]) };
    int column = new ArrayList(m_outTypes.keySet()).indexOf(args[0]) + 1;
    if (name.equals("getSTRUCT"))
      return new Object[] { toStruct((PGobject) m_outRow.getObject(column)) };
    if (name.equals("getRAW") || name.equals("getBlob"))
    {
      byte[] bytes = m_outRow.getBytes(column);
      if (bytes == null)
        return new Object[] { null };
      return new Object[] { name.equals("getRAW") ? (Object) new RAW(bytes)
                                                  : (Object) new SerialBlob(bytes) };
    }
    Object[] rowArgs = args.clone();
    rowArgs[0] = Integer.valueOf(column);
    return new Object[] { ResultSet.class.getMethod(name, method.getParameterTypes())
                                         .invoke(m_outRow, rowArgs) };
  }

  /** The PostgreSQL element type of the array's Java elements. */
  private static String elementType(Object[] elements)
  {
    Object first = elements.length == 0 ? null : elements[0];
    if (first instanceof Integer)
      return "int4";
    if (first instanceof Long)
      return "int8";
    if (first instanceof java.math.BigDecimal)
      return "numeric";
    return "varchar";
  }

  /** A composite value with its attributes, which the server reads from its text form. */
  private STRUCT toStruct(PGobject value) throws SQLException
  {
    if (value == null || value.getValue() == null)
      return null;
    PreparedStatement stmt = m_pgConn.prepareStatement(
      "SELECT (CAST(CAST(? AS text) AS " + value.getType() + ")).*");
    try
    {
      stmt.setString(1, value.getValue());
      ResultSet rs = stmt.executeQuery();
      rs.next();
      Object[] attributes = new Object[rs.getMetaData().getColumnCount()];
      for (int i = 0; i < attributes.length; i++)
        attributes[i] = rs.getObject(i + 1);
      return new STRUCT(value.getType(), value.getValue(), attributes);
    }
    finally
    {
      stmt.close();
    }
  }

  /**
   * Runs the CALL with NULL for each OUT argument and keeps the row it returns; cursors are
   * fetched at once, inside a transaction of their own when the connection has none.
   */
  private boolean runCall() throws SQLException
  {
    PreparedStatement stmt = (PreparedStatement) m_target;
    boolean ownTransaction = m_outTypes.containsValue(Integer.valueOf(OracleTypes.CURSOR))
                             && m_pgConn.getAutoCommit();
    java.util.Iterator it = m_outTypes.keySet().iterator();
    while (it.hasNext())
      stmt.setNull(((Integer) it.next()).intValue(), Types.OTHER);
    if (ownTransaction)
      m_pgConn.setAutoCommit(false);
    try
    {
      m_outRow = null;
      m_cursors.clear();
      if (!stmt.execute())
        return false;
      m_outRow = stmt.getResultSet();
      m_outRow.next();
      int column = 0;
      it = m_outTypes.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry out = (Map.Entry) it.next();
        column++;
        String cursor = ((Integer) out.getValue()).intValue() == OracleTypes.CURSOR
                        ? m_outRow.getString(column) : null;
        if (cursor != null)
        {
          Statement fetch = m_pgConn.createStatement();
          fetch.closeOnCompletion();
          m_cursors.put(out.getKey(), wrap(fetch.executeQuery(
            "FETCH ALL FROM \"" + cursor.replaceAll("\"", "\"\"") + "\""),
            OracleResultSet.class, this));
        }
      }
      if (ownTransaction)
        m_pgConn.commit();
      return true;
    }
    catch (SQLException e)
    {
      if (ownTransaction)
        m_pgConn.rollback();
      throw e;
    }
    finally
    {
      if (ownTransaction)
        m_pgConn.setAutoCommit(true);
    }
  }
}
