/*
 * Stand-in for the XML-SQL utility's error.
 */
package oracle.xml.sql;

public class OracleXMLSQLException extends RuntimeException
{
  public OracleXMLSQLException()
  {
  }

  public OracleXMLSQLException(String msg)
  {
    super(msg);
  }
}
