package oracle.sysman.eml.ecm.track.compare;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.ui.data.DictionaryData;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.emSDK.util.jdk.NLSUtil;
import oracle.sysman.eml.ecm.EcmEngNotTransBundle;
import oracle.sysman.eml.ecm.compare.NameValueValue;
import oracle.sysman.eml.ecm.resources.HCResourceBundle;
import oracle.sysman.eml.ecm.resources.TrackResourceBundle;
import oracle.sysman.eml.ecm.track.RepositoryOperationException;
import oracle.sysman.eml.ecm.track.TrackUtilities;
import oracle.sysman.eml.ecm.ui.ColumnInfo;
import oracle.sysman.eml.ecm.ui.EcmUIUtil;
import oracle.sysman.eml.ecm.ui.KeyedDisplayItem;
import oracle.sysman.eml.ecm.ui.SimpleDataObjectList;
import oracle.sysman.eml.ecm.util.EcmUtil;
import oracle.sysman.util.cabo.BajaUtil;
import oracle.sysman.util.cabo.PageUtil;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.sysman.util.servlet.ServletUtil;

import org.apache.log4j.Category;

public class SnapshotComparisonUtil
{
  /**
   * Diff results display image path related key names
   */
  private static final String s_EXISTS_IMAGE_KEY                  = "EXISTS_IMAGE_KEY";
  /**
   * These names are the dictionary keys under which
   * appendComparisonResultImagePathsToFinalResultDataObject stores the result image paths.
   */
  private static final String s_LHS_ONLY_IMAGE_KEY                = "LHS_ONLY_IMAGE_KEY";
  private static final String s_RHS_ONLY_IMAGE_KEY                = "RHS_ONLY_IMAGE_KEY";
  private static final String s_DIFFERENT_CLICKABLE_IMAGE_KEY     = "DIFFERENT_CLICKABLE_IMAGE_KEY";
  private static final String s_DIFFERENT_NOT_CLICKABLE_IMAGE_KEY = "DIFFERENT_NOT_CLICKABLE_IMAGE_KEY";
  private static final String s_SAME_IMAGE_KEY                    = "SAME_IMAGE_KEY";

  /**
   * Constants related to that used to indicate the diff table column showing the component-wise diffs
   * along with the display separators
   */
  private static final int    s_CONCATENATED_COLUMN_DIFF_UI_TABLE_FIRST_HOST_INDEX     = 1;
  /**
   * In the concatenated-keys table, column 0 holds the key text and is the sort column; columns 1
   * and 2 hold the two targets' counts and take the target names as headers.
   */
  private static final int    s_CONCATENATED_COLUMN_DIFF_UI_TABLE_SECOND_HOST_INDEX    = 2;

  private static final String s_EXISTS                                            = "EXISTS";
  
  /**
   * Placed between a translated column label and its value, for example "Vendor: Intel".
   */
  private static final String s_SEPARATOR_OF_COLUMN_AND_RESOURCE_BUNDLE_IN_CONCATENATED_DIFFS      = ": ";
  /**
   * This is HTML markup, so the display must render the text as HTML for each key or side to
   * appear on its own line.
   */
  private static final String s_SEPARATOR_OF_COLUMNS_IN_CONCATENATED_DIFFS                         = "<br>";

  /**
   * Each row is {result column name, resource key of its display label, resource bundle class
   * name}, the row shape that putEntriesIntoHashMapUsingLowerCaseKey turns into a map.
   */
  private static String[][]   s_cpuColumnNamesAndResourceBundleInfo               = {
      { "vendor_name", "CPU.VENDOR", HCResourceBundle.class.getName() },
      { "freq_in_mhz", "CPU.CPU_SPEED_IN_MHZ", HCResourceBundle.class.getName() },
      { "ecache_in_mb", "CPU.ECACHE_IN_MB", HCResourceBundle.class.getName() },
      { "impl", "CPU.CPU_IMPLEMENTATION", HCResourceBundle.class.getName() },
      { "revision", "CPU.REVISION", HCResourceBundle.class.getName() },
      { "mask", "CPU.MASK", HCResourceBundle.class.getName() } };

  private static String[][]   s_iocardColumnNamesAndResourceBundleInfo            = {
      { "name", "IO_DEVICES.NAME", HCResourceBundle.class.getName() },
      { "vendor_name", "IO_DEVICES.VENDOR", HCResourceBundle.class.getName() },
      { "freq_in_mhz", "IO_DEVICES.FREQUENCY_IN_MHZ", HCResourceBundle.class.getName() },
      { "bus", "IO_DEVICES.BUS_TYPE", HCResourceBundle.class.getName() },
      { "revision", "CPU.REVISION", HCResourceBundle.class.getName() } };

  private static String[][]   s_nicColumnNamesAndResourceBundleInfo               = {
      { "name", "NETWORK_INTERFACE_CARD.NAME", HCResourceBundle.class.getName() },
      { "max_transfer_unit", "NETWORK_INTERFACE_CARD.MAX_TRANSFER_UNIT", HCResourceBundle.class.getName() },
      { "mask", "NETWORK_INTERFACE_CARD.MASK", HCResourceBundle.class.getName() },
      { "flags", "NETWORK_INTERFACE_CARD.FLAGS", HCResourceBundle.class.getName() } };

  /**
   * log4j logger instance for logging
   */
  private static final Category s_log  = Category.getInstance(SnapshotComparisonUtil.class.getName());
  
  /**
   * Appends the common snapshot comparison page header items (compared targets or files, their time stamps,
   * the host/file labels and the result image paths) to the passed data dictionary
   **/
  public static void appendSnapshotComparisonCommonPageHeader(BajaContext context,
                                                              SnapshotComparisonPageInfo snapshotComparisonPageInfo,
                                                              DictionaryData data)
  {
    // Get the file name of the imported files/snapshots. If the file names
    // here are non-null, the respective file names are used for display purposes
    // instead of the target names.
    String firstFileName = snapshotComparisonPageInfo.getFirstFileName();
    // A non-null file name takes the place of the target name in the header.
    String secondFileName = snapshotComparisonPageInfo.getSecondFileName();
    String firstTargetName = snapshotComparisonPageInfo.getFirstTargetName();
    String secondTargetName = snapshotComparisonPageInfo.getSecondTargetName();
    String firstTargetTimeStamp = snapshotComparisonPageInfo.getFirstTargetTimestamp();
    String secondTargetTimeStamp = snapshotComparisonPageInfo.getSecondTargetTimestamp();

    // The first and second compared items go under separate keys so that the page can show them
    // side by side.
    _appendCommonSnapshotHeader(context,
                                data,
                                firstFileName,
                                firstTargetName,
                                "firstCompareTarget",
                                firstTargetTimeStamp,
                                "firstTargetTimeStamp");
    _appendCommonSnapshotHeader(context,
                                data,
                                secondFileName,
                                secondTargetName,
                                "secondCompareTarget",
                                secondTargetTimeStamp,
                                "secondTargetTimeStamp");

    // Label for the first compared item - host or file
    if (firstFileName == null)
       data.put("firstHostOrFileLabel", 
                   EcmUIUtil.getResourceString(context, TrackResourceBundle.class.getName(), "COW_FIRST_HOST",
                   null));
    else data.put("firstHostOrFileLabel", 
                  EcmUIUtil.getResourceString(context, TrackResourceBundle.class.getName(), "COW_FIRST_FILE",
                  null));

    // Label for the second compared item - host or file
    if (secondFileName == null)
       data.put("secondHostOrFileLabel", 
                   EcmUIUtil.getResourceString(context, TrackResourceBundle.class.getName(), "COW_SECOND_HOST",
                   null));
    else data.put("secondHostOrFileLabel", 
                  EcmUIUtil.getResourceString(context, TrackResourceBundle.class.getName(), "COW_SECOND_FILE",
                  null));

    // Append the image paths used for rendering the Diff Results table status
    appendComparisonResultImagePathsToFinalResultDataObject(context, data);
  }

  /**
   * Method that sets the passed first & second target name params as headers of the respective table columns
   **/
  public static void setTargetNamesAsColumnHeaders(String firstTargetName,
                                                   String secondTargetName,
                                                   ColumnInfo columnInfo,
                                                   int firstHostColumnIndex,
                                                   int secondHostColumnIndex)
  {
     // The column info must already have columns at both indices; the target names replace their
     // headers.
     columnInfo.setColumnName(firstHostColumnIndex, firstTargetName);
     columnInfo.setColumnName(secondHostColumnIndex, secondTargetName);
  }

  /**
   * Returns a HttpServlet compliant formatted URL form -
  
     &lt;servlet_context_path&gt;/DestinationURI?key1=value1&amp;key2=value2&amp;key3=value3
  
   * @param httpServletRequest - Request from which the servlet context path is derived
   * @param destinationURI - Destination URI value of the request
   * @param paramsArray1 - first set of &lt;key, value&gt; pairs of request parameters
   * @param paramsArray2 - second set of &lt;key, value&gt; pairs of request parameters
   * @return String which is a HttpServlet compliant formatted URL constructed from the servlet context path and the passed params.
   **/
  public static String getUrlDestination(HttpServletRequest httpServletRequest,
                                         String destinationURI,
                                         String[][] paramsArray1,
                                         String[][] paramsArray2)
  {
    // Either parameter array may be null or empty; constructHashtable then passes null for that
    // set.
    return ServletUtil.getServletContextPath(httpServletRequest,
                                             PageUtil.getDestination(destinationURI,
                                             constructHashtable(paramsArray1), 
                                             constructHashtable(paramsArray2)));
  }

  /**
   * Method returns the lefthand value of the first name value pair in the passed array
   **/
  public static String getFirstElementLeftValue(NameValueValue[] nvvArray)
  {
     // An empty array yields "" instead of throwing.
     return ((nvvArray.length > 0) ? nvvArray[0].getLeftValue() : "");
  }

  /**
   * Method returns the lefthand value of the nth name value pair in the passed array
   **/
  public static String getElementLeftValue(NameValueValue[] nvvArray, int entry)
  {
     // An entry at or past the end yields "", but a negative entry throws.
     return ((nvvArray.length > entry) ? nvvArray[entry].getLeftValue() : "");
  }

  /**
   * Method returns the righthand value of the first name value pair in the passed array
   **/
  public static String getFirstElementRightValue(NameValueValue[] nvvArray)
  {
     return ((nvvArray.length > 0) ? nvvArray[0].getRightValue() : "");
  }

  /**
   * Method returns the righthand value of the nth name value pair in the passed array
   **/
  public static String getElementRightValue(NameValueValue[] nvvArray, int entry)
  {
     return ((nvvArray.length > entry) ? nvvArray[entry].getRightValue() : "");
  }

  /**
   * Method that adds the comparison result value to the passed hashtable
   * @param result Diff comparison result data value
   */
  public static void addResultColumnValuesToDiffRow(BajaContext context,
                                                    String result,
                                                    SnapshotComparisonPageInfo snapshotComparisonInfo,
                                                    Hashtable hashtable)
  {
    String[] resultDisplayStringAndImage = getComparisonResultDisplayStringAndImage(context,
                                                                                    result,
                                                                                    snapshotComparisonInfo.getFirstTargetName(),
                                                                                    snapshotComparisonInfo.getSecondTargetName(),
                                                                                    false); 
    // The array slots are, in order, display text, image path and tooltip. isClickable is false,
    // so DIFFERENT rows get the non-clickable image.
    hashtable.put("result", resultDisplayStringAndImage[0]);
    hashtable.put("resultImage", resultDisplayStringAndImage[1]);
    hashtable.put("resultImageToolTip", resultDisplayStringAndImage[2]);
  }

  /**
   * Method that appends the UI table for a reference config style diff.
   * The structure of each row is 
   *  - key identification columns
   *  - result
   *  - result image
   *  - result image toolTip
   *  - the diff column holding the LHS and/or RHS value
   **/
  public static void appendUITableForReferenceConfigStyleDiffCase(BajaContext context,
                                                                  OracleConnection connection,
                                                                  SnapshotComparisonPageInfo snapshotComparisonInfo,
                                                                  String queryString,
                                                                  int uiTableBlockingSize,
                                                                  String uiTableKey,
                                                                  String[][] colNamesAndResourceBundleTranslationInfo,
                                                                  int keyColumnCount,
                                                                  DictionaryData data)
    throws SQLException, RepositoryOperationException
  {
    // Create data objects that will eventually contain the UI table data items
    Vector resultsVector_ui = new Vector();
    ColumnInfo columnInfo = ColumnInfo.createColumnInfo(colNamesAndResourceBundleTranslationInfo);
    SimpleDataObjectList uiTableDataList = new SimpleDataObjectList(resultsVector_ui,
                                                                    columnInfo,
                                                                    uiTableBlockingSize);
    
    // This GUID is the only bind value passed to the query.
    RAW preAssignedGUID = snapshotComparisonInfo.getComparisonGUID();
    
    ResultSet resultSet = null;
    OracleCallableStatement stmt = null;
    
    try
    {
      // The query must take the comparison GUID as its first parameter and return the result
      // cursor in its second parameter. The statement comes back open, so the rows can only be
      // read inside this try, and the finally block is where both are closed.
      Object[] resultSetAndStatementObjectArray = 
        getResultSetAndStatementFromCallableStatement(connection,
                                                      queryString,
                                                      new Object[] { preAssignedGUID },
                                                      new int[] { 5 },
                                                      new int[] { 1 },
                                                      new int[] { 2 });

      // Get the result set as the first element of the array
      // Casting is needed because the passed param to the method is an array of Object
      resultSet = (ResultSet)((Object[])resultSetAndStatementObjectArray[0])[0];

      // Cache the callable statement out of resultSetAndStatementObjectArray as the second element
      stmt = (OracleCallableStatement)resultSetAndStatementObjectArray[1];

      Hashtable hashtable_ui;
      String resultValue, lhsValue, rhsValue, diffColName;
      String keyColumnValue, keyColumnName;

      // Extract the results looping through a result set
      // For accessing the result set items by column name, the column names must be in UPPERCASE
      while (resultSet.next())
      {
        // Create a Hashtable to hold the UI row data
        hashtable_ui = new Hashtable();
        
        // Get the result, which is the first column
        resultValue = resultSet.getString(1);

        // Extract the key column name/value pairs that follow the first column 
        int startingIndex = 2;
        // Key columns arrive as name/value pairs after the result column; with keyColumnCount 3
        // the loop reads the pairs (2,3), (4,5) and (6,7) and stops at endingIndex 8. A key name
        // must be non-null whenever its value is non-null, because it is lowercased before use.
        // Null values are skipped because a Hashtable does not accept null values.
        int endingIndex = startingIndex + (keyColumnCount * 2);
        for (int index = startingIndex;
             index < endingIndex;
             index+=2)
        {
          keyColumnName = resultSet.getString(index);
          keyColumnValue = resultSet.getString(index + 1);

          // Add the key column value (if non-null) under the lowercase key column name
          if (keyColumnValue != null)
             hashtable_ui.put(keyColumnName.toLowerCase(), keyColumnValue);
        }

        // Extract other required column values
        diffColName = resultSet.getString("diff_col_name".toUpperCase()).toLowerCase();
        lhsValue = resultSet.getString("lhs".toUpperCase());
        rhsValue = resultSet.getString("rhs".toUpperCase());

        // Now add the result columns to the Hashtable, followed by the Diff value
        // according to the resultValue value
        // Note that the order includes adding 2 extra columns to hold the result Image file path, and the
        // result image tool tip display text
        addResultColumnValuesToDiffRow(context, resultValue, snapshotComparisonInfo, hashtable_ui);

        // resultValue must be non-null. A DIFFERENT row needs a non-null lhs because
        // lhs.equals(rhs) is called on it. When both sides are equal, the single value is shown;
        // otherwise both are shown as numbered lines separated by <br>. LEFT_ONLY and RIGHT_ONLY
        // rows need a non-null value on their own side, because the Hashtable rejects null values.
        // Any other result value adds no diff column.
        if (resultValue.equals("DIFFERENT"))
        {
          // Check if the LHS and RHS values are same or not
           if (lhsValue.equals(rhsValue))
              hashtable_ui.put(diffColName, lhsValue);
           else hashtable_ui.put(diffColName, 
                                 "1) " + lhsValue + s_SEPARATOR_OF_COLUMNS_IN_CONCATENATED_DIFFS +
                                 "2) " + rhsValue);
        }
        else if (resultValue.equals("LEFT_ONLY"))
        	hashtable_ui.put(diffColName, lhsValue);
        else if (resultValue.equals("RIGHT_ONLY"))
        	hashtable_ui.put(diffColName, rhsValue);

        // Add the hashtable to the results vector
        resultsVector_ui.add(new KeyedDisplayItem(hashtable_ui));
      }
    }
    finally
    {
      // Close the previously cached callable statement so as to close the result set obtained from it as well
      JDBCUtil.close(stmt, resultSet);
    }
    
    // Sort the results data by the first column in ascending order
    uiTableDataList.sort("0", true);

    // Add the object to the data passed dictionary
    data.put(uiTableKey, uiTableDataList);
  }

  /**
   * Method that constructs a UI table of hosts from a passed query, optionally filtered by the
   * passed target name against the display_name column
   **/
  public static SimpleDataObjectList constructUITableOfListOfHosts(BajaContext context,
                                                                    OracleConnection connection,
                                                                   String queryString,
                                                                    String targetName,
                                                                    String[][] colNamesAndResourceBundleTranslationInfo,
                                                                   boolean isSingleColumnTable,
                                                                    int uiTableBlockingSize)
    throws SQLException, RepositoryOperationException
  {
    // Do the target name filtering before constructing the UI table from the query
    if (targetName != null)
    {
      // Escapes the LIKE wildcards using '#', matching the escape clause appended below. The query
      // string must already end in a WHERE condition, so that an "and" clause can be appended to
      // it.
      targetName = EcmUtil.getStringWithEscapeChars(targetName, true);
       
       queryString = queryString + " and upper(display_name) like upper(?) {escape '#'} ";
    }

    // There is one entry per bind value: the "host" value alone, or that value followed by the
    // name pattern when a filter is given.
    int[] registerOutParams = new int[(targetName != null) ? 2 : 1];
    for (int index = 0; index < registerOutParams.length; index++)
       registerOutParams[index] = 1;

    // Keys under which the query columns are stored in each UI row
    String[] uiTableHeadingColumnsSourceArray = new String[3];
    
    // The first query column gets no UI row key; the second and third columns are stored as
    // displayName and name.
    uiTableHeadingColumnsSourceArray[0] = null;
    uiTableHeadingColumnsSourceArray[1] = "displayName";
    uiTableHeadingColumnsSourceArray[2] = "name";
       
    ArrayList params = new ArrayList(1);
    // The pattern wraps the escaped name in '%', so any display name that contains it matches,
    // ignoring case; for example "db" matches "proddb01".
    if (targetName != null)
       params.add(new Object[]{"host", "%" + targetName + "%"});
    else params.add(new Object[]{"host"});
    
    // The three sizes apply to the three query columns in order; no column is a timestamp, so no
    // date conversion is done.
    return constructUITableFromQuery(context,
                                     connection,
                                     queryString,
                                     registerOutParams,
                                     params,
                                     new int[] {1,1,1},
                                     new int[] {64,256,256},
                                     colNamesAndResourceBundleTranslationInfo,
                                     isSingleColumnTable,
                                     uiTableBlockingSize,
                                     uiTableHeadingColumnsSourceArray,
                                     false);
  }

  /**
   * Method that constructs a UI table constructed form a passed query
   **/
  public static SimpleDataObjectList constructUITableFromQuery(BajaContext context,
                                                               OracleConnection connection,
                                                               String queryString,
                                                               int[] registerOutParams,
                                                               ArrayList params,
                                                               int[] linetypes,
                                                               int[] sizes, String[][] colNamesAndResourceBundleTranslationInfo,
                                                               boolean isSingleColumnTable,
                                                               int uiTableBlockingSize,
                                                               String[] uiTableHeadingColumnsSourceArray,
                                                               boolean containsTimestampColumn)
    throws SQLException, RepositoryOperationException
  {
    ColumnInfo columnInfo = ColumnInfo.createColumnInfo(colNamesAndResourceBundleTranslationInfo);
    
    // The result may be null; it is passed on as is to build the table.
    ArrayList result_list = 
      TrackUtilities.executePreparedStatement(connection,
                                              queryString,
                                              registerOutParams,
                                              params,
                                              linetypes,
                                              sizes,
                                              false);
    
    // If any TIMESTAMP column values exist, then containsTimestampColumn should be true
    if (containsTimestampColumn && (result_list != null))
       _convertTimeStampsIfAnyIntoUIDisplayFormat(context, result_list, linetypes);

    SimpleDataObjectList uiTable = EcmUIUtil.createUITableFromQueryResults(result_list,
                                                                           uiTableHeadingColumnsSourceArray);

    uiTable.setColumnInfo(columnInfo);
    uiTable.setSingleSelectOptionEnabled(isSingleColumnTable);
    uiTable.setBlockingSize(uiTableBlockingSize);                  
    // The sort key "0" names the first column.
    uiTable.sort("0", true); // Sort using the first column in ascending order

    return uiTable;       
  }

  /**
   * Method that appends a UI table whose rows hold the concatenated &lt;COL1_NAME: COL1_VALUE&gt;&lt;br&gt;... string
   * of the key columns followed by the LHS and RHS counts
   **/
  public static void appendUITableForConcatenatedColumnsDiffCase(BajaContext context,
                                                                 OracleConnection connection,
                                                                 SnapshotComparisonPageInfo snapshotComparisonInfo,
                                                                 String queryString,
                                                                 int uiTableBlockingSize,
                                                                 String uiTableKey,
                                                                 String[][] colNamesAndResourceBundleTranslationInfo,
                                                                 HashMap columnResourceMap,
                                                                 DictionaryData data)
    throws SQLException, RepositoryOperationException 
  {
    // Create data objects that will eventually contain the UI table data items
    Vector resultsVector_ui = new Vector();
    ColumnInfo columnInfo = ColumnInfo.createColumnInfo(colNamesAndResourceBundleTranslationInfo);
    
    // This GUID is the only bind value passed to the query.
    RAW preAssignedGUID = snapshotComparisonInfo.getComparisonGUID();
          
    SimpleDataObjectList uiTableDataList = new SimpleDataObjectList(resultsVector_ui,
                                                                    columnInfo,
                                                                    uiTableBlockingSize);
    
    ResultSet resultSet = null;
    OracleCallableStatement stmt = null;
    
    try
    {
      // The query must take the comparison GUID as its first parameter and return the result
      // cursor in its second parameter. The statement stays open until the finally block below.
      Object[] resultSetAndStatementObjectArray = 
         getResultSetAndStatementFromCallableStatement(connection,
                                                       queryString,
                                                       new Object[] { preAssignedGUID },
                                                       new int[] { 5 },
                                                       new int[] { 1 },
                                                       new int[] { 2 });

      // Get the result set as the first element of the array
      // Casting is needed because the passed param to the method is an array of Object
      resultSet = (ResultSet)((Object[])resultSetAndStatementObjectArray[0])[0];
      // Cache the callable statement out of resultSetAndStatementObjectArray as the second element
      stmt = (OracleCallableStatement)resultSetAndStatementObjectArray[1];

      // Each row holds the result, the key column name/value pairs, then the LHS count and the RHS count
      Hashtable hashtable_ui;
      // The counts are kept as strings and parsed back to int for populateProductCounts.
      String resultValue, lhsValue, rhsValue;
      String concatenatedKeysColumnValue;

      // Set the first and second target names as the headers of the host columns
      setTargetNamesAsColumnHeaders(snapshotComparisonInfo.getFirstTargetName(),
                                    snapshotComparisonInfo.getSecondTargetName(),
                                    uiTableDataList.getColumnInfo(),
                                    s_CONCATENATED_COLUMN_DIFF_UI_TABLE_FIRST_HOST_INDEX,
                                    s_CONCATENATED_COLUMN_DIFF_UI_TABLE_SECOND_HOST_INDEX);
                                    
      // Index of the first key column name
      int resultValueColIndex = 2;

      // Extract the results - looping through the entire result set
      while (resultSet.next())
      {
        // Create a Hashtable to hold the UI row data
        hashtable_ui = new Hashtable();
        
        // Get the concatenated key columns value from the result set
        concatenatedKeysColumnValue = _getConcatenatedKeysColumnValue(context, 
                                                                      resultSet,
                                                                      columnResourceMap,
                                                                      resultValueColIndex);
        // Get the resulting diff comparison result
        resultValue = resultSet.getString(1);

        // The LHS count column follows the key column pairs, so its index is 2 + 2 * (number of
        // map entries); with three entries the pairs take columns 2 to 7, the LHS count is column
        // 8 and the RHS count column 9. The query must return exactly one name/value pair per
        // entry in columnResourceMap, or these reads land on the wrong columns.
        lhsValue = resultSet.getInt(resultValueColIndex + (columnResourceMap.size() * 2)) + "";
        rhsValue = resultSet.getInt(resultValueColIndex + (columnResourceMap.size() * 2) + 1) + "";

        // Add the concatenated key columns value to the UI table data object
        hashtable_ui.put("concatenatedKeysColumnName",
                         concatenatedKeysColumnValue);
        
        // The counts are read with getInt, so a SQL NULL count shows as 0.
        populateProductCounts(context,hashtable_ui,resultValue,Integer.parseInt(lhsValue),
                                       Integer.parseInt(rhsValue));  

        // Add the hashtable to the results vector
        resultsVector_ui.add(new KeyedDisplayItem(hashtable_ui));
      }
    }
    finally
    {
      // Close the previously cached callable statement so as to close the result set obtained from it as well
      JDBCUtil.close(stmt, resultSet);
    }
    
    // Sort the results data by the first column in ascending order
    uiTableDataList.sort("0", true);
  
    // Add the object to the data passed dictionary
    data.put(uiTableKey, uiTableDataList);
  }

 /**
  * @param compareVal comparison result value
  * @param targetHost1 first target name
  * @param targetHost2 second target name
  * @param isClickable whether the "different" image is the clickable one
  * @return display string, image path and image tool tip of the result
  */
  public static String[] getComparisonResultDisplayStringAndImage(BajaContext context,
                                                                  String compareVal,
                                                                  String targetHost1,
                                                                  String targetHost2,
                                                                  boolean isClickable)
  {
    String resultToolTip = "",
           resultDisplay = "";
    String imagePath = "";
    // The slots start as empty strings, so a branch that sets only the display text still returns
    // a three-element array: display text, image path, tooltip.
    String[] resultDisplayStringAndImage = { resultDisplay, imagePath, resultToolTip };

    // If 2 hosts are the same, then the 2nd host gets the asterisk
    if (targetHost1.equals(targetHost2))
       targetHost2 += "*";

    // compareVal must be non-null. DIFFERENT and SAME are matched case-sensitively; the other
    // result values are matched ignoring case.
    if (compareVal.equals("DIFFERENT"))
    {
      resultDisplay = EcmUIUtil.getResourceString(context,TrackResourceBundle.class.getName(), "COW_RESULT_DIFFERENT", null);

      imagePath = BajaUtil.getContextPath(context, 
                                          ((isClickable) ? "images/not_equals_clickable.gif" :
                                                           "images/not_equals_not_clickable.gif"));
      resultToolTip = EcmUIUtil.getResourceString(context,
                                                  TrackResourceBundle.class.getName(),
                                                  "DIFFERENT_IMAGE_TOOL_TIP",
                                                  null);

      resultDisplayStringAndImage[0] = resultDisplay;
      resultDisplayStringAndImage[1] = imagePath;
      resultDisplayStringAndImage[2] = resultToolTip;

      return resultDisplayStringAndImage;
    }
    else if (compareVal.equals("SAME"))
    {
      resultDisplay = EcmUIUtil.getResourceString(context, 
                                                  TrackResourceBundle.class.getName(),
                                                  "COW_RESULT_SAME",
                                                  null);
      imagePath = BajaUtil.getContextPath(context, "images/same_not_clickable.gif");
      resultToolTip = EcmUIUtil.getResourceString(context, TrackResourceBundle.class.getName(), "SAME_IMAGE_TOOL_TIP", null);

      resultDisplayStringAndImage[0] = resultDisplay;
      resultDisplayStringAndImage[1] = imagePath;
      resultDisplayStringAndImage[2] = resultToolTip;

      return resultDisplayStringAndImage;
    }
    else if (compareVal.equalsIgnoreCase("LEFT_ONLY"))
    {
      resultDisplay = EcmUIUtil.getResourceString(context,HCResourceBundle.class.getName(), "ONLY_ON_HOST", new String[] { targetHost1 });
      imagePath = BajaUtil.getContextPath(context, "images/lhs_only_not_clickable.gif");
      resultToolTip = EcmUIUtil.getResourceString(context, TrackResourceBundle.class.getName(), "LHS_ONLY_IMAGE_TOOL_TIP", null); 

      resultDisplayStringAndImage[0] = resultDisplay;
      resultDisplayStringAndImage[1] = imagePath;
      resultDisplayStringAndImage[2] = resultToolTip;

      return resultDisplayStringAndImage;
    }
    else if (compareVal.equalsIgnoreCase("DIFFERENT_INSTALLED_VERSIONS_RESULT")
             ||
             compareVal.equalsIgnoreCase("SAME_INSTALLED_VERSIONS_RESULT")
             ||
             compareVal.equalsIgnoreCase("BEING_COMPUTED_RESULT"))
    {
      // Only the translated result value is displayed. No image or tooltip display
      resultDisplay = EcmUIUtil.getResourceString(context,TrackResourceBundle.class.getName(),compareVal, null);
      resultDisplayStringAndImage[0] = resultDisplay;
    }
    else
    {
      // Only on the second host
      resultDisplay = EcmUIUtil.getResourceString(context,HCResourceBundle.class.getName(), "ONLY_ON_HOST", new String[] { targetHost2 });
      imagePath = BajaUtil.getContextPath(context, "images/rhs_only_not_clickable.gif");
      resultToolTip = EcmUIUtil.getResourceString(context, TrackResourceBundle.class.getName(), "RHS_ONLY_IMAGE_TOOL_TIP", null);

      resultDisplayStringAndImage[0] = resultDisplay;
      resultDisplayStringAndImage[1] = imagePath;
      resultDisplayStringAndImage[2] = resultToolTip;

      return resultDisplayStringAndImage;
    }
    // Reached only for the installed-versions and being-computed results, which leave the image
    // path and tooltip as empty strings.
    return resultDisplayStringAndImage;
  }

  /**
   * Appends the various static Diff results image paths to be used for UI display to the passed final result
   * dictionary object
   **/
  public static void appendComparisonResultImagePathsToFinalResultDataObject(BajaContext context, DictionaryData data)
  {
    // Add the diff result image paths to the final data object
    data.put(s_EXISTS_IMAGE_KEY, BajaUtil.getContextPath(context, "images/exists_not_clickable.gif"));
    data.put(s_LHS_ONLY_IMAGE_KEY, BajaUtil.getContextPath(context, "images/lhs_only_not_clickable.gif"));
    data.put(s_RHS_ONLY_IMAGE_KEY, BajaUtil.getContextPath(context, "images/rhs_only_not_clickable.gif"));
    data.put(s_DIFFERENT_CLICKABLE_IMAGE_KEY, BajaUtil.getContextPath(context, "images/not_equals_clickable.gif"));
    data.put(s_DIFFERENT_NOT_CLICKABLE_IMAGE_KEY, BajaUtil.getContextPath(context, "images/not_equals_not_clickable.gif"));
    data.put(s_SAME_IMAGE_KEY, BajaUtil.getContextPath(context, "images/same_not_clickable.gif"));
  }
  
  /**
   * Method that populates a map with <key, value> pair entries from a passed 2-dimensional String array
   * Its assumed that the key fields are in the 1st column of the passed array. Rows of 2 elements map the key
   * to the 2nd element, longer rows map the key to an array of the remaining elements.
   * The param keysLowerCaseFlag is used to add all keys in lowercase.
   **/
   public static void putEntriesIntoHashMap(HashMap paramsHashtable, String[][] paramsArray, boolean keysLowerCaseFlag)
   {
     String keyField = null;
     
     for (int index = 0; index < paramsArray.length; index++)
     {
        // A row with exactly one element is ignored, and a row with no elements throws. A null key
        // is kept as null, which HashMap accepts.
        keyField = paramsArray[index][0];
        // Add all keys to the key position in the passed paramsHashtable instance in lowercase
        if ((keysLowerCaseFlag) && (keyField != null))
           keyField = keyField.toLowerCase();

        // A row holding exactly a key and a value
        if (paramsArray[index].length == 2)
           paramsHashtable.put(keyField, paramsArray[index][1]);
        else if (paramsArray[index].length > 2)
        {
           // For a row of n elements, where n > 2, collect the n-1 elements at pos 1 to n-1
           // and add the entry to the map
           String[] listOfParams = new String[(paramsArray[index].length - 1)];

           for (int index2=0; index2 < listOfParams.length; index2++)
              listOfParams[index2] = paramsArray[index][index2+1];
           
           paramsHashtable.put(keyField, listOfParams);
        }
     }
   }

  /**
   * Method that populates a map with <key, value> pair entries from a passed 2-dimensional String array
   * Its assumed that the key fields are in the 1st column of the passed array, while the value is an array of
   * the 2nd and 3rd column
   * It is to be noted that the passed keys are converted to lowercase values
   **/
   public static void putEntriesIntoHashMapUsingLowerCaseKey(HashMap paramsHashtable, String[][] paramsArray)
   {
     String keyField = null;
     String[] displayLabelAndResourceFileInfo;
     
     for (int index = 0; index < paramsArray.length; index++)
     {
        keyField = paramsArray[index][0];
        // Every row needs at least three elements and a non-null key; elements after the third are
        // ignored. The map value is {display label key, resource bundle name}.
        displayLabelAndResourceFileInfo = new String[] {paramsArray[index][1], paramsArray[index][2]};
        paramsHashtable.put(keyField.toLowerCase(), displayLabelAndResourceFileInfo);
     }
   }

  /**
   * Method that populates a map with <key, value> pair entries from a passed 2-dimensional String array
   * Its assumed that the key fields are in the 1st column of the passed array, while the value is an array of
   * the first displayLabeAndResourceInfoArrayLength elements of the row
   * The keys are stored as passed
   **/
   public static void putEntriesIntoHashMapUsingLowerCaseKey(HashMap paramsGotItemsMap,
                                                             String[][] paramsArray,
                                                             int displayLabeAndResourceInfoArrayLength)
   {
     String keyField = null;
     
     for (int index = 0; index < paramsArray.length; index++)
     {
        keyField = paramsArray[index][0];
     
        // The copied array starts at the key itself, so element 0 of each value repeats its key.
        // Every row needs at least displayLabeAndResourceInfoArrayLength elements. The keys are
        // not lowercased here.
        String[] displayLabelAndResourceFileInfo = new String[displayLabeAndResourceInfoArrayLength];
        
        for (int index2=0; index2 < displayLabeAndResourceInfoArrayLength; index2++)
           displayLabelAndResourceFileInfo[index2] = paramsArray[index][index2];
           
        paramsGotItemsMap.put(keyField, displayLabelAndResourceFileInfo);
     }
   }

  /**
   * Returns result set from a invoked callable statement with a RETURN Resultset Type from a pl/sql procedure
   * For accessing the set items by column name, the column names must be in UPPERCASE.
   *
   * 1) bindObjectValues - The values to be bound
   * 2) bindTypes - The types of the bound values
   * 3) bindIndices - The indices at which the values are bound
   * 4) outParamIndices - The indices of the output parameters
   **/
  public static ResultSet getResultSetFromCallableStatement(OracleConnection connection,
                                                            String queryString,
                                                            Object[] bindObjectValues,
                                                            int[] bindTypes,
                                                            int[] bindIndices,
                                                            int[] outParamIndices)
    throws SQLException, RepositoryOperationException
  {
    ResultSet resultSet_db = null;
    
    int[] registerOutParamTypes = new int[1];
    registerOutParamTypes[0] = 6;
    
    Object[] resultSetObjects = TrackUtilities.executeCallableStatement(connection,
                                                                        queryString,
                                                                        bindTypes,
                                                                        bindObjectValues,
                                                                        bindIndices,
                                                                        registerOutParamTypes,
                                                                        outParamIndices);
    // Returns null when the execution yields no output array, so callers must handle a null result
    // set.
    if (resultSetObjects != null)
       resultSet_db = (ResultSet)resultSetObjects[0];

    return resultSet_db;
  }

  /**
   * Returns the output of an invoked callable statement with a RETURN Resultset Type from a pl/sql procedure,
   * without closing it: the array holding the result set as its first element, and the statement.
   * For accessing the set items by column name, the column names must be in UPPERCASE.
   *
   * 1) bindObjectValues - The values to be bound
   * 2) bindTypes - The types of the bound values
   * 3) bindIndices - The indices at which the values are bound
   * 4) outParamIndices - The indices of the output parameters
   **/
  public static Object[] getResultSetAndStatementFromCallableStatement(OracleConnection connection,
                                                                       String queryString,
                                                                       Object[] bindObjectValues,
                                                                       int[] bindTypes,
                                                                       int[] bindIndices,
                                                                       int[] outParamIndices)
    throws SQLException, RepositoryOperationException
  {
    int[] registerOutParamTypes = new int[1];
    registerOutParamTypes[0] = 6;
    
    // Unlike getResultSetFromCallableStatement, this returns the statement without closing it. The
    // caller owns both the statement and the result set and must close them once the rows have
    // been read.
    Object[] resultSetAndStatementArray = TrackUtilities.executeCallableStatementWithoutClose(connection,
                                                                                              queryString,
                                                                                              bindTypes,
                                                                                              bindObjectValues,
                                                                                              bindIndices,
                                                                                              registerOutParamTypes,
                                                                                              outParamIndices);
    return resultSetAndStatementArray;
  }

  /**
   * Method that constructs a Hashtable from a <key, value> pair 2-dimensional String array param,
   * skipping pairs with a null key or value. Returns null for a null or empty array.
   **/
  public static Hashtable constructHashtable(String[][] paramsArray)
  {
    Hashtable paramsHashtable = null;
    
    // A null or empty array yields null instead of an empty table.
    if ((paramsArray == null) || (paramsArray.length == 0))
       return paramsHashtable;
    else paramsHashtable = new Hashtable();

    // Populate the params Hashtable with entries from the passed params Array
    for (int index = 0; index < paramsArray.length; index++)
       if ((paramsArray[index][0] != null) && (paramsArray[index][1] != null))
          paramsHashtable.put(paramsArray[index][0], paramsArray[index][1]);

    return paramsHashtable;
  }

  /**
   * Method that populates the passed hashtable with the display
   * entries of the product counts for diff of collections  
   * @param productCountDisplayTable
   * @param compareVal
   * @param lhsValue
   * @param rhsValue
   */
  static void populateProductCounts(BajaContext context,
                                    Hashtable productCountDisplayTable,
                                    String compareVal,
                                    int lhsValue,
                                    int rhsValue)
  {
    
      // For LEFT_ONLY only the LHS count is shown, and the RHS count entries are set to "0";
      // RIGHT_ONLY is the mirror case. Every other result, such as SAME or DIFFERENT, fills both
      // sides from their own counts.
      if (compareVal.equals("LEFT_ONLY"))
        _populateLhsRhsProductCounts(context,
                                     productCountDisplayTable,
                                     lhsValue,
                                     "lhsCount",
                                     "lhsCountDefaultCase",
                                     true,
                                     "rhsCount",
                                     "rhsCountDefaultCase");
  else if (compareVal.equals("RIGHT_ONLY"))
      _populateLhsRhsProductCounts(context,
                                   productCountDisplayTable,
                                   rhsValue,
                                   "rhsCount",
                                   "rhsCountDefaultCase",
                                   true,
                                   "lhsCount",
                                   "lhsCountDefaultCase");
  else
  {
      _populateLhsRhsProductCounts(context,
                                   productCountDisplayTable,
                                   lhsValue,
                                   "lhsCount",
                                   "lhsCountDefaultCase",
                                   false,
                                   "rhsCount",
                                   "rhsCountDefaultCase");
      _populateLhsRhsProductCounts(context,
                                   productCountDisplayTable,
                                   rhsValue,
                                   "rhsCount",
                                   "rhsCountDefaultCase",
                                   false,
                                   "lhsCount",
                                   "lhsCountDefaultCase");
  }
  }

  /**
   * Method that appends the common UI table columns - result, resultImage, resultImageToolTip, lhs & rhs -
   * to the passed hashtable
   **/
  static void appendGeneralDiffUITableColumns(Hashtable requestParamsHashtable,
                                              String[] resultDisplayStringAndImage,
                                              String urlEncodedLHSValue,
                                              String urlEncodedRHSValue)
  {
     // Add the result, resultImage, resultImageToolTip, lhs & rhs column values
    requestParamsHashtable.put("result",  resultDisplayStringAndImage[0]);
     // The image path and tooltip are empty for the results that have text only.
     requestParamsHashtable.put("resultImage", resultDisplayStringAndImage[1]);
    requestParamsHashtable.put("resultImageToolTip",resultDisplayStringAndImage[2]);

    // The values are stored as given, so the caller must already have URL-encoded them.
    requestParamsHashtable.put("lhs", urlEncodedLHSValue);
    requestParamsHashtable.put("rhs", urlEncodedRHSValue);
  }
  
  /**
   * Puts the translated installations count phrase for the passed count under the passed column
   * key, and for a count of at most 1 the count itself under the countImage key.
   * If suppressLHSOrRHSCount is set, the 'other' side's count and default case entries are set to "0".
   * 
   * @param productCountsDisplaySet productcounts display table to be populated
   * @param countNumber number of installations
   * @param columnIndicator key of the count column
   * @param countImage key of the default case column
   * @param suppressLHSOrRHSCount true if lhs only or rhs only otherwise false 
   * @param otherFileProductCountsColumnIndicator key of the other side's count column
   * @param otherFileDefaultCaseImageColumnIndicator key of the other side's default case column
   */
  private static void _populateLhsRhsProductCounts(BajaContext context, 
                                                   Hashtable productCountsDisplaySet,
                                                   int countNumber,
                                                   String columnIndicator,
                                                   String countImage,
                                                   boolean suppressLHSOrRHSCount,
                                                   String otherFileProductCountsColumnIndicator,
                                                   String otherFileDefaultCaseImageColumnIndicator)
   {
	String appendedString="";
	
	// The translated installations phrase is built once and stored under the column key in every
	// case.
	appendedString=EcmUIUtil.getResourceString(context, EcmEngNotTransBundle.class.getName(), "ECMMSG_INSTALLATIONS", new String[] { countNumber + "" });
	
   // Set the actual values
   String suffixString = countNumber + "";

	 // Counts of 1 or less, including 0, also store the bare count under the default case key.
	 // Counts above 1 store only the phrase.
	 if (countNumber > 1)
	 {
	 if (suppressLHSOrRHSCount)
			  {
			    productCountsDisplaySet.put(columnIndicator, appendedString);
			  }
	     else { 
	    	 productCountsDisplaySet.put(columnIndicator, appendedString);
			  }
    }
     else 
	 {
	 	if (suppressLHSOrRHSCount)
		    {  
			   productCountsDisplaySet.put(columnIndicator, appendedString); 
			   productCountsDisplaySet.put(countImage, suffixString);
     }
		  else 
     {
	  	 productCountsDisplaySet.put(columnIndicator, appendedString);
	     productCountsDisplaySet.put(countImage, suffixString);
     }
    }

    // Set the default case values if applicable
     if (suppressLHSOrRHSCount)
	 {
         // This runs after the own-side entries are set. In the LEFT_ONLY and RIGHT_ONLY cases the
         // other side's keys differ from the own-side keys, so nothing set above is overwritten.
         productCountsDisplaySet.put(otherFileProductCountsColumnIndicator, "0");
         productCountsDisplaySet.put(otherFileDefaultCaseImageColumnIndicator, "0");
     }
    }
    
   /**
    * Converts any TIMESTAMP based columns into UI display format into the passed data
    **/
   private static void _convertTimeStampsIfAnyIntoUIDisplayFormat(BajaContext context, ArrayList result_list, int[] linetypes)
   {
     int size = result_list.size();
     
     for (int index=0; index < size; index++)
     {
        // Each row is an Object[] whose positions line up with linetypes.
        Object[] item_arr = (Object[])result_list.get(index);
        String timestampStr = null;
        
        for (int index2=0; index2 < linetypes.length; index2++)
        {
           // Columns whose line type is 4 must hold Timestamp objects. They are replaced in place
           // by a string formatted for the client locale, and by the translated "NA" text when
           // formatting yields null or an empty string.
           if (linetypes[index2] == 4)
           {
              timestampStr = NLSUtil.getFormattedDate(NLSUtil.getClientLocale(context.getServletRequest()), (Timestamp)item_arr[index2], 1);
              if ((timestampStr == null) || (timestampStr.equals("")))
                 timestampStr = EcmUtil.getTrkMsgBundle(context.getServletRequest()).getString("NA"); 
              
              item_arr[index2] = timestampStr;
           }
        }
     }
   }

  /**
   * Method that constructs the concatenated key columns name and value string
   * that is to be used to display the key column values in the tabular diff views
   *
   * The column names to resource/display names map is needed as input in order to fetch the translated display name
   * for each column with a non-null value
   **/
  private static String _getConcatenatedKeysColumnValue(BajaContext context,
                                                        ResultSet resultSet,
                                                        HashMap columnResourceMap,
                                                        int index)
    throws SQLException
  {
    StringBuffer concatenatedKeysColumnValue = new StringBuffer();
    
    int length = columnResourceMap.size();
    
    String columnName = null;
    String columnValue = null;
    String[] displayLabelAndResourceFileInfo;
    String displayName = null;
    String resourcebundle=null;
    
    for (int innerIndex = index;
         innerIndex < (index + (length * 2));
         innerIndex += 2)
    {
      // The key pairs start at the passed index and number one per map entry; with index 2 and a
      // map of three entries the pairs are read from columns (2,3), (4,5) and (6,7).
      columnName = resultSet.getString(innerIndex);
      columnValue = resultSet.getString(innerIndex + 1);
      
      // If the column value is non-null, then append it to the value return string 
      if (columnValue != null)
      {
        // Get the display label for the column name and use that as part of the key-value pair display format
        displayLabelAndResourceFileInfo = (String[])columnResourceMap.get(columnName.toLowerCase());
        // Any column that has a non-null value must have its lowercased name as a key in
        // columnResourceMap, mapped to a {resource key, bundle name} array; otherwise this
        // dereference fails.
        displayName = displayLabelAndResourceFileInfo[0];
        resourcebundle=displayLabelAndResourceFileInfo[1];
        
        concatenatedKeysColumnValue.append(EcmUIUtil.getResourceString(context,resourcebundle,displayName, null));
        concatenatedKeysColumnValue.append(s_SEPARATOR_OF_COLUMN_AND_RESOURCE_BUNDLE_IN_CONCATENATED_DIFFS);
        concatenatedKeysColumnValue.append(columnValue);

        // Now append <br> if applicable: not after the last pair
        if (innerIndex + 2 < (index + (length * 2)))
           concatenatedKeysColumnValue.append(s_SEPARATOR_OF_COLUMNS_IN_CONCATENATED_DIFFS);
      }
    }
    
    return concatenatedKeysColumnValue.toString();
  }

  /**
   * Puts the file name, or the target name if there is no file name, under displayElementName,
   * and the time stamp under targetTimeStampElementName
   **/
  private static void _appendCommonSnapshotHeader(BajaContext context,
                                                  DictionaryData data, 
                                                  String fileName,
                                                  String targetName,
                                                  String displayElementName,
                                                  String targetTimeStamp,
                                                  String targetTimeStampElementName)
  {
    // The file name takes precedence. The time stamp is stored either way, even when it is null.
    if (fileName == null)
       data.put(displayElementName, targetName);
    else data.put(displayElementName, fileName);

    data.put(targetTimeStampElementName, targetTimeStamp);
  }
  
}
