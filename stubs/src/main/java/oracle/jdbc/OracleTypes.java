/*
 * Stand-in for the original JDBC driver's type codes: the ones the project registers.
 */
package oracle.jdbc;

public class OracleTypes
{
  public static final int CURSOR = -10;
  public static final int RAW = -2;
  public static final int VARCHAR = 12;
  public static final int STRUCT = 2002;
}
