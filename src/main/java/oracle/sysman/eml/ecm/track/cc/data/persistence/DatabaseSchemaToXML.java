package oracle.sysman.eml.ecm.track.cc.data.persistence;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OraclePreparedStatement;
import oracle.jdbc.OracleResultSet;
import oracle.jdbc.OracleTypes;
import oracle.sql.RAW;
import oracle.sysman.eml.ecm.track.cc.utils.common.CommonUtility;
import oracle.sysman.util.jdbc.JDBCUtil;
import oracle.xml.parser.v2.XMLDocument;
import oracle.xml.parser.v2.XMLNode;
import oracle.xml.sql.OracleXMLSQLNoRowsException;
import oracle.xml.sql.query.OracleXMLQuery;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A simple class which can run from the command line to convert DB schema to XML in two stages : 
 *   1. get xmldocuments from DB using xmlsql queries, one per table of the component 
 *   2. parse elements from the docs and map each tuple ( table + column name )
 *      retrieved from DB to accepted schema in XML. 
 * REQUIRES JDBC
 */
public class DatabaseSchemaToXML {
	// PUBLIC methods ------------------------------------------------------------------------------------------------

	/**
	 * a utility to test the db 2 xml schema feature independent of whether the storage and retrieval methods have
	 * been designed and/or implemented. 
	 * @param args[0] = connect string of the form host:port:sid; args[1] = component name.
	 */
	
	public static void main(String[] args) throws Exception {
		String connectString = "dbhost.example:15091:smain";		// default
		String component = "VENDOR_SOFTWARE";							// default
		if (args.length > 0 && args[0].length() > 0) connectString = args[0];
		if (args.length > 1 && args[1].length() > 0) component = args[1].toUpperCase(); 
		try {
			OracleConnection conn = PersistenceUtil.getTestingConnection(connectString);
			RAW snapshotID = DBOperations.getTestingSnapshotID(conn);
			Vector vXMLDocs = convertToXML(conn, snapshotID, component);
			for (int i = 0; i < vXMLDocs.size(); ++i) {
				((XMLDocument) vXMLDocs.get(i)).print(System.out);
			}
		} catch(Exception e) {
			// Errors are only printed, so the test run always ends normally.
			e.printStackTrace();
		}
	}
	
	/**
	 * performs the conversion on all data corresponding to the given component, snapshot id. Both are parameters.
	 * The data of all tables of the component is collected and the returned Vector contains one XMLDocument per
	 * primary key value of the component's master table. 
	 */
	public static Vector convertToXML(OracleConnection conn, RAW snapshotID, String component) throws SQLException {
		Vector vResultXMLDocs = new Vector();
		Vector vTableNames = SchemaMapping.getListOfDBTablesOfComponent(component);
		// The first table listed for a component is its master table. No master keys gives an
		// empty Vector.
		String masterTable = (String) vTableNames.elementAt(0);
		Vector vListOfMasterTableIDs = 
			_getListOfPrimaryKeyValues(conn, snapshotID, masterTable, SchemaMapping.getPrimaryKeyColumn(masterTable));
		for (int i = 0; i < vListOfMasterTableIDs.size(); ++i) {
			// Each master key, not the snapshot id, is passed as the first parameter of every
			// table procedure. The two are equal only when the component is not master-detail.
			vResultXMLDocs.add(
				_getFinalDocument(conn, (RAW) vListOfMasterTableIDs.elementAt(i), component, vTableNames));
		}
		return vResultXMLDocs;
	}
	
	// PRIVATE methods -----------------------------------------------------------------------------------------------

	private static XMLDocument _getFinalDocument(
		OracleConnection conn, RAW primaryKey, String component, Vector vTableNames) 
	throws SQLException {
		Vector vStmtList = _getStatementsAsStrings(vTableNames);
		Vector vResultSets = _getResultSets(conn, vStmtList, primaryKey);
		Vector vDBTableXMLDocs = _getQueryResultsInDocumentForm(conn, vResultSets);
		XMLDocument finalDoc = _composeFinalDocument(vDBTableXMLDocs, component, vTableNames);
		return finalDoc;
	}

	private static Vector _getListOfPrimaryKeyValues(
		OracleConnection conn, RAW snapshotID, String tableName, String primaryKeyColumn)
	throws SQLException {
		Vector vListOfPrimaryKeys = new Vector();
		// For a non master-detail component, the snapshot id is the only key, and no query is run.
		if (! SchemaMapping.isMasterDetailCase(tableName)) {
			vListOfPrimaryKeys.add(snapshotID);		// snapshotID is same as master table primary key in this case.
		} else {
			String orderBy = SchemaMapping.getOrderByClauseForPrimaryKeyRetrieval(tableName);
			// This builds SELECT <pk> FROM <table> WHERE <snapshot column> = ? <orderBy>. Only the
			// snapshot id is bound. The ORDER BY fixes the order of the documents that
			// convertToXML returns.
			String query = 
				new StringBuffer().append("SELECT ").append(primaryKeyColumn).append(" FROM ").append(tableName).append(
				" WHERE ").append(SchemaMapping.SNAPSHOT_ID_COLUMN_NAME).append(" = ? ").append(orderBy).toString();
			OraclePreparedStatement stmt = null;
			OracleResultSet oset = null;
			try {
				stmt = (OraclePreparedStatement) conn.prepareStatement(query);
				stmt.setRAW(1, snapshotID);
				// The key is fetched as binary so that getRAW returns it.
				stmt.defineColumnType(1, Types.BINARY);
				oset = (OracleResultSet) stmt.executeQuery();
				while (oset.next()) vListOfPrimaryKeys.add(oset.getRAW(1));
			} finally {
				JDBCUtil.close(stmt, oset);
			}			
		}
		return vListOfPrimaryKeys;
	}

	/**
	 * instantiates empty ( no children ) XMLDocument object
	 */
	private static XMLDocument _instantiateFinalDocument(String rootNodeName) {
		XMLDocument docObj = new XMLDocument();
		Element rootElement = docObj.createElement(rootNodeName);
		docObj.appendChild(rootElement);
		return docObj;
	}

	private static XMLDocument _composeFinalDocument(	
		Vector vDBTableXMLDocs, String component, Vector vTableNames) {
		XMLDocument finalXMLDoc = _instantiateFinalDocument(component);
		Hashtable htSubcomponents = new Hashtable(); // subcomponent name to its vector of rows 
		// tableIndex must match the position in vTableNames, because it names the table in the
		// mapping key. Tables with no rows are skipped.
		for (int tableIndex = 0; tableIndex < vDBTableXMLDocs.size(); ++tableIndex) {
			XMLDocument currDoc = (XMLDocument) vDBTableXMLDocs.elementAt(tableIndex);
			if (currDoc == null) continue;
			NodeList rows = currDoc.getElementsByTagName(SchemaMapping.ROW_TAG);
			for (int rowIndex = 0; rowIndex < rows.getLength(); ++rowIndex) {
				NodeList columns = rows.item(rowIndex).getChildNodes();
				for (int columnIndex = 0; columnIndex < columns.getLength(); ++columnIndex) {
					Node currentColumn = columns.item(columnIndex);
					String tag = 
						SchemaMapping.getTagNameFromColumnName(
							new StringBuffer().append(vTableNames.elementAt(tableIndex)).append(
							".").append(currentColumn.getNodeName()).toString());
					// promote to XML schema only if it is specified in schema mapping
					if (tag != null) {
						String subcomponent = 
							SchemaMapping.getSubcomponentNameFromColumnName(
								new StringBuffer().append(vTableNames.elementAt(tableIndex)).append(
								".").append(currentColumn.getNodeName()).toString());
						// rowIndex restarts at 0 for every table. The first mapped column of row n
						// starts a new row only while the subcomponent holds exactly n rows. Later
						// columns of that row go into the same last row. If a table with 3 rows
						// has filled a subcomponent, rows 0 to 2 of a later table mapped to it all
						// land in its last row. Row 3 would start a fourth row.
						_addToSubcomponentList(
							rowIndex, htSubcomponents, subcomponent, tag, ((XMLNode) currentColumn).getText());
					}
				}
			}
		}
		_createFinalDoc(finalXMLDoc, htSubcomponents);
		return finalXMLDoc;
	}

	/**
	 * converts each ( result set, statement ) pair to XMLDocuments and returns the vector of them; the result set
	 * and statement are closed afterwards. If the query returns no rows then null is added to output vector.
	 */
	private static Vector _getQueryResultsInDocumentForm(OracleConnection conn, Vector stmtList) {
		final String dateFormat = "yyyy-MM-dd HH:mm:ss (z)";
		// With this flag set, an empty cursor throws OracleXMLSQLNoRowsException instead of
		// returning a document. The catch below relies on that.
		final boolean raiseNoRowsException = true;
		final boolean raiseException = true;
		final boolean nullAttributeIndicator = true;
		final boolean keepObjectOpen = true;
		Vector vDocumentResults = new Vector();
		OracleXMLQuery qry = null;
		ResultSet rset = null;
		OracleCallableStatement stmt = null;
		XMLDocument doc = null;
		for (int index = 0; index < stmtList.size(); ++index) {
			try {
				Object[] oarr = (Object[]) stmtList.elementAt(index);
				rset = (ResultSet) oarr[0];
				stmt = (OracleCallableStatement) oarr[1];
				qry = new OracleXMLQuery(conn, rset);
				qry.setDateFormat(dateFormat);
				qry.setRaiseNoRowsException(raiseNoRowsException);
				qry.setRaiseException(raiseException);
				qry.useNullAttributeIndicator(nullAttributeIndicator);
				qry.keepObjectOpen(keepObjectOpen);
				// Reset for each table so the catch block can tell whether this table produced any
				// document.
				doc = null;
				while ((doc = qry.getXMLDOM()) != null) vDocumentResults.addElement(doc);
			} catch (OracleXMLSQLNoRowsException onre) {
				// A null keeps the output indexed like vTableNames, which _composeFinalDocument
				// uses to rebuild the "TABLE.COLUMN" keys.
				if (doc == null) vDocumentResults.addElement(null);
			} finally {
				JDBCUtil.close(stmt, rset);
				qry.close();
			}
		}	
		return vDocumentResults;		
	}

	/**
	 * returns a vector of strings where each one is the DB procedure call corresponding to the table name
	 * in the vector `vTableNames`.
	 */
	private static Vector _getStatementsAsStrings(Vector vTableNames) {
		Vector vStmtList = new Vector();
		for (int i = 0; i < vTableNames.size(); ++i) {
			String dbProcedure = (String) _tableToProcedureMapping.get(vTableNames.elementAt(i));
			// This gives, for example, "BEGIN db2XML.getCPUDetails(?,?); END;". The first
			// parameter is the RAW key in, and the second is the cursor out.
			vStmtList.addElement(
				"BEGIN db2XML." + dbProcedure + "(?,?); END;");
		}
		return vStmtList;
	}
	
	private static void _createFinalDoc(XMLDocument finalXMLDoc, Hashtable htSubcomponents) {
		// Hashtable keeps no order, so subcomponents and the keys of each row are emitted in the
		// order of the list stored under this key. That key shares the table with subcomponent
		// names, so no subcomponent may use it as a name. Without mapped rows there is no list.
		Vector vSubcompList = (Vector) htSubcomponents.get(CommonUtility.KEY_FOR_ORDER_LIST_OF_KEYS);
		int nSubcomponents = vSubcompList == null ? 0 : vSubcompList.size(); 
		for (int i = 0; i < nSubcomponents; ++i) {
			String subcomponent = (String) vSubcompList.elementAt(i);
			// The result has the shape root(component) / SUBCOMPONENT / one element per row named
			// by the subcomponent / one element per key.
			Element subcompEle = finalXMLDoc.createElement("SUBCOMPONENT");
			Vector vRowsOfTable = (Vector) htSubcomponents.get(subcomponent);
			for (int rowIndex = 0; rowIndex < vRowsOfTable.size(); ++rowIndex) {
				Hashtable ht = (Hashtable) vRowsOfTable.elementAt(rowIndex);
				Vector vListOfKeysInRow = (Vector) ht.get(CommonUtility.KEY_FOR_ORDER_LIST_OF_KEYS);
				int numValues = vListOfKeysInRow.size();
				Element subcomponentEle = null;
				for (int colIndex = 0; colIndex < numValues; ++colIndex) {
					if (colIndex == 0) subcomponentEle = finalXMLDoc.createElement(subcomponent);
					// append an element named by the key holding the value to the row element.			
					String key = (String) vListOfKeysInRow.elementAt(colIndex);
					Element kvEle = finalXMLDoc.createElement(key);
					String value = (String) ht.get(key);
					// Null or empty values still produce an element, just without text.
					if (value != null && value.length() > 0) kvEle.appendChild(finalXMLDoc.createTextNode(value));
					subcomponentEle.appendChild(kvEle);
				}
				subcompEle.appendChild(subcomponentEle);
			}
			finalXMLDoc.getDocumentElement().appendChild(subcompEle);
		}
	}

	/**
	 * stores the key / value pair in the row hashtable of the given subcomponent; a new row is started when
	 * the subcomponent holds exactly `rowIndex` rows, otherwise the last row is used.
	 */
	private static void _addToSubcomponentList(
		int rowIndex, Hashtable htSubcomponents, String subcomponent, String key, String value) {
		String currSubcomponent = subcomponent;
		Vector vRowsInSubcomponent = (Vector) htSubcomponents.get(currSubcomponent);
		if (vRowsInSubcomponent == null) {
			vRowsInSubcomponent = new Vector();
			htSubcomponents.put(currSubcomponent, vRowsInSubcomponent);
			CommonUtility.addToListOfKeysInHashtable(htSubcomponents, currSubcomponent);
		}
		Hashtable htCurrentRow = null;
		if (vRowsInSubcomponent.size() == rowIndex) {
			htCurrentRow = new Hashtable();
			vRowsInSubcomponent.addElement(htCurrentRow);
		} else {
			htCurrentRow = (Hashtable) vRowsInSubcomponent.lastElement();
		}
		// A row is still added when key or value is null, so a row may hold no keys.
		if (key != null && value != null) {
			htCurrentRow.put(key, value);
			CommonUtility.addToListOfKeysInHashtable(htCurrentRow, key);
		}
	}

	/**
	 * Runs one procedure per table and returns { result set, statement } pairs in table order. The
	 * statements are left open on success and are closed later by _getQueryResultsInDocumentForm.
	 * On the first SQLException, the result sets and statements gathered so far are closed and the
	 * exception is rethrown.
	 */
	private static Vector _getResultSets(OracleConnection conn, Vector v, RAW snapshotID) throws SQLException {
		Vector resultSets = new Vector();
		ResultSet rset = null;
		OracleCallableStatement cstmt = null;
		int cursorType = OracleTypes.CURSOR;
		for (int index = 0; index < v.size(); ++index) {
			String query = (String) v.elementAt(index); 
			// This flag stays true until execute succeeds and is cleared only then, so the finally
			// block can tell a failure from a success.
			boolean good = true;
			try {
				cstmt = (OracleCallableStatement) conn.prepareCall(query);
				cstmt.setRAW(1, snapshotID);
				cstmt.registerOutParameter(2, cursorType);
				cstmt.execute();
				rset = (ResultSet) cstmt.getObject(2);
				good = false;
			} catch (SQLException e) {
				if (rset != null) rset.close();
				for (int i = 0; i < resultSets.size(); ++i) {
					Object[] pair = (Object[]) resultSets.elementAt(i);
					ResultSet currRset = (ResultSet) pair[0];
					if (currRset != null) currRset.close();
					JDBCUtil.close((OracleCallableStatement) pair[1]);
				}
				throw e;
			} finally {
				// close the statement only on failure; on success it stays open with its result set
				if (good) JDBCUtil.close(cstmt);
			}
			if (! good) resultSets.addElement(new Object[] { rset, cstmt});
		}
		return resultSets;
	}

	private static Hashtable _tableToProcedureMapping = new Hashtable();
	private static String[][] _tableToProcedureMappingArray = 
		new String[][] {
			{ SchemaMapping.HC_SYSTEM_SUMMARY_TABLE_NAME,		"getSystemSummary" },
			{ SchemaMapping.HC_HARDWARE_MASTER_TABLE_NAME,		"getHardwareInfo" },
			{ SchemaMapping.HC_CPU_DETAILS_TABLE_NAME,			"getCPUDetails" },
			{ SchemaMapping.HC_IOCARD_DETAILS_TABLE_NAME,		"getIOCardDetails" },
			{ SchemaMapping.HC_NIC_DETAILS_TABLE_NAME,			"getNICDetails" },
			{ SchemaMapping.HC_OS_SUMMARY_TABLE_NAME,			"getOSSummary" },
			{ SchemaMapping.HC_OS_PROPERTIES_TABLE_NAME,		"getOSProperties" },
			{ SchemaMapping.HC_OS_COMPONENTS_TABLE_NAME,		"getOSComponents" },
			{ SchemaMapping.HC_FS_MOUNT_DETAILS_TABLE_NAME,		"getFSMountDetails" },
			{ SchemaMapping.HC_VENDOR_SOFTWARE_SUMMARY_TABLE_NAME,	"getVendorSoftwareSummary"},
			{ SchemaMapping.HC_VENDOR_SOFTWARE_COMPONENTS_TABLE_NAME, 	"getVendorSoftwareComponents"}
		};
	static {
		// This must follow the array declaration, because static initializers run in textual
		// order.
		for (int i = 0; i < _tableToProcedureMappingArray.length; ++i) 
			_tableToProcedureMapping.put(
				_tableToProcedureMappingArray[i][0], _tableToProcedureMappingArray[i][1]);		
	}
}
