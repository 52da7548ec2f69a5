/*
 * Holds the English labels of the configuration comparison pages: the two sides of a comparison,
 * the result words, and the tooltip for each state of a row.
 */
package oracle.sysman.eml.ecm.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the configuration comparison pages.
 */
public class TrackResourceBundle extends ListResourceBundle
{
  /**
   * ListResourceBundle builds its lookup from this array, which is returned as is.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * The four tooltips cover every state a compared row can have: different, same, only on the
   * first host, and only on the second host. BEING_COMPUTED_RESULT and NO_ITEMS_FOUND cover
   * comparisons with no rows to show yet.
   */
  static final Object[][] contents = {
    { "COW_FIRST_HOST", "First Host" },
    { "COW_FIRST_FILE", "First File" },
    { "COW_SECOND_HOST", "Second Host" },
    { "COW_SECOND_FILE", "Second File" },
    { "COW_RESULT_DIFFERENT", "Different" },
    { "COW_RESULT_SAME", "Same" },
    { "DIFFERENT_IMAGE_TOOL_TIP", "The values differ" },
    { "SAME_IMAGE_TOOL_TIP", "The values are the same" },
    { "LHS_ONLY_IMAGE_TOOL_TIP", "Found on the first host only" },
    { "RHS_ONLY_IMAGE_TOOL_TIP", "Found on the second host only" },
    { "DIFFERENT_INSTALLED_VERSIONS_RESULT", "Different installed versions" },
    { "SAME_INSTALLED_VERSIONS_RESULT", "Same installed versions" },
    { "BEING_COMPUTED_RESULT", "Being computed" },
    { "NO_ITEMS_FOUND", "No items found" },
    { "NO_DIFFERENCES_FOUND", "No differences found" },
    { "NA", "NA" },
    { "ERROR_SHOWING_COMPARISON_DETAILS", "The comparison details cannot be shown." },
  };
}
