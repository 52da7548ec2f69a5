package oracle.sysman.emdrep.dbjava.loader;

import java.sql.PreparedStatement;

/**
 * The statements that load one row into a table: the insert and, when the table has a primary
 * key and other columns, the update by key.
 */
public class TableStatements
{
  public PreparedStatement insertPS;
  public PreparedStatement updatePS;
  public boolean isUpdatePossible;
}
