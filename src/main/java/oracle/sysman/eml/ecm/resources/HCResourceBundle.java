/*
 * Holds the English labels and headers of the host configuration and comparison pages as a
 * ListResourceBundle. Keys of the form SUBCOMPONENT.TAG, such as FILE_SYSTEM.MOUNT_LOCATION and
 * OS_PROPERTY.SOURCE, use the subcomponent and tag names that SchemaMapping gives the snapshot
 * columns.
 */
package oracle.sysman.eml.ecm.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the host configuration pages.
 */
public class HCResourceBundle extends ListResourceBundle
{
  /**
   * ListResourceBundle calls this to build its key lookup, and it returns the shared static array
   * as is.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each entry is {key, text}, and every key must be non-null. Placeholders are numbered in
   * argument order: in OS_COMPONENTS_ONLY_ON_ONE_HOST_HEADER, {0} is the component kind and {1}
   * the host, for example "Patch only on hostA".
   */
  static final Object[][] contents = {
    { "ONLY_ON_HOST", "Only on {0}" },
    { "TABLE_COMPARE_RESULT", "Result" },
    { "DIFFERENT", "Different" },
    { "DIFF_FIRST_HOST", "First Host" },
    { "DIFF_SECOND_HOST", "Second Host" },
    { "FILE_SYSTEM.RESOURCE_NAME", "Resource Name" },
    { "FILE_SYSTEM.TYPE", "Type" },
    { "FILE_SYSTEM.MOUNT_LOCATION", "Mount Location" },
    { "FILE_SYSTEM.MOUNT_OPTIONS", "Mount Options" },
    { "OS_PROPERTY.SOURCE", "Source" },
    { "OS_PROPERTY.NAME", "Name" },
    { "OS_COMPONENT.NAME", "Name" },
    { "HC_OS_GENERAL_SUBTAB", "General" },
    { "HC_FILE_SYSTEM_SUBTAB", "File Systems" },
    { "OS_PROPERTIES", "Operating System Properties" },
    { "FILE_SYSTEM", "File Systems" },
    { "PATCH", "Patch" },
    { "PACKAGE", "Package" },
    { "OS_COMPONENTS_WITH_DIFFERENT_VERSIONS_HEADER", "{0} with different versions" },
    { "OS_COMPONENTS_ONLY_ON_ONE_HOST_HEADER", "{0} only on {1}" },
  };
}
