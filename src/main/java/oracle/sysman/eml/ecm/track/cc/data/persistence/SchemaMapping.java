package oracle.sysman.eml.ecm.track.cc.data.persistence;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * How the configuration snapshot tables map to the XML of a component: the tables of each
 * component (its master first), and the element (tag) and subcomponent of each exported
 * column, keyed "TABLE.COLUMN".
 */
public class SchemaMapping
{
  public static final String HC_SYSTEM_SUMMARY_TABLE_NAME = "ECM$SYSTEM_SUMMARY";
  public static final String HC_HARDWARE_MASTER_TABLE_NAME = "ECM$HARDWARE_MASTER";
  public static final String HC_CPU_DETAILS_TABLE_NAME = "ECM$CPU_DETAILS";
  public static final String HC_IOCARD_DETAILS_TABLE_NAME = "ECM$IOCARD_DETAILS";
  public static final String HC_NIC_DETAILS_TABLE_NAME = "ECM$NIC_DETAILS";
  public static final String HC_OS_SUMMARY_TABLE_NAME = "ECM$OS_SUMMARY";
  public static final String HC_OS_PROPERTIES_TABLE_NAME = "ECM$OS_PROPERTIES";
  public static final String HC_OS_COMPONENTS_TABLE_NAME = "ECM$OS_COMPONENTS";
  public static final String HC_FS_MOUNT_DETAILS_TABLE_NAME = "ECM$FS_MOUNT_DETAILS";
  public static final String HC_VENDOR_SOFTWARE_SUMMARY_TABLE_NAME = "ECM$VENDOR_SOFTWARE_SUMMARY";
  public static final String HC_VENDOR_SOFTWARE_COMPONENTS_TABLE_NAME = "ECM$VENDOR_SOFTWARE_COMPONENTS";

  /** The snapshot column of the master tables. */
  public static final String SNAPSHOT_ID_COLUMN_NAME = "SNAPSHOT_GUID";
  /** The element of a row in the queries' documents. */
  public static final String ROW_TAG = "ROW";

  private static final HashMap s_components = new HashMap();
  private static final HashMap s_columns = new HashMap();

  static
  {
    s_components.put("SYSTEM_SUMMARY", new String[] { HC_SYSTEM_SUMMARY_TABLE_NAME });
    s_components.put("HARDWARE", new String[] { HC_HARDWARE_MASTER_TABLE_NAME,
      HC_CPU_DETAILS_TABLE_NAME, HC_IOCARD_DETAILS_TABLE_NAME, HC_NIC_DETAILS_TABLE_NAME });
    s_components.put("OS", new String[] { HC_OS_SUMMARY_TABLE_NAME, HC_OS_PROPERTIES_TABLE_NAME,
      HC_OS_COMPONENTS_TABLE_NAME, HC_FS_MOUNT_DETAILS_TABLE_NAME });
    s_components.put("VENDOR_SOFTWARE", new String[] { HC_VENDOR_SOFTWARE_SUMMARY_TABLE_NAME,
      HC_VENDOR_SOFTWARE_COMPONENTS_TABLE_NAME });
    map(HC_SYSTEM_SUMMARY_TABLE_NAME, "SYSTEM", new String[] { "HOST_NAME", "DOMAIN", "OS_NAME",
      "MEMORY_MB" });
    map(HC_HARDWARE_MASTER_TABLE_NAME, "HARDWARE", new String[] { "VENDOR", "SYSTEM_CONFIG",
      "MACHINE_ARCH", "CLOCK_FREQ_MHZ", "MEMORY_MB" });
    map(HC_CPU_DETAILS_TABLE_NAME, "CPU", new String[] { "VENDOR", "FREQ_MHZ", "ECACHE_MB",
      "IMPLEMENTATION", "REVISION" });
    map(HC_IOCARD_DETAILS_TABLE_NAME, "IO_CARD", new String[] { "NAME", "VENDOR", "FREQ_MHZ",
      "BUS" });
    map(HC_NIC_DETAILS_TABLE_NAME, "NIC", new String[] { "NAME", "MTU", "INET_ADDRESS",
      "MAC_ADDRESS" });
    map(HC_OS_SUMMARY_TABLE_NAME, "OS_SUMMARY", new String[] { "NAME", "BASE_VERSION",
      "UPDATE_LEVEL", "ADDRESS_LENGTH" });
    map(HC_OS_PROPERTIES_TABLE_NAME, "OS_PROPERTY", new String[] { "SOURCE", "NAME", "VALUE" });
    map(HC_OS_COMPONENTS_TABLE_NAME, "OS_COMPONENT", new String[] { "TYPE", "NAME", "VERSION",
      "DESCRIPTION" });
    map(HC_FS_MOUNT_DETAILS_TABLE_NAME, "FILE_SYSTEM", new String[] { "RESOURCE_NAME", "TYPE",
      "MOUNT_LOCATION", "MOUNT_OPTIONS" });
    map(HC_VENDOR_SOFTWARE_SUMMARY_TABLE_NAME, "VENDOR_SOFTWARE", new String[] { "VENDOR_NAME",
      "PRODUCT_NAME", "VERSION", "INSTALL_LOCATION" });
    map(HC_VENDOR_SOFTWARE_COMPONENTS_TABLE_NAME, "SOFTWARE_COMPONENT", new String[] { "NAME",
      "VERSION", "DESCRIPTION" });
  }

  /** Each column of the table goes to the subcomponent under its own name. */
  private static void map(String table, String subcomponent, String[] columns)
  {
    for (int i = 0; i < columns.length; i++)
      s_columns.put(table + "." + columns[i], new String[] { columns[i], subcomponent });
  }

  /** The tables of the component, its master first; none for an unknown component. */
  public static Vector getListOfDBTablesOfComponent(String component)
  {
    String[] tables = (String[]) s_components.get(component);
    return new Vector(Arrays.asList(tables == null ? new String[0] : tables));
  }

  /** Whether the master table has a row per document, keyed by its own primary key. */
  public static boolean isMasterDetailCase(String table)
  {
    return HC_VENDOR_SOFTWARE_SUMMARY_TABLE_NAME.equals(table);
  }

  public static String getPrimaryKeyColumn(String table)
  {
    return isMasterDetailCase(table) ? "SUMMARY_GUID" : SNAPSHOT_ID_COLUMN_NAME;
  }

  public static String getOrderByClauseForPrimaryKeyRetrieval(String table)
  {
    return isMasterDetailCase(table) ? "ORDER BY PRODUCT_NAME" : "";
  }

  /** The element of the column "TABLE.COLUMN", or null when it is not exported. */
  public static String getTagNameFromColumnName(String tableColumn)
  {
    String[] mapping = (String[]) s_columns.get(tableColumn);
    return mapping == null ? null : mapping[0];
  }

  /** The subcomponent the column "TABLE.COLUMN" belongs to. */
  public static String getSubcomponentNameFromColumnName(String tableColumn)
  {
    return ((String[]) s_columns.get(tableColumn))[1];
  }
}
