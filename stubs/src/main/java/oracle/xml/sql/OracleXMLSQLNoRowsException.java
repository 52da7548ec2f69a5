/*
 * Stand-in for the XML-SQL utility's error of a query without rows.
 */
package oracle.xml.sql;

public class OracleXMLSQLNoRowsException extends OracleXMLSQLException
{
  public OracleXMLSQLNoRowsException()
  {
  }

  public OracleXMLSQLNoRowsException(String msg)
  {
    super(msg);
  }
}
