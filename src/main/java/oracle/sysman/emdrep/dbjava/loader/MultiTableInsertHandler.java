/*
 * Loads one split XML document into a repository table through prepared statements the context
 * supplies: an insert is tried first, and certain errors lead to an update instead. handleDocument
 * counts each document handled without error, and every m_commitInterval documents it flushes the
 * context's statements and then commits. Errors are sorted by Oracle error code. Primary-key
 * errors (1 or 20601) on batches larger than one become RetryLoadException. Other codes go to
 * processInsertException or processUpdateException, which either resolve the error in place or
 * report it unresolved; an unresolved error allows one retry before the code rolls back and
 * rethrows.
 */
package oracle.sysman.emdrep.dbjava.loader;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

import oracle.jdbc.OraclePreparedStatement;

import org.apache.log4j.Category;

public class MultiTableInsertHandler {

    private XMLLoaderContext m_ctxt = null;
    /**
     * Number of documents per commit. It must be nonzero, because handleDocument takes
     * m_rowsProcessed modulo this value; with 1, every document is committed.
     */
    private int m_commitInterval;
    /**
     * Counts documents that handle finished without an exception since the last init; it sets when
     * commits happen and is what getRowsProcessed returns.
     */
    private int m_rowsProcessed=0;
    
    public static final Category m_log = Category.getInstance("eml.XMLLoader.Handler");

    public MultiTableInsertHandler(XMLLoaderContext ctxt, int commitInterval) {
        m_ctxt = ctxt;
        m_commitInterval = commitInterval;
    }

    /**
     * Restarts the commit cycle, so the next commit comes after m_commitInterval more documents.
     */
    public void init() {
        m_rowsProcessed = 0;
    }

    /**
     * The count goes up only after handle returns, so a failed document does not move the commit
     * cycle forward. With an interval of 50, the flush and commit run after documents 50, 100 and
     * so on. The flush always runs before the commit.
     */
    public void handleDocument(String file, String loadFile, int originalBatchSize)
            throws RetryLoadException, Exception {

        try {
            // The returned connection is not used here; handle fetches it again.
            m_ctxt.getConnection();
            handle(file, loadFile);

            m_rowsProcessed++;
            
            // commit the connection every m_commitInterval documents
            if (m_rowsProcessed%m_commitInterval == 0) {
                m_ctxt.flushAllStatements();
                m_ctxt.getConnection().commit();
            }

        } catch (SQLException e) {
            // PK errors on a batch larger than one are passed up to the caller
            // so the load can be retried.
            int errCode = e.getErrorCode();
            // Error 1 and application error 20601 are treated as primary-key violations. When the
            // caller's batch is larger than one, they become RetryLoadException so the caller can
            // retry the load; any other SQLException is rethrown unchanged.
            if (originalBatchSize > 1 && (errCode == 1 || errCode == 20601)) {
                if (m_log.isInfoEnabled())
                    m_log.info("PK Error returned on batch larger than 1. Exception is: " + e.toString());
                throw new RetryLoadException("PK Error returned on batch larger than 1.", e);
            }

            throw e;
        }
        catch(RetryLoadException e)
        {
           // Rethrown here so that the generic handler below does not log it as an error.
           throw e; 
        }
        catch (Exception e) {
			// Any other exception is logged with its stack trace and then rethrown.
			m_log.error(e.getMessage(),e);
            throw e;
        }
    }

    /**
     * The statements are picked by loadFile and by the splitter's current column values. On
     * return, the row was inserted or updated, or it was deliberately skipped.
     */
    private void handle(
        String xml, 
        String loadFile
        )
    throws RetryLoadException,Exception
    {
        PreparedStatement insertPS = null;
        PreparedStatement updatePS = null;

        TableStatements tableStatements = null;
        
        int batch_size = 0;

        // attempt to insert the row
        Connection conn = m_ctxt.getConnection();
        
        // get the splitter
        XMLDocumentSplitter xmldoc = m_ctxt.getDocumentSplitter();
          
        // get the table statements
        tableStatements = m_ctxt.getTableStatements(loadFile, xmldoc.getColumnValueList());
        
        // get the insert prepared statement
        insertPS = tableStatements.insertPS;
        
        // updatePS stays null when the table allows no update; the fallback path checks
        // isUpdatePossible before using it.
        if (tableStatements.isUpdatePossible) {
            updatePS = tableStatements.updatePS;
        }

        try {
            insertPS.executeUpdate();
        } catch (SQLException e) {

            // Taken from the insert statement's Oracle execute-batch setting. For a single row,
            // 20601 ends handling silently, while error 1 falls through to the update below.
            batch_size = ((OraclePreparedStatement)insertPS).getExecuteBatch();

            int errCode = e.getErrorCode();

            // PK violation
            if (errCode == 1 || errCode == 20601) {
                // if the batch size is greater than 1, 
                // propagate this exception to the main loop of the XMLLoader
                if (batch_size > 1) {
                    if (m_log.isInfoEnabled())
                        m_log.info("PK Error returned on batch larger than 1. Exception is: " + e.toString());
                    // Clearing the context's statements and rolling back discards the whole
                    // pending batch, so the retry starts from a fresh transaction.
                    m_ctxt.clearAllStatements();
                    conn.rollback();
                    m_log.debug("RetryLoadException thrown from MultitableInsertHandler...");
                    throw new RetryLoadException("PK Error returned on batch larger than 1.", e);
                } else {
                    // if this is batch size one (aka single row), then bail out
                    if (errCode == 20601)
                        return;
                }
            } 
            else if (errCode == 20617) {
                // clean up the severity and update status.
                String targetGuid = (String) xmldoc.getColumnValueList().get("TARGET_GUID");
                // After the target is recorded as discarded, control falls through to the update
                // attempt below.
                m_log.warn("Severity received out of sequence. Adding target in discarded targets list.");
                m_ctxt.getDocumentSplitter().addDiscardedTarget(m_ctxt.getTargetNameType(targetGuid));
            } 
            else {
                // A true result means the error was handled in place. Otherwise the insert is
                // retried once; a second unresolved failure clears all statements, rolls back and
                // rethrows, and a resolved one simply returns.
                boolean exceptionResolved = processInsertException(m_ctxt, e, loadFile);
                if (! exceptionResolved) {

                    // retry the insert once

                    try {
                        insertPS.executeUpdate();
                        return;
                    } catch (SQLException e2) {
                        exceptionResolved = processInsertException(m_ctxt, e2, loadFile);
                        if (! exceptionResolved) {
                            m_ctxt.clearAllStatements();
                            conn.rollback();
                            throw e2;
                        } else {
                            return;
                        }
                    }        
                }
                // Errors handled here never reach the update fallback.
                return;
            } //if 20617
            
            // Reaching here means a single-row PK violation (error 1) or an
            // out-of-sequence severity (20617); fall back to the update.

            // do not attempt update if we already know that the table doesn't support it.
            if (! tableStatements.isUpdatePossible) {
                // The row is skipped without error when the table supports no update.
                return;
            }
            
            // Holds -1 until an update has run.
            int rows_affected = -1; //rows updated or inserted

            // try the update instead.
            
            try {
                rows_affected = updatePS.executeUpdate();
             
                // Zero updated rows does not fail the document. The message is written only when
                // debug logging is on, and then at error level.
                if (rows_affected == 0) {
                    StringBuffer buf = new StringBuffer();
                    buf.append("Zero Rows Updated for SQL = ");
                    buf.append(updatePS.toString());
                    if(m_log.isDebugEnabled()){
                        m_log.error(buf.toString());
                    }
                }
                
            } catch (SQLException e3) {
            
                // Read again from the insert statement; here it feeds only the debug message.
                batch_size = ((OraclePreparedStatement)insertPS).getExecuteBatch();
                errCode = e3.getErrorCode();
                
                if(m_log.isDebugEnabled()){
                    StringBuffer buf = new StringBuffer();
                    buf.append("SQLException received on UPDATE : ");
                    buf.append(" batch_size = ");
                    buf.append(batch_size);
                    buf.append(" sql error = ");
                    buf.append(errCode);
                    buf.append(" sql msg = ");
                    buf.append(e3.toString());
                    buf.append(" update SQL = ");
                    buf.append(updatePS.toString());
                    m_log.debug(buf.toString());
                }

                // Uses the same pattern as the insert: resolve in place, or else retry once, and
                // only after a second unresolved failure clear, roll back and rethrow.
                boolean exceptionResolved = processUpdateException(m_ctxt, e3, loadFile);
                if(! exceptionResolved) {

                    // retry the update once

                    try {
                        
                        rows_affected = updatePS.executeUpdate();
                        if (rows_affected == 0) {
                            StringBuffer buf = new StringBuffer();
                            buf.append("Zero Rows Updated for SQL = ");
                            buf.append(updatePS.toString());
                            if(m_log.isDebugEnabled()){
                                m_log.error(buf.toString());
                            }
                        }

                    } catch (SQLException e4) {
                        // When this second failure is resolved, handle returns normally with no
                        // further retry.
                        exceptionResolved = processUpdateException(m_ctxt, e4, loadFile);
                        if(! exceptionResolved) {
                            m_ctxt.clearAllStatements();
                            conn.rollback();
                            throw e4;
                        }
                    }        
                }
            }
        } // end try
    }


    /**
     * Codes above 20000 are sorted this way. A duplicate-target error inserts a duplicate-target
     * record and counts it in the document. Target deletion in progress is left unresolved. A
     * fatal application error is logged. Any other code above 20000 counts as resolved without
     * logging. For codes of 20000 or below, fatal Oracle errors are logged and resolved, and the
     * rest are unresolved.
     */
    private static boolean processInsertException(
        XMLLoaderContext ctxt,
        SQLException sqlEx, 
        String loadFile
        )
    throws Exception
    {
        // Starts as resolved; only the unresolved branches set it to false.
        boolean exceptionResolved = true; // for now...

        int oracleError = sqlEx.getErrorCode();

        XMLDocumentSplitter xmlDoc = ctxt.getDocumentSplitter();
        // The EMD URL here comes from the splitter, whereas processUpdateException takes it from
        // the context.
        String emdURL = xmlDoc.getEMDURL();

        if (m_log.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Process Insert SQL Exception " + sqlEx.getMessage());
            buf.append(" loadFile = " + ctxt.getLoadFile());
            buf.append(" emdURL = " + ctxt.getEMDURL());
            m_log.debug(buf.toString());
        }

        if (sqlEx.getErrorCode() > 20000) {
            if (XMLLoader.isDuplicateTargetError(loadFile, oracleError)) {
                // handle duplicate target in place
                XMLLoader.insertDuplicateTarget(ctxt.getConnection(), emdURL, xmlDoc.getColumnValueList());
                xmlDoc.addDuplicateTarget(); //increment the counter in the structure for duplicat targets in this document
            } else if ( XMLLoader.isTargetDeletionInProgressError(loadFile, oracleError) ) {
                exceptionResolved = false;
            } else if (XMLLoader.isFatalApplicationError(sqlEx.getErrorCode())) {
                ctxt.logLoadError(sqlEx, null);
            }
        } else if (XMLLoader.isFatalOracleError(sqlEx.getErrorCode())) {
            ctxt.logLoadError(sqlEx, null);
        } else {
            exceptionResolved = false;
        }
        return exceptionResolved;
    }
    
    /**
     * Sorts errors like processInsertException, except that target deletion in progress is
     * unresolved only for load file MGMT_TARGETS with code TARGET_DELETION_IN_PROGRESS_ERR,
     * checked directly.
     */
    private static boolean processUpdateException(
        XMLLoaderContext ctxt,
        SQLException sqlEx, 
        String loadFile
        )
    throws Exception
    {

        // Starts as resolved; only the unresolved branches set it to false.
        boolean exceptionResolved = true; // for now...

        XMLDocumentSplitter xmlDoc = ctxt.getDocumentSplitter();
        String emdURL = ctxt.getEMDURL();

        if (m_log.isDebugEnabled()) {
            StringBuffer buf = new StringBuffer();
            buf.append("Process Update SQL Exception " + sqlEx.getMessage());
            buf.append(" loadFile = " + ctxt.getLoadFile());
            buf.append(" emdURL = " + ctxt.getEMDURL());
            m_log.debug(buf.toString());
        }

        if (sqlEx.getErrorCode() > 20000) {
            if (XMLLoader.isDuplicateTargetError(loadFile, sqlEx.getErrorCode())) {
                // handle duplicate target in place
                XMLLoader.insertDuplicateTarget(ctxt.getConnection(), emdURL, xmlDoc.getColumnValueList());
                xmlDoc.addDuplicateTarget(); //increment the counter in the structure for duplicat targets in this document
            } else if ( "MGMT_TARGETS".equals(loadFile) &&  sqlEx.getErrorCode() == XMLLoader.TARGET_DELETION_IN_PROGRESS_ERR ) {
                exceptionResolved = false;
            } else if (XMLLoader.isFatalApplicationError(sqlEx.getErrorCode())) {
                ctxt.logLoadError(sqlEx, null);
            }
        } else if (XMLLoader.isFatalOracleError(sqlEx.getErrorCode())) {
            ctxt.logLoadError(sqlEx, null);
        } else {
            exceptionResolved = false;
        }

        return exceptionResolved;
    }

    /**
     * Counts only documents handled since the last init, including ones not yet committed.
     */
    public int getRowsProcessed() {
        return m_rowsProcessed;
    }


    private Timestamp toTimestamp(String s) {
        return Timestamp.valueOf(s + ".000000000");
    }
}
