package oracle.sysman.eml.ecm.track.compare;

import oracle.sysman.eml.ecm.resources.HCResourceBundle;

/**
 * Constants of the snapshot comparison pages.
 */
public class SnapshotComparisonConstants
{
  /** Columns of a general differences table: the result, then the first and second host. */
  public static final String[][] GENERAL_DIFF_UI_TABLE_COLUMNS = {
    { "result", HCResourceBundle.class.getName(), "TABLE_COMPARE_RESULT", "yes" },
    { "lhs", HCResourceBundle.class.getName(), "DIFF_FIRST_HOST", "no" },
    { "rhs", HCResourceBundle.class.getName(), "DIFF_SECOND_HOST", "no" },
  };
}
