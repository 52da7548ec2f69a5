/*
 * Builds the data shown on the OS comparison details pages: a summary page, a per-type OS
 * component page and a file systems page, each for two compared hosts. Each public handler opens a
 * connection, builds a SnapshotComparisonPageInfo from the request and creates a DictionaryData
 * that it stores in the session. It fills the dictionary with data common to every sub tab and
 * then with its own tables. Each table comes from a stored procedure in host_config_comparison:
 * the helper returns a cursor and its statement, and the rows are turned into KeyedDisplayItem
 * hashtables inside a SimpleDataObjectList. Any exception turns into an error page that links back
 * to the previous page.
 */
package oracle.sysman.eml.ecm.track.hc.compare;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import oracle.cabo.servlet.BajaContext;
import oracle.cabo.servlet.Page;
import oracle.cabo.servlet.event.EventResult;
import oracle.cabo.servlet.event.PageEvent;
import oracle.cabo.ui.beans.nav.SubTabBarBean;
import oracle.cabo.ui.data.DictionaryData;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.sql.RAW;
import oracle.sysman.eml.ecm.OnlineHelp;
import oracle.sysman.eml.ecm.resources.HCResourceBundle;
import oracle.sysman.eml.ecm.resources.TrackResourceBundle;
import oracle.sysman.eml.ecm.track.RepositoryOperationException;
import oracle.sysman.eml.ecm.track.SnapshotStaleException;
import oracle.sysman.eml.ecm.track.TrackUtilities;
import oracle.sysman.eml.ecm.track.cc.utils.common.CommonUtility;
import oracle.sysman.eml.ecm.track.compare.SnapshotComparisonConstants;
import oracle.sysman.eml.ecm.track.compare.SnapshotComparisonPageInfo;
import oracle.sysman.eml.ecm.track.compare.SnapshotComparisonUtil;
import oracle.sysman.eml.ecm.track.hc.HCUIUtil;
import oracle.sysman.eml.ecm.track.hc.SubTabInfo;
import oracle.sysman.eml.ecm.ui.ColumnInfo;
import oracle.sysman.eml.ecm.ui.EcmUIUtil;
import oracle.sysman.eml.ecm.ui.KeyedDisplayItem;
import oracle.sysman.eml.ecm.ui.KeyedNumericalComparator;
import oracle.sysman.eml.ecm.ui.SimpleDataObjectList;
import oracle.sysman.eml.ecm.util.EcmSessionUtil;
import oracle.sysman.eml.ecm.util.EcmUtil;
import oracle.sysman.util.jdbc.JDBCUtil;

/**
  * Event handlers for the OS comparison details pages.
  */
public class OSComparisonDetailsEventHandler
{
  // Indices to use while accessing tables modeled from data associated with sub tabs on osComparisonDetails Page.
  private static final int OS_GENERAL_INFORMATION_UI_TABLE_FIRST_HOST_INDEX = 1;
  /**
   * Each first/second host index pair tells setTargetNamesAsColumnHeaders which two columns of a
   * table get the target names. A pair must match the positions of the lhs and rhs columns in its
   * column array. For example, 3 and 4 are lhs and rhs in s_osPropertiesDiffUITableColumns, after
   * result, source and name.
   */
  private static final int OS_GENERAL_INFORMATION_UI_TABLE_SECOND_HOST_INDEX = 2;
  private static final int OS_PROPERTIES_DIFF_UI_TABLE_FIRST_HOST_INDEX = 3;
  private static final int OS_PROPERTIES_DIFF_UI_TABLE_SECOND_HOST_INDEX = 4;
  /**
   * Position 2, notFoundInRhs of s_osComparisonSummaryUITableColumns, counts what only the first
   * host has, and position 1, notFoundInLhs, what only the second host has; their labels are
   * replaced by ONLY_ON_HOST texts carrying those target names.
   */
  private static final int OS_COMPARISON_SUMMARY_UI_TABLE_FIRST_HOST_INDEX = 2;
  private static final int OS_COMPARISON_SUMMARY_UI_TABLE_SECOND_HOST_INDEX = 1;
  /**
   * In s_osComponentsVersionDiffTableColumns, lhs and rhs sit at positions 1 and 2, after the name
   * column at 0.
   */
  private static final int OS_COMPONENTS_DIFF_UI_TABLE_FIRST_HOST_INDEX = 1;
  private static final int OS_COMPONENTS_DIFF_UI_TABLE_SECOND_HOST_INDEX = 2;
  /**
   * These are used both as column ids in the arrays below and as keys of the row hashtables, so a
   * row's value is stored under the same id as its column.
   */
  private static final String SOURCE = "source";
  private static final String NAME = "name";
  // Column ids of the file systems comparison table.
  private static final String FILE_SYSTEMS_RESOURCE_NAME = "resource_name";
  /**
   * Column ids of the file systems table; the rows for it are built by
   * SnapshotComparisonUtil.appendUITableForReferenceConfigStyleDiffCase, not in this class.
   */
  private static final String FILE_SYSTEMS_TYPE  = "type";
  private static final String FILE_SYSTEMS_MOUNT_LOCATION  = "mount_location";
  private static final String FILE_SYSTEMS_MOUNT_OPTIONS = "mount_options";


  // Columns of the file systems comparison table.
  private static final String[][] s_osFileSystemsComparisonDetailsColumns =
  {
    { "result",             HCResourceBundle.class.getName(), "TABLE_COMPARE_RESULT", "yes" },
    { FILE_SYSTEMS_RESOURCE_NAME, HCResourceBundle.class.getName(), "FILE_SYSTEM.RESOURCE_NAME", "yes" },
    { FILE_SYSTEMS_TYPE,        HCResourceBundle.class.getName(), "FILE_SYSTEM.TYPE", "yes" },
    { FILE_SYSTEMS_MOUNT_LOCATION,       HCResourceBundle.class.getName(), "FILE_SYSTEM.MOUNT_LOCATION", "yes" },
    { FILE_SYSTEMS_MOUNT_OPTIONS, HCResourceBundle.class.getName(), "FILE_SYSTEM.MOUNT_OPTIONS", "yes" }
  };

  // The following array defines the columns to use when modeling data in the osPropertiesDiffTable.
  private static final String[][] s_osPropertiesDiffUITableColumns =
  { // ColumnID       ColumnLabelBundle                      ColumnLabelKey         Sortable
    { "result",       HCResourceBundle.class.getName(),      "TABLE_COMPARE_RESULT",     "yes" },
    { SOURCE,         HCResourceBundle.class.getName(),      "OS_PROPERTY.SOURCE", "yes" },
    { NAME,           HCResourceBundle.class.getName(),      "OS_PROPERTY.NAME",   "yes" },
    { "lhs",          HCResourceBundle.class.getName(),      "DIFF_FIRST_HOST",          "no" },
    { "rhs",          HCResourceBundle.class.getName(),      "DIFF_SECOND_HOST",         "no" },
  };

  // The following array defines the columns to use when modeling data in osComparisonSummaryTable.
  // It is used in _constructUiTableForOSComparisonSummary(). Make sure that you also need to modify the constants whose
  // names begin with "OS_COMPARISON_SUMMARY_" if you change this array.
  private static final String[][] s_osComparisonSummaryUITableColumns =
  {

    { "different",     HCResourceBundle.class.getName(), "DIFFERENT", "yes" },
    { "notFoundInLhs", HCResourceBundle.class.getName(), "DIFF_FIRST_HOST",   "no" },
    { "notFoundInRhs", HCResourceBundle.class.getName(), "DIFF_SECOND_HOST",  "no" },
  };

  // Constants associated with the subtab data. The suffix of the index constants corresponds to index values of the
  // arrays which represent the data associated with a single sub tab.

  private static final String GENERAL_SUBTAB_INTERNAL_NAME = "GENERAL";
  /**
   * GENERAL and FILE_SYSTEMS appear as element 0 of the rows in s_osStaticSubTabs.
   */
  private static final String FILE_SYSTEM_SUBTAB_INTERNAL_NAME = "FILE_SYSTEMS";
  private static final String PATCH_SUBTAB_INTERNAL_NAME = "PATCH";
  /**
   * Each sub tab row, static or built from component types, holds the internal name at element 0
   * and the destination page path at element 3; _appendOSSubTabData reads both through these
   * constants.
   */
  private final static int SUBTAB_DESTINATION_PAGE_NAME_INDEX = 3;
  private static final int SUBTAB_INTERNAL_NAME_INDEX = 0;

  /**
   * Rows are internal name, label bundle, label key and page path. _appendOSSubTabData counts
   * every tab at a position below this array's length as static, so these two rows are expected to
   * come first in the merged sub tab data.
   */
  private static final String[][] s_osStaticSubTabs =
  { { GENERAL_SUBTAB_INTERNAL_NAME,      HCResourceBundle.class.getName(),   "HC_OS_GENERAL_SUBTAB", "ecm/track/hc/compare/osGeneral" },
    { FILE_SYSTEM_SUBTAB_INTERNAL_NAME,  HCResourceBundle.class.getName(),   "HC_FILE_SYSTEM_SUBTAB", "ecm/track/hc/compare/osFileSystems" }
  };

  // Constants for strings used in the UI table object that contains the data relevant to the summary of the comparison
  // of two OS Targets.
  private static final int OS_COMPARISON_SUMMARY_DIFFERENT_ENTRY_INDEX = 0;
  /**
   * Column positions in s_osComparisonSummaryUITableColumns that get a numerical comparator; they
   * pair with the keys different, notFoundInLhs and notFoundInRhs in
   * _constructUiTableForOSComparisonSummary.
   */
  private static final int OS_COMPARISON_SUMMARY_ONLY_ON_LHS_ENTRY_INDEX = 1;
  private static final int OS_COMPARISON_SUMMARY_ONLY_ON_RHS_ENTRY_INDEX = 2;
  
  /**
   * Keys in the page dictionary for the no difference message and for the three section headers of
   * the component page.
   */
  private static final String NO_DIFFERENCE_FOUND = "noDifferenceFound";
  private static final String OS_COMPONENTS_ONLY_ON_LHS_HEADER = "osComponentsOnlyOnLHS";
  private static final String OS_COMPONENTS_ONLY_ON_RHS_HEADER = "osComponentsOnlyOnRHS";
  private static final String OS_COMPONENTS_WITH_DIFFERENT_VERSIONS_HEADER = "osComponentsWithDifferentVersionsHeader";

  /**
   * The ids name, lhs and rhs match the keys that _appendDiffRowForNonPatchOSComponents puts in
   * each row.
   */
  private static final String[][] s_osComponentsVersionDiffTableColumns =
  { // ColumnID       ColumnLabelBundle                      ColumnLabelKey         Sortable
    { NAME,           HCResourceBundle.class.getName(),         "OS_COMPONENT.NAME", "yes" },
    { "lhs",          HCResourceBundle.class.getName(),         "DIFF_FIRST_HOST",          "no" },
    { "rhs",          HCResourceBundle.class.getName(),         "DIFF_SECOND_HOST",         "no" },
  };

  /**
   * Dictionary keys under which the OS summaries of the first and second target are stored for
   * every sub tab.
   */
  private static final String LHS_OS = "lhsOS";
  private static final String RHS_OS = "rhsOS";

  //========================================================================================
  // The following String arrays are used to map a table name of a non-os component to the column header
  // of the osComparisonSummaryTable and the resource bundle where that header is defined.
  //=========================================================================================
  private static HashMap s_osSummaryTableNameToResourceBundleMappingTable = new HashMap();
  /**
   * Each row holds a repository table name, the resource key of its summary row header and the
   * bundle where that key is defined. The summary code reads the looked-up value with element 0 as
   * the key and element 1 as the bundle.
   */
  private static String[][] s_osSummaryTableNameToResourceBundleMapping =
    {
      //Name of table                                Column Header Key   Resource Bundle Name where the column header is defined
      {"ECM$OS_PROPERTIES",                              "OS_PROPERTIES",        HCResourceBundle.class.getName()},
      {"ECM$FS_MOUNT_DETAILS",                           "FILE_SYSTEM",          HCResourceBundle.class.getName()}
    };

  //Populate s_osSummaryTableNameToResourceBundleMappingTable from the data in s_osSummaryTableNameToResourceBundleMapping,
  //keyed by the lower-cased table name.
  static
  {
    // Keys are lower-cased so that a table name from the database matches whatever its case, e.g.
    // ECM$FS_MOUNT_DETAILS is found as ecm$fs_mount_details.
    SnapshotComparisonUtil.putEntriesIntoHashMapUsingLowerCaseKey(s_osSummaryTableNameToResourceBundleMappingTable, s_osSummaryTableNameToResourceBundleMapping);
  }

  //------------ End of the String arrays used for the osComparisonSummaryTable
  /*
   * Method to process the initial hit to the the details page.
   * It populates the beans of the page
   *
   * @param context  Browser context
   * @param page     The page object
   * @param event    The page event object that triggered the event
   *
   *
   * @throws java.lang.Throwable
   * @return null, or the error page result
   */
  public static EventResult showOSComparisonDetails ( BajaContext context,
                                     Page page,
                                     PageEvent event )
    throws java.lang.Throwable
  {
    // Handles the main details page: the shared sub tab data first, then the summary, general
    // information and OS properties tables. Unlike the sub tab handlers it sets no selected sub
    // tab index.
    EventResult er = null;

    try
    {
      // The page info is built from the connection and the request; every query below takes the
      // comparison GUID from it, and the column headers take the target names from it.
      OracleConnection conn = TrackUtilities.getConnection(context);
      SnapshotComparisonPageInfo pageInfo =
        new SnapshotComparisonPageInfo(conn, context,page, event);

      //--------- Begin Placeholder for model data shared by all subtabs of OS comparison details page-----
      DictionaryData dict = new DictionaryData();
      // The dictionary is stored in the session under "dataHandlerResult" plus the page name, e.g.
      // a page named osComparisonDetails gives dataHandlerResultosComparisonDetails, before any
      // data is added to it.
      CommonUtility.setSessionData(context,"dataHandlerResult" + page.getName(), dict);
      // This must run first, because it puts the sub tab bar, the page header and the two OS
      // summaries in the dictionary.
      _appendDataCommonToAllOSComparisonSubTabs( context, conn, pageInfo, dict );
      //----------- Now dict has both, shared, and subTab specific data-----------      
      //--
      //-- Add UI table osComparisonSummaryTable to dict
      //------
      _appendUITableForOSComparisonSummary( context, conn, pageInfo, dict );
      //--
      //-- Add UI table osGeneralInformationTable to dict
      //------
      _appendUITableForOSGeneralInformation( context, conn, pageInfo, dict );
      //--
      //-- Add UI table osPropertiesDiffTable to dict
      //------
      _appendUITableForOSPropertiesComparisonResults( context, conn, pageInfo, dict );


      // Sets the help topic for this page once all tables are in place.
      OnlineHelp.setHelpTopic(context, page);

      // Null means no other result; the page renders from the dictionary.
      return er; //null
    }
    catch (Exception e)
    {
      // Any failure, including SQL errors and null data from a query, ends here and shows the
      // ERROR_SHOWING_COMPARISON_DETAILS message with a link back to the previous page.
      return EcmUtil.displayError(
        EcmUtil.getTrkMsgBundle(context.getServletRequest()).getString("ERROR_SHOWING_COMPARISON_DETAILS"),
                                            EcmSessionUtil.getPreviousPage(context,page), e,
                                            context.getServletRequest());
    }
  }

  /**
    * This API is used when on entering a page,  we need to show a list of OS components
    * (and thiers versions) alloowing the user to see what component/s do not have the
    * same version.
    *
    */
  public static EventResult showOSComparisonComponentsSubTabDetails ( BajaContext context,
                                                                      Page page,
                                                                      PageEvent event )
    throws java.lang.Throwable
  {
    // Builds one component type sub tab: a table of components whose versions differ, and two
    // lists of components found on only one host. The type comes from the osComponentType event
    // parameter; if it is missing, calling equals on null throws and the error page is shown.
    EventResult er = null;

    try
    {
      OracleConnection conn = TrackUtilities.getConnection(context);
      SnapshotComparisonPageInfo pageInfo =
        new SnapshotComparisonPageInfo(conn, context,page, event);

      //--------- Begin Placeholder for model data shared by all subtabs of OS comparison details page-----
      DictionaryData dict = new DictionaryData();
      CommonUtility.setSessionData(context,"dataHandlerResult" + page.getName(), dict);
      _appendDataCommonToAllOSComparisonSubTabs( context, conn, pageInfo, dict );
      //-------------------------------------------------------------------------------------------
      //--
      //-- The following data exist on this page aloowing the user to view the differences in
      //-- OS Components between two targets
      //--
      //-- Constructing osComponentsWithDifferentVersions NOT FOR PATCHES
      //-- Constructing onlyOnRHS
      //-- Constructing onlyOnLHS
      //------
      String osComponentType = EcmUtil.getEventParameterString(event, "osComponentType" );
      // The match is exact and case sensitive, so only "Patch" selects the patch query and the
      // patch layout.
      boolean isComponentTypePatch = osComponentType.equals("Patch") ? true : false;
      RAW comparisonResultGUID = pageInfo.getComparisonGUID();
      // The type, upper-cased, is the resource key of its display name, e.g. "Patch" looks up
      // PATCH in HCResourceBundle; it is used in the section headers below.
      String osComponentTypeTranslation = EcmUIUtil.getResourceString( context,
                                                                       HCResourceBundle.class.getName(),
                                                                       osComponentType.toUpperCase(),
                                                                       null);

      ArrayList osComponentsOnlyOnLHSTable = new ArrayList();
      ArrayList osComponentsOnlyOnRHSTable = new ArrayList();
      // Rows of the version diff table; created only once the query has returned.
      Vector osComponentsVersionDiffUIDatas = null;
      ResultSet resultRows = null;
      OracleCallableStatement cstmt = null;
      
      try {
        Object[] dbVersionResults = null;
        
        if( !isComponentTypePatch )
        {
          // Both queries follow the same pattern: the input values are bound to the placeholders
          // listed in the second int array, and the cursor is read back from the placeholder
          // listed in the third. The component query takes the GUID and the type name.
          dbVersionResults = SnapshotComparisonUtil.getResultSetAndStatementFromCallableStatement( conn,
                                                   "begin host_config_comparison.get_os_comp_comparison_dtls( ?, ?, ? ); end;",
                                                    new Object[]{ comparisonResultGUID, osComponentType },
                                                    new int[]   { 5, 1 },
                                                    new int[]   { 1, 2 },
                                                    new int[]   { 3 } );
        }
        else
        {
          // The patch query takes only the GUID and returns fewer columns per row.
          dbVersionResults = SnapshotComparisonUtil.getResultSetAndStatementFromCallableStatement( conn,
                                                     "begin host_config_comparison.get_os_patch_comparison_dtls( ?, ? ); end;",
                                                      new Object[]{ comparisonResultGUID },
                                                      new int[]   { 5 },
                                                      new int[]   { 1 },
                                                      new int[]   { 2 });
        }
        // Element 0 of the result holds the output values, whose first entry is the cursor;
        // element 1 is the statement, kept so it can be closed with the cursor.
        resultRows = (ResultSet)(((Object[])dbVersionResults[0])[0]);
        cstmt = (OracleCallableStatement)(dbVersionResults[1]);
        osComponentsVersionDiffUIDatas = new Vector();
        int idx = 0;
        // Declared outside the loop and only set for non-patch types, so for patches both versions
        // stay null and the only-on-one-host rows carry a null version.
        String lhsComponentVersion = null, rhsComponentVersion = null;
        while( resultRows.next() )
        {
          idx = 1;
          // Column 1 is the move type and column 3 the component name; column 2 is read and
          // discarded. Non-patch rows also skip column 4 and give the two versions in columns 5
          // and 6.
          String moveType = resultRows.getString(idx++);
          resultRows.getString(idx++);
          String rowId = resultRows.getString(idx++);
          if( !isComponentTypePatch )
          {
            resultRows.getString(idx++);
            lhsComponentVersion = resultRows.getString(idx++);
            rhsComponentVersion = resultRows.getString(idx++);
          }
          // DIFFERENT goes to the version table and LEFT_ONLY to the first host's list; every
          // other move type is counted as present only on the second host. A null move type throws
          // and shows the error page.
          if( moveType.equals("DIFFERENT") )
          {
            _appendDiffRowForNonPatchOSComponents( context,
                                                          rowId,
                                                          lhsComponentVersion,
                                                          rhsComponentVersion,
                                                          osComponentsVersionDiffUIDatas );
          }
          else if( moveType.equals("LEFT_ONLY") )
          {
            osComponentsOnlyOnLHSTable.add( new String[]{ rowId, lhsComponentVersion } );
          }
          else
          {
            osComponentsOnlyOnRHSTable.add( new String[]{ rowId, rhsComponentVersion } );
          }
        }
      }
      finally
      {
        // Runs whether or not the loop threw, so the cursor and statement are closed on every
        // path.
        JDBCUtil.close(cstmt, resultRows);
      }
      // The version diff table and its header are built only for non-patch types; for patches any
      // DIFFERENT rows collected above are not shown.
      if( !isComponentTypePatch )
      {
        ColumnInfo osComponentsVersionDiffColumns =
          ColumnInfo.createColumnInfo( s_osComponentsVersionDiffTableColumns );
        SimpleDataObjectList osComponentVersionDiffUITable =
          new SimpleDataObjectList(osComponentsVersionDiffUIDatas, osComponentsVersionDiffColumns, 10);
        //------
        SnapshotComparisonUtil.setTargetNamesAsColumnHeaders( pageInfo.getFirstTargetName(),
                                                              pageInfo.getSecondTargetName(),
                                                              osComponentVersionDiffUITable.getColumnInfo(),
                                                              OS_COMPONENTS_DIFF_UI_TABLE_FIRST_HOST_INDEX,
                                                              OS_COMPONENTS_DIFF_UI_TABLE_SECOND_HOST_INDEX );
        //------------------------------------------------------------
        dict.put( "osComponentsWithDifferentVersions", osComponentVersionDiffUITable );
        // Sorts the table after it has already been put into the dictionary under
        // osComponentsWithDifferentVersions.
        osComponentVersionDiffUITable.sort("0", true);
        dict.put( OS_COMPONENTS_WITH_DIFFERENT_VERSIONS_HEADER,
                  EcmUIUtil.getResourceString( context,
                                               HCResourceBundle.class.getName(),
                                               "OS_COMPONENTS_WITH_DIFFERENT_VERSIONS_HEADER",
                                               new String[]{ osComponentTypeTranslation } ) );
      }
      // Each only-on-one-host list is turned into a single string with
      // HCUIUtil.generateWernersViewString, with NO_ITEMS_FOUND from TrackResourceBundle passed as
      // its message key.
      EcmUIUtil.appendStringToDataObject(context, HCUIUtil.generateWernersViewString(osComponentsOnlyOnLHSTable), "onlyOnLHS",
                                         TrackResourceBundle.class.getName(), "NO_ITEMS_FOUND", dict);
      EcmUIUtil.appendStringToDataObject(context, HCUIUtil.generateWernersViewString(osComponentsOnlyOnRHSTable), "onlyOnRHS",
                                         TrackResourceBundle.class.getName(), "NO_ITEMS_FOUND", dict);
      // Stored as the string "true" or "false".
      dict.put("isComponentTypePatchOrEquivalentFlag", isComponentTypePatch + "");
      // A header is added only when that host's list has entries; it is formatted with the
      // translated type name and that host's target name.
      if( osComponentsOnlyOnLHSTable.size() > 0 )
      {
        dict.put( OS_COMPONENTS_ONLY_ON_LHS_HEADER,
                  EcmUIUtil.getResourceString( context,
                                               HCResourceBundle.class.getName(),
                                               "OS_COMPONENTS_ONLY_ON_ONE_HOST_HEADER",
                                               new String[]{ osComponentTypeTranslation, pageInfo.getFirstTargetName() } ) );
      }
      if( osComponentsOnlyOnRHSTable.size() > 0 )
      {
        dict.put( OS_COMPONENTS_ONLY_ON_RHS_HEADER,
                  EcmUIUtil.getResourceString( context,
                                               HCResourceBundle.class.getName(),
                                               "OS_COMPONENTS_ONLY_ON_ONE_HOST_HEADER",
                                               new String[]{ osComponentTypeTranslation, pageInfo.getSecondTargetName() } ) );
      }
      // Version differences count only where their table is shown, for non-patch types.
      if( osComponentsOnlyOnRHSTable.size() == 0 && osComponentsOnlyOnLHSTable.size() == 0
          && (isComponentTypePatch || osComponentsVersionDiffUIDatas.size() == 0) )
      {
        dict.put( NO_DIFFERENCE_FOUND, EcmUIUtil.getResourceString( context,
                                                                    TrackResourceBundle.class.getName(),
                                                                    "NO_DIFFERENCES_FOUND",
                                                                    null ) );
      }
      // Needs subTabBarData, which was put in the dictionary by
      // _appendDataCommonToAllOSComparisonSubTabs above.
      _setSubTabBarBeanSelectedIndex( event, dict );
      OnlineHelp.setHelpTopic(context, page);
      return er; //null
    }
    catch (Exception e)
    {
      return EcmUtil.displayError(
        EcmUtil.getTrkMsgBundle(context.getServletRequest()).getString("ERROR_SHOWING_COMPARISON_DETAILS"),
                                            EcmSessionUtil.getPreviousPage(context,page), e,
                                            context.getServletRequest());
    }
  }
  /**
   * Builds the file systems sub tab: the shared data, then one table of file system differences,
   * then the selected sub tab and the help topic.
   */
  public static EventResult showOSComparisonFileSystemsDetails ( BajaContext context,
                                                                    Page page,
                                                                    PageEvent event )
      throws java.lang.Throwable
  {
    EventResult er = null;
    try {
      OracleConnection conn = TrackUtilities.getConnection(context);
      SnapshotComparisonPageInfo pageInfo =
          new SnapshotComparisonPageInfo(conn, context,page, event);

      //--------- Begin Placeholder for model data shared by all subtabs of OS comparison details page-----
      DictionaryData dict = new DictionaryData();
      CommonUtility.setSessionData(context,"dataHandlerResult" + page.getName(), dict);
      // After the shared data, the whole table comes from
      // appendUITableForReferenceConfigStyleDiffCase, given the file system query, the dictionary
      // key osComparisonFileSystemsTable and the file system columns. The value passed as its
      // index argument is OS_PROPERTIES_DIFF_UI_TABLE_FIRST_HOST_INDEX, which is 3.
      _appendDataCommonToAllOSComparisonSubTabs( context, conn, pageInfo, dict );

      //------------------------------------------------------------------------
      SnapshotComparisonUtil.appendUITableForReferenceConfigStyleDiffCase( context,
                                                                           conn,
                                                                           pageInfo,
                                                                           "begin host_config_comparison.get_fs_comparison_dtls( ?, ? ); end;",
                                                                           25,
                                                                           "osComparisonFileSystemsTable",
                                                                           s_osFileSystemsComparisonDetailsColumns,
                                                                           OS_PROPERTIES_DIFF_UI_TABLE_FIRST_HOST_INDEX,
                                                                           dict );
      _setSubTabBarBeanSelectedIndex( event, dict );
      OnlineHelp.setHelpTopic(context, page);
      return er; //null
    } catch( Exception e ) {
      return EcmUtil.displayError(
          EcmUtil.getTrkMsgBundle(context.getServletRequest()).getString("ERROR_SHOWING_COMPARISON_DETAILS"),
          EcmSessionUtil.getPreviousPage(context,page), e,
          context.getServletRequest());
    }
  }

  /**
   * Common API used by all subTab-eventHandler APIs
   * @param conn
   * @param context
   * @param pageInfo
   * @param dict
   * @throws java.sql.SQLException
   */
  private static void _appendDataCommonToAllOSComparisonSubTabs
    ( BajaContext context,
      OracleConnection conn,
      SnapshotComparisonPageInfo pageInfo,
      DictionaryData dict )
    throws SQLException, RepositoryOperationException
  {
    // The sub tab bar must be in the dictionary before any handler calls
    // _setSubTabBarBeanSelectedIndex, which reads it back by key.
    _appendOSSubTabData( context, conn,
                                pageInfo,
                                dict);
    // Adds the header shared by all snapshot comparison pages, built from the same page info.
    SnapshotComparisonUtil.appendSnapshotComparisonCommonPageHeader(context, pageInfo,dict);
    // The OS summaries of both targets come straight from the page info; no query is run here.
    dict.put(LHS_OS, pageInfo.getFirstTargetOsSummary() );
    dict.put(RHS_OS, pageInfo.getSecondTargetOsSummary() );
  }
  /**
    * Builds the sub tab bar of the OS comparison pages, with the URL of each sub tab, and puts it in the dict.
    */
  private static void _appendOSSubTabData
          ( BajaContext context, OracleConnection conn, SnapshotComparisonPageInfo pageInfo,
            DictionaryData dict )
    throws SQLException, RepositoryOperationException
  {
    // Component types are read from the comparison result itself, so the dynamic tabs vary with
    // what was compared.
    String[][] osComponentTypesFoundInComparison =
      _getOSComponentTypesInCorrectOrder( context, conn, pageInfo.getComparisonGUID() );
    // Merges the static rows with one row per component type; component tabs all point to the
    // osComponents page.
    String[][] osComponentTypes =
      HCUIUtil.constructDataForOSPageSubTabs( s_osStaticSubTabs,
                                              osComponentTypesFoundInComparison,
                                              "ecm/track/hc/compare/osComponents" );
    SubTabInfo osPageSubTabInfo = SubTabInfo.createSubTabInfo( osComponentTypes );
    int numberOfSubTabs = osPageSubTabInfo.getNumberOfSubTabs();
    // The loop runs over the tab count reported by SubTabInfo and indexes osComponentTypes with
    // the same i, so the two are expected to have the same length.
    for( int i = 0; i < numberOfSubTabs; i++ )
    {
      // Element 3 of each row is the page path the tab links to.
      String destinationPageName = osComponentTypes[i][SUBTAB_DESTINATION_PAGE_NAME_INDEX];
      //--- Event to navigate to the static subtab page.
      HashMap eventParams = new HashMap();
      eventParams.put("event", "showOSComparisonStaticTabDetails");
      // Every tab first gets a URL with the static tab event; for component tabs this URL is
      // replaced just below.
      String url = pageInfo.getPagePathWithPagePropertiesAndEvent ( context, destinationPageName, null, eventParams);
      //-- Now set the URL for the component OS component tab pages.
      if( i >= s_osStaticSubTabs.length )
      {
        //-- Event to go to ossubtabdetails page for specific OS component type page.
        HashMap compTypeEventParams = new HashMap();
        // With the two static rows, tabs 0 and 1 keep the static event, and from tab 2 on each tab
        // gets the component event with osComponentType set to element 0 of its row, which the
        // component handler reads back.
        compTypeEventParams.put("event", "showOSComparisonComponentsSubTabDetails");
        compTypeEventParams.put("osComponentType", osComponentTypes[i][SUBTAB_INTERNAL_NAME_INDEX]);
        url = pageInfo.getPagePathWithPagePropertiesAndEvent ( context, destinationPageName, null, compTypeEventParams);
      }
      // Stores the finished URL on tab i before the bar is built.
      osPageSubTabInfo.setSubTabURL(i, url);
    }
    // The bar is built for the current request and stored as subTabBarData, the key
    // _setSubTabBarBeanSelectedIndex reads.
    dict.put("subTabBarData", osPageSubTabInfo.getSubTabBar (context.getServletRequest()));
  }
  /**
    * This API constrcuts a hashtable to represent one row of data for the table of OS components
    * with different versions, and adds it to the given vector.
    *
    * @param context
    * @param name
    * @param lhsValue
    * @param rhsValue
    * @param diffUIDataVector
    */
  private static void _appendDiffRowForNonPatchOSComponents
    ( BajaContext context,
      String name,
      String lhsValue, String rhsValue,
      Vector diffUIDataVector )
  {
    // The keys name, lhs and rhs match the column ids of s_osComponentsVersionDiffTableColumns;
    // each row becomes one KeyedDisplayItem.
    Hashtable tempDataHash = new Hashtable();
    tempDataHash.put(NAME, name);
    tempDataHash.put("lhs", lhsValue);
    tempDataHash.put("rhs", rhsValue);
    diffUIDataVector.add(new KeyedDisplayItem(tempDataHash));
  }
  /**
    * This API is only used by showOSComparisonDetails.
    *
    * Constructs the osPropertiesDiffTable UITableObject and inserts it the dict.
    *
    * @param context
    * @param conn
    * @param pageInfo
    * @param dict
    * @throws java.sql.SQLException
    */
  private static void _appendUITableForOSPropertiesComparisonResults
    ( BajaContext context,
      OracleConnection conn,
      SnapshotComparisonPageInfo pageInfo,
      DictionaryData dict )
    throws SQLException, RepositoryOperationException
  {
    // Called only from showOSComparisonDetails.
    SimpleDataObjectList osPropertiesUITable = _constructUiTableForOSPropertiesDiffList(context, conn, pageInfo);
    // Replaces the labels of columns 3 and 4, lhs and rhs, with the first and second target names.
    SnapshotComparisonUtil.setTargetNamesAsColumnHeaders( pageInfo.getFirstTargetName(),
                                                          pageInfo.getSecondTargetName(),
                                                          osPropertiesUITable.getColumnInfo(),
                                                          OS_PROPERTIES_DIFF_UI_TABLE_FIRST_HOST_INDEX,
                                                          OS_PROPERTIES_DIFF_UI_TABLE_SECOND_HOST_INDEX );
    // Sorted before it is stored under osPropertiesDiffTable.
    osPropertiesUITable.sort("0", true);
    dict.put("osPropertiesDiffTable", osPropertiesUITable);
  }

  /**
    * Constructs the osGeneralInformationTable for display on the page and inserts it in
    * the data handler dictionary object.
    * @param context
    * @param conn
    * @param pageInfo
    * @param dict
    * @throws java.sql.SQLException
    */
  private static void _appendUITableForOSGeneralInformation
    ( BajaContext context,
      OracleConnection conn,
      SnapshotComparisonPageInfo pageInfo,
      DictionaryData dict )
    throws SQLException, RepositoryOperationException
  {
    // The host index pair 1 and 2 refers to the column order of
    // SnapshotComparisonConstants.GENERAL_DIFF_UI_TABLE_COLUMNS.
    SimpleDataObjectList osGeneralInfoUITable = _constructUiTableForOSGeneralInformation( context, conn, pageInfo );
    // Column labels become the two target names.
    SnapshotComparisonUtil.setTargetNamesAsColumnHeaders( pageInfo.getFirstTargetName(),
                                                          pageInfo.getSecondTargetName(),
                                                          osGeneralInfoUITable.getColumnInfo(),
                                                          OS_GENERAL_INFORMATION_UI_TABLE_FIRST_HOST_INDEX,
                                                          OS_GENERAL_INFORMATION_UI_TABLE_SECOND_HOST_INDEX );
    osGeneralInfoUITable.sort("0", true);
    dict.put("osGeneralInformationTable", osGeneralInfoUITable);
  }
  /**
   * Selects the sub tab given by the "selectedTabIndex" event parameter, or the first one if it is missing.
   * @param event
   * @param dict
   */
  private static void _setSubTabBarBeanSelectedIndex
    ( PageEvent event,
      DictionaryData dict )
  {
        //-- Now set the proper selected tab
        int selectedTab = 0;
        // The tab index comes from the selectedTabIndex event parameter and the bar from the
        // subTabBarData entry of the dictionary.
        final String selectFromRequest = "selectedTabIndex";
        final String subTabBarBeanDataKey = "subTabBarData";
        final Object errorIndicator = null;
        // Null is the default passed to selectValue when the key is absent; the bar is expected to
        // be present because the shared sub tab data is always added first.
        SubTabBarBean subTabBarBeanData = (SubTabBarBean)dict.selectValue(errorIndicator, subTabBarBeanDataKey);
        try
        {
          // For example, selectedTabIndex=2 selects the third tab; this method does not check the
          // value against the number of tabs.
          selectedTab = EcmUtil.getEventParameterAsInt(event, selectFromRequest);
        }
        catch( Exception e )
        { //defaults to 0th tab.
          // A missing or non-numeric parameter makes the parse throw, and the first tab is
          // selected.
          selectedTab = 0;
        }
        // Changes the bar object held in the dictionary.
        subTabBarBeanData.setSelectedIndex( selectedTab );

  }
  /**
    * This API is used by showOSCompariosnDetails to provide display data to the page.
    *
    * @param context
    * @param conn
    * @param pageInfo
    * @param dict
    */
  private static void _appendUITableForOSComparisonSummary
      ( BajaContext context,
        OracleConnection conn,
        SnapshotComparisonPageInfo pageInfo,
        DictionaryData dict )
    throws SQLException, RepositoryOperationException, SnapshotStaleException
  {
    // Called only from showOSComparisonDetails; this table is not sorted here.
    SimpleDataObjectList osComparisonSummaryUITable =
      _constructUiTableForOSComparisonSummary(context, conn, pageInfo);
    // Column 2 (not found on the second host) is labelled with the ONLY_ON_HOST text formatted
    // with the first target name, column 1 with the second.
    SnapshotComparisonUtil.setTargetNamesAsColumnHeaders(EcmUIUtil.getResourceString( context, 
                                                                                      HCResourceBundle.class.getName(), 
                                                                                      "ONLY_ON_HOST",
                                                                                      new String[] {pageInfo.getFirstTargetName()}),
                                                          EcmUIUtil.getResourceString( context,
                                                                                       HCResourceBundle.class.getName(),
                                                                                       "ONLY_ON_HOST",
                                                                                       new String[] {pageInfo.getSecondTargetName()}),
                                                         osComparisonSummaryUITable.getColumnInfo(),
                                                         OS_COMPARISON_SUMMARY_UI_TABLE_FIRST_HOST_INDEX,
                                                         OS_COMPARISON_SUMMARY_UI_TABLE_SECOND_HOST_INDEX );
    // Stored under osComparisonSummaryTable for the summary section of the page.
    dict.put("osComparisonSummaryTable", osComparisonSummaryUITable );
  }
  /**
    * Constructs the osGeneralInformationTable from the general OS information of both targets.
    *
    * @param context
    * @param conn
    * @param pageInfo
    */
  private static SimpleDataObjectList _constructUiTableForOSGeneralInformation
                                          ( BajaContext context,
                                            OracleConnection conn,
                                            SnapshotComparisonPageInfo pageInfo )
    throws SQLException, RepositoryOperationException
  {
    // The table is built around this vector while it is still empty; rows are appended to the same
    // vector afterwards.
    Vector osGeneralInfoUIDataVector = new Vector();
    ColumnInfo osGeneralInfoUITableColumn =
      ColumnInfo.createColumnInfo( SnapshotComparisonConstants.GENERAL_DIFF_UI_TABLE_COLUMNS );
    SimpleDataObjectList osGeneralInfoUITable =
      new SimpleDataObjectList(osGeneralInfoUIDataVector, osGeneralInfoUITableColumn, 10);
    RAW comparisonResultGUID = pageInfo.getComparisonGUID();
    ResultSet rows = null;
    OracleCallableStatement cstmt = null;

    try {
      // Takes only the comparison GUID; the cursor is read back from the second placeholder.
      Object[] dbVersionResults =
        SnapshotComparisonUtil.getResultSetAndStatementFromCallableStatement( conn,
                                                   "begin host_config_comparison.get_os_general_info( ?, ? ); end;",
                                                    new Object[]{ comparisonResultGUID },
                                                    new int[]   { 5 },
                                                    new int[]   { 1 },
                                                    new int[]   { 2 });
      // Same unpacking as the other queries: element 0 holds the outputs, with the cursor first,
      // and element 1 holds the statement to close.
      rows = (ResultSet)(((Object[])dbVersionResults[0])[0]);
      cstmt = (OracleCallableStatement)(dbVersionResults[1]);
      int idx = 0;
      while( rows.next() )
      {
        idx = 1;
        // Each row gives the difference code, then the first and second host values.
        String diff = rows.getString(idx++);
        String lhsValue = rows.getString(idx++);
        String rhsValue = rows.getString(idx);
        Hashtable tempDataHash = new Hashtable();
        // display string, image and image tool tip of the comparison result
        String[] resultDisplay =
          SnapshotComparisonUtil.getComparisonResultDisplayStringAndImage( context,
                                                                           diff,
                                                                           pageInfo.getFirstTargetName(),
                                                                           pageInfo.getSecondTargetName(),
                                                                           false );
        // The result helper returns the display string, the image and the image tool tip, in that
        // order, and each is stored under its own key.
        tempDataHash.put("result", resultDisplay[0]);
        tempDataHash.put("resultImage", resultDisplay[1]);
        tempDataHash.put("resultImageToolTip", resultDisplay[2]);
        tempDataHash.put("lhs", lhsValue);
        tempDataHash.put("rhs", rhsValue);
        osGeneralInfoUIDataVector.add(new KeyedDisplayItem(tempDataHash));
      }
    }
    finally
    {
      // Closes the statement and cursor even when reading a row fails.
      JDBCUtil.close(cstmt, rows);
    }
    return osGeneralInfoUITable;
  }
  /**
    * Sets a numerical comparator, keyed by the given key, on each of the given columns.
    *
    * @param columnInfo
    * @param columnIndices
    * @param columnKeys
    */
  private static void _setComparatorToNumericForColumns
    ( ColumnInfo columnInfo,
      int[] columnIndices,
      String[] columnKeys )
  {
    // The two arrays are parallel: columnKeys[i] is the row key compared for the column at
    // columnIndices[i]. columnKeys must be at least as long as columnIndices, or the loop throws.
    for( int i = 0; i < columnIndices.length; i++ )
    {
      KeyedNumericalComparator comparator = new KeyedNumericalComparator(columnKeys[i]);
      columnInfo.setColumnComparator(columnIndices[i], comparator);
    }
  }
  /**
    * This API reads the OS comparison summary and constructs a vector of hashes, each containing a human readable
    * name of the compared item and its numbers of differences.  The vector is passed to a SimpleDataObjectList which
    * is returned by this API for use on the summary page of OS Comaparison.
    *
    * tableName                   different  notInRhs   notInLhs
    */

  private static SimpleDataObjectList _constructUiTableForOSComparisonSummary
  ( BajaContext context,
    OracleConnection conn,
    SnapshotComparisonPageInfo pageInfo )
    throws SQLException, RepositoryOperationException, SnapshotStaleException
  {
    // Builds one row per compared item with its counts of differing entries and of entries found
    // on only one host.
    Vector osCompSummaryData = new Vector();
    ColumnInfo    columnInfo = ColumnInfo.createColumnInfo( s_osComparisonSummaryUITableColumns );
    // The count columns are given KeyedNumericalComparator instead of the column default, keyed by
    // the same names the rows use.
    _setComparatorToNumericForColumns( columnInfo, new int[] {  OS_COMPARISON_SUMMARY_DIFFERENT_ENTRY_INDEX,
                                                                OS_COMPARISON_SUMMARY_ONLY_ON_LHS_ENTRY_INDEX,
                                                                OS_COMPARISON_SUMMARY_ONLY_ON_RHS_ENTRY_INDEX },
                                             new String[]{ "different", "notFoundInLhs", "notFoundInRhs" } );
    // The list wraps the vector before it is filled; rows are added to the same vector in the loop
    // below.
    SimpleDataObjectList osComparisonSummaryUITable =
      new SimpleDataObjectList(osCompSummaryData, columnInfo, 10);
    OracleCallableStatement cstmt = null;
    ResultSet queryResultRows = null;
    RAW comparisonResultGUID = pageInfo.getComparisonGUID();

    try {
      Object[] dbVersionResults =
        SnapshotComparisonUtil.getResultSetAndStatementFromCallableStatement( conn,
                                                   "begin host_config_comparison.get_os_comparison_summary( ?, ? ); end;",
                                                   new Object[]{ comparisonResultGUID },
                                                   new int[]   { 5 },
                                                   new int[]   { 1 },
                                                   new int[]   { 2 });
      // Element 0 holds the outputs, with the cursor first; element 1 is the statement closed in
      // finally.
      queryResultRows = (ResultSet)(((Object[])dbVersionResults[0])[0]);
      cstmt = (OracleCallableStatement)(dbVersionResults[1]);
      Hashtable osComparisonSummaryUIRow = null;
      String different = null;
      String notFoundInRhs = null;
      String notFoundInLhs = null;

      int idx = 1; 
      while( queryResultRows.next() )
      {
        idx = 1;
        // Columns are item kind, item name, differing count, count not found on the second host,
        // then count not found on the first host.
        String dbCompType = queryResultRows.getString(idx++);
        String dbName = queryResultRows.getString(idx++);
        // getInt returns 0 for SQL NULL, so a missing count is shown as "0", not as "null".
        different = queryResultRows.getInt(idx++) + "";
        notFoundInRhs = queryResultRows.getInt(idx++) + "";
        notFoundInLhs = queryResultRows.getInt(idx) + "";
        osComparisonSummaryUIRow = new Hashtable();

        String colHeader;
        String[] tableType;
        // The row header is chosen by item kind: repository tables through the static mapping,
        // component types through the type bundle, and everything else as the PATCH label.
        if( dbCompType.equals( "NON_OS_COMPONENT_TYPE" ) )
        {
          // The name is lower-cased to match the keys built in the static initializer; a table
          // name missing from the mapping gives null, and reading it throws, so the caller shows
          // the error page.
          tableType =  (String[])(s_osSummaryTableNameToResourceBundleMappingTable.get(dbName.toLowerCase()));
          colHeader = EcmUIUtil.getResourceString(context, tableType[1], tableType[0], null);
        }
        else if( dbCompType.equals( "OS_COMPONENT_NON_PATCH_TYPE" ) )
        {
          // The header is the type's display name from the bundle for this request.
          colHeader = CommonUtility.getTypeFromBundle( dbName, context.getServletRequest() ); 
          if( colHeader != null && colHeader.length() > 0 )
          {
            colHeader = colHeader + "(s)"; //TODO Internationalize this string.
          }
        }
        else
        {
          // Any other kind, patches included, gets the PATCH label from HCResourceBundle.
          colHeader = EcmUIUtil.getResourceString(context, HCResourceBundle.class.getName(), "PATCH", null); 
        }
        // columnName holds the header text for the row; the three counts are stored under the keys
        // used by the numerical comparators.
        osComparisonSummaryUIRow.put("columnName", colHeader );
        osComparisonSummaryUIRow.put("different", different);
        osComparisonSummaryUIRow.put("notFoundInRhs", notFoundInRhs);
        osComparisonSummaryUIRow.put("notFoundInLhs", notFoundInLhs );

        // Each hashtable becomes one KeyedDisplayItem in the vector wrapped by the table.
        osCompSummaryData.add(new KeyedDisplayItem(osComparisonSummaryUIRow));
      }
    } 
    finally
    {
      // Runs on every path, including a failed bundle lookup inside the loop.
      JDBCUtil.close(cstmt, queryResultRows);
    }
    return osComparisonSummaryUITable;
  }
  /**
    * This API reads the OS property comparison details to construct the osPropertiesDiffTable.
    *
    *
    * @param context
    * @param conn
    * @param pageInfo
    */
  private static SimpleDataObjectList _constructUiTableForOSPropertiesDiffList
                                          ( BajaContext context,
                                            OracleConnection conn,
                                            SnapshotComparisonPageInfo pageInfo )
    throws SQLException, RepositoryOperationException
  {
    // Rows are built into the vector that the table wraps, one per differing OS property.
    Vector osPropsDiffUIDataVector = new Vector();
    ColumnInfo osPropertiesDiffUITableColumn =
      ColumnInfo.createColumnInfo( s_osPropertiesDiffUITableColumns );
    SimpleDataObjectList osPropsDiffUITable =
      new SimpleDataObjectList(osPropsDiffUIDataVector, osPropertiesDiffUITableColumn, 10);
    RAW comparisonResultGUID = pageInfo.getComparisonGUID();
    OracleCallableStatement cstmt = null;
    ResultSet rows = null;

    try {
      // Takes only the comparison GUID; the cursor is read back from the second placeholder.
      Object[] dbVersionResults =
        SnapshotComparisonUtil.getResultSetAndStatementFromCallableStatement( conn,
                                                   "begin host_config_comparison.get_os_prop_comparison_dtls( ?, ? ); end;",
                                                    new Object[]{ comparisonResultGUID },
                                                    new int[]   { 5 },
                                                    new int[]   { 1 },
                                                    new int[]   { 2 });
      rows = (ResultSet)(((Object[])dbVersionResults[0])[0]);
      cstmt = (OracleCallableStatement)(dbVersionResults[1]);
      int idx = 0;
      while( rows.next() )
      {
        idx = 1;
        // Columns are difference code, property name, property source, then the first and second
        // host values.
        String diff = rows.getString(idx++);
        String key = rows.getString(idx++);
        String source = rows.getString(idx++);
        String lhsValue = rows.getString(idx++);
        String rhsValue = rows.getString(idx);
        Hashtable tempDataHash = new Hashtable();
        // The shared helper fills the result columns of the row from the difference code and the
        // target names in the page info.
        SnapshotComparisonUtil.addResultColumnValuesToDiffRow( context,
                                                               diff,
                                                               pageInfo,
                                                               tempDataHash);
        // The property name is stored under NAME and the source under SOURCE, matching the column
        // ids of s_osPropertiesDiffUITableColumns.
        tempDataHash.put(SOURCE, source);
        tempDataHash.put(NAME, key);
        tempDataHash.put("lhs", lhsValue);
        tempDataHash.put("rhs", rhsValue );
        osPropsDiffUIDataVector.add(new KeyedDisplayItem(tempDataHash));
      }
    }
    finally
    {
      JDBCUtil.close(cstmt, rows);
    }
    return osPropsDiffUITable;
  }
  /**
   * This API is used by _appendOSSubTabData
   * @param context
   * @param conn
   * @param comparisonResultGUID
   * @return array of OS component types found in a snapshot comparison result.
   * @throws java.sql.SQLException
   */
  private static String[][] _getOSComponentTypesInCorrectOrder
      ( BajaContext context,
        OracleConnection conn,
        RAW comparisonResultGUID  )
    throws SQLException, RepositoryOperationException
  {
        // Reads the OsComponentType property of the comparison result and returns the component
        // types in the order given by HCUIUtil.getCorrectOrderOfTypes.
        ResultSet rows = null;
        OracleCallableStatement cstmt = null;
        Object[] dbPropResults = null;
        HttpServletRequest request = null;
        Hashtable osTypeHash ;

        try {
          // The GUID and the property name take placeholders 1 and 2; the cursor comes back from
          // placeholder 3.
          dbPropResults =
            SnapshotComparisonUtil.getResultSetAndStatementFromCallableStatement( conn,
                                 "begin host_config_comparison.get_comparison_property( ?, ?, ? ); end;",
                                 new Object[]{ comparisonResultGUID, "OsComponentType" },
                                 new int[]   { 5, 1 },
                                 new int[]   { 1, 2 },
                                 new int[]   { 3 } );
          request = context.getServletRequest();
          // The table keeps no order, which is why getCorrectOrderOfTypes orders the types
          // afterwards.
          osTypeHash = new Hashtable();
          rows = (ResultSet)(((Object[])dbPropResults[0])[0]);
          cstmt = (OracleCallableStatement)(dbPropResults[1]);
          while( rows.next() )
          {
            // Column 1 is the key and column 2 the value; a repeated key keeps the last row's
            // value, and a null in either column makes Hashtable.put throw NullPointerException.
            osTypeHash.put( rows.getString(1), rows.getString(2) );
          }
        }
        finally
        {
          // Closes the statement and cursor before the ordering step, whether or not the read
          // succeeded.
          JDBCUtil.close(cstmt, rows);
        }
        // The request is taken from the context inside the try, so it is set on every path that
        // reaches this line.
        return HCUIUtil.getCorrectOrderOfTypes( osTypeHash, null, request);
  }
}
