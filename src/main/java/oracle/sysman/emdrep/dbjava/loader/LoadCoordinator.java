package oracle.sysman.emdrep.dbjava.loader;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import oracle.jdbc.OracleCallableStatement;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sysman.emdrep.receiver.FxferRecv;

import org.apache.log4j.Category;

/**
 * Static coordinator that hands out the load designators '0'..'9' and gathers loader perf stats.
 * initLoadCounters must run first, because the queue and counters stay null until then.
 */
public class LoadCoordinator {

    private static final String LOAD_DESIGNATORS = "0123456789";
    public static final char NO_LOAD_DESIGNATOR = '$';

    /**
     * Entry i belongs to the designator LOAD_DESIGNATORS.charAt(i). The caller's array is kept by
     * reference, so setCountForDesignator writes through to it.
     */
    private static int[] m_counters = null;
    
    // Perf data settings
    public static final String PERF_MOD_RECEIVER_POOL = "ReceiverPool";
    public static final String PERF_MOD_BOUNDED_POOL  = "BoundedPool";
    public static final String PERF_MOD_RECEIVER      = "Receiver";
    public static final String PERF_NAME_SERVER_BUSY  = "ServerBusyRejects";
    public static final String PERF_NAME_RECORDS      = "RECORDS";
    public static final String PERF_NAME_RECORDS_ECM  = "RECORDS_ECM";
    public static final String PERF_NAME_FILES        = "FILES";
    public static final String PERF_NAME_BYTES        = "BYTES";
    
    private static int m_aggregateCount = 0;

    // this array should never be added to. It is used for creating Character objects for the
    // m_load_queue.
    private static Character[] m_load_designator_array;
    /**
     * Holds the idle designators. Every access synchronizes on the list itself.
     */
    private static LinkedList m_load_queue;
    
    // Last time the counters were recovered in standalone mode.
    private static long  m_sa_last_loadtime = 0L;

    private static HashMap m_perfData = new HashMap ();
    private static Object m_perfDataLock = new Object ();
    private static long m_perfLogTime = 0L;
    private static Object m_perfLogLock = new Object ();
    private static final int PERF_UPLOAD_FREQUENCY = 60000; // 60 secs

    protected static final String LOG_LOADER_PERFORMANCE =
        "BEGIN EMD_LOADER.LOG_PERFORMANCE(?, ?, ?, ?, ?); END;";
        
    private static final Category m_log = Category.getInstance("emdrep.LoadCoordinator");

    /**
     * counters needs at least one entry per designator (10). m_aggregateCount starts as the sum of
     * all entries.
     */
    public static void initLoadCounters(int[] counters) {
        m_counters = counters;
        
        for(int i=0; i<m_counters.length; i++) {
            m_aggregateCount += m_counters[i];
        }      

        m_load_queue = new LinkedList();

        // acceptable designators are represented by each of the digits 0-9
        m_load_designator_array = new Character[LOAD_DESIGNATORS.length()];

        // fill the load designator array.
        for (int i=0; i<LOAD_DESIGNATORS.length(); i++) {
            m_load_designator_array[i]=new Character(LOAD_DESIGNATORS.charAt(i));
            m_load_queue.add(m_load_designator_array[i]);
        }
    }

    /**
     * Hands out the first idle designator whose local count is behind FxferRecv's count. It is
     * removed from the queue so no other thread gets it until releaseLoadDesignator appends it at
     * the tail. Released designators go to the back, so the scan favours those idle longest.
     */
    public static char getLoadDesignator() {
        if (FxferRecv.isStandaloneMode()) {
            long curtime = System.currentTimeMillis();
            // In standalone mode, counters are recovered at most once per 10000 ms, not on every
            // call.
            if ((curtime - m_sa_last_loadtime ) > 10000) {  // Only need to recover counters every 10 seconds.
                FxferRecv.recoverCounterForSAMode();
                m_sa_last_loadtime = curtime;
            }
        }
        //loop through the queue and try to get untaken designators
        //if none available, return the NO_LOAD_DESIGNATOR
        synchronized(m_load_queue) {
            for (int i=0; i< m_load_queue.size(); i++) {
                Character c = (Character) m_load_queue.get(i);
                char d = c.charValue();
                // A local count of 5 against a receiver count of 7 means work is pending for d.
                // Equal counts mean nothing to load.
                if (getCurrentCount(d) < FxferRecv.getCurrentCount(d)) {
                    // Removing inside the loop is fine because the method returns at once.
                    m_load_queue.remove(i); //remove from the queue so we can place back at end
                    return d;
                }
            }            
            // Callers must not pass '$' to getCurrentCount or releaseLoadDesignator: indexOf gives
            // -1 and the array access throws.
            return NO_LOAD_DESIGNATOR;
        }
    }

    /**
     * ld must be a digit previously returned by getLoadDesignator. The shared Character from
     * m_load_designator_array is re-queued, not a new object.
     */
    public static void releaseLoadDesignator(char ld) {
         synchronized(m_load_queue) {
            int load_index = LOAD_DESIGNATORS.indexOf(ld);
            m_load_queue.addLast(m_load_designator_array[load_index]);
         }
    }

    // returns true if all designators in the queue are waiting for load files
    public static boolean isLoadQueueEmpty() {
        synchronized(m_load_queue) {
            //if the queue size is smaller than the number of load designators,
            //then there must be loads in progress
            if (m_load_queue.size() < LOAD_DESIGNATORS.length()) 
                return false;

            //if any designator has a status of other then waiting_for_file, 
            //then the queue is not empty
            for (int i=0; i<m_load_queue.size(); i++) {
                Character c = (Character) m_load_queue.get(i);
                char d = c.charValue();
                //if someone is having loader problems, don't report as empty!
                if( getCurrentCount(d)<FxferRecv.getCurrentCount(d) ) 
                    return false;
            }

            // True only when all ten designators are queued and none has pending work.
            return true;
        }
    }

    public static int[] getLoadCounters() {
        return m_counters;
    }

    public static synchronized void incrementAggregateCount(int delta) {
        m_aggregateCount = m_aggregateCount + delta;
    }

    public static int getAggregateCount() {
        return m_aggregateCount;
    }

    public static int getCurrentCount(char ld) {
        return m_counters[LOAD_DESIGNATORS.indexOf(ld)];
    }

    public static float getOldestLoadFileAgeMinutes() {
        return JLoadFileUtils.getOldestLoadFileAgeMinutes(LOAD_DESIGNATORS, m_counters);
    }

    /**
     * The delta keeps the aggregate equal to the sum of counters. For example, a counter of 5 set
     * to 8 adds 3 to the aggregate.
     */
    public static void setCountForDesignator(char ld, int nextCount) {
        int index = LOAD_DESIGNATORS.indexOf(ld);
        int delta = nextCount - m_counters[index];
        incrementAggregateCount(delta);
        m_counters[index] = nextCount;
    }
    
    /**
     * Update perf stats
     * 
     * @param moduleName Name of the perf collection module
     * @param statName Name of the stat
     * @param recordCount Number of records/files received
     * @param totalBytes Number or bytes received 
     */
    public static void updatePerfStats (String moduleName, String statName, long recordCount, long totalBytes) {
        // Format the key
        String key = moduleName + "|" + statName;
        
        // Check if stats data of this name exist
        long[] perfStats = null;
        
        // The lock guards the map and also the long[] values, which are changed in place.
        synchronized (m_perfDataLock) {
            // Fetch
            perfStats = (long[])m_perfData.get(key);
            
            if (null == perfStats) {
                // Create entry for this stat
                perfStats = new long[2];
            
                perfStats[0] = recordCount;
                perfStats[1] = totalBytes;
            }
            else {
                // Update
                perfStats[0] += recordCount;
                perfStats[1] += totalBytes;
            }
            
            // Update hash
            m_perfData.put (key, perfStats);
        }
    }
    
    /**
     * Dump out performance stats to the repository if we've reached the frequency of
     * logging (every 1 minute) 
     * 
     * @param ctxt
     * @param sourceAgent
     */
    public static void logPerformance (XMLLoaderContext ctxt, String sourceAgent) {
        long currentTime = System.currentTimeMillis ();
        boolean upload = false;
        
        synchronized (m_perfLogLock) {
            // The check and reset run under the lock, so only one caller per 60 s window uploads.
            // Others return without touching the database.
            if ((currentTime - m_perfLogTime) > PERF_UPLOAD_FREQUENCY) {
                // The time is stamped before the upload, so a failed upload is not retried until
                // the next window.
                m_perfLogTime = currentTime;
                
                upload = true;
            }
        }
        
        if (upload) {
            logPerformanceDB (ctxt, sourceAgent);
        }
    }
    
    /**
     * Upload the accumulated perf data to the repository
     */
    private static void logPerformanceDB (XMLLoaderContext ctxt, String sourceAgent) {
        HashMap tempPerfData = null;
        String[] perfModules = null;
        String[] perfStats = null;
        Long[] perfRecordCounts = null;
        Long[] perfFileCounts = null;
        
        // Flip over the hash
        synchronized (m_perfDataLock) {
            // Swapping in a fresh map lets updates continue while the upload runs outside the
            // lock. An empty map means no database call at all.
            if (m_perfData.size() > 0) {
                tempPerfData = m_perfData;
                m_perfData = new HashMap ();
            }
        }        
        
        // Process
        if (null != tempPerfData) {
            int msgCount = tempPerfData.size ();
            int pos = 0;
            
            perfModules = new String[msgCount];
            perfStats = new String[msgCount];
            perfRecordCounts = new Long[msgCount];
            perfFileCounts = new Long[msgCount];
            
            Iterator iter = tempPerfData.keySet ().iterator ();
            
            while (iter.hasNext ()) {
                // Get the key
                String key = (String)iter.next ();
                long[] perfData = (long[])tempPerfData.get (key);
                
                // Split it and populate arrays
                int index = key.indexOf ("|");
                // Keys are split at the first '|', so module names must not contain '|'.
                perfModules[pos] = key.substring (0, index);
                perfStats[pos] = key.substring (index + 1);
                perfRecordCounts[pos] = new Long (perfData[0]);
                // pos++ only here keeps the four arrays aligned by index.
                perfFileCounts[pos++] = new Long (perfData[1]);
            }
            
            // On failure the swapped-out stats are not put back, so that interval's counts are
            // dropped after logging.
            try {
                // Get a connection
                Connection con = ctxt.getConnection ();
                OracleCallableStatement loadPerfCallStmt = ctxt.getCallableStatement (LOG_LOADER_PERFORMANCE);
                // The statement comes from the context and may be reused, so earlier binds are
                // cleared.
                loadPerfCallStmt.clearParameters ();
                
                // Setup arrays
                ArrayDescriptor strDesc = ArrayDescriptor.createDescriptor ("SMP_EMD_STRING_ARRAY", con);
                ArrayDescriptor intDesc = ArrayDescriptor.createDescriptor ("SMP_EMD_INTEGER_ARRAY", con);
                
                ARRAY nameArray = new ARRAY (strDesc, con, perfModules);
                ARRAY perfNameArray = new ARRAY (strDesc, con, perfStats);
                ARRAY perfRecordCountArray = new ARRAY (intDesc, con, perfRecordCounts);
                ARRAY perfFileCountArray = new ARRAY (intDesc, con, perfFileCounts);
                
                // Pass arguments
                loadPerfCallStmt.setString (1, sourceAgent);
                loadPerfCallStmt.setARRAY (2, nameArray);
                loadPerfCallStmt.setARRAY (3, perfNameArray);
                loadPerfCallStmt.setARRAY (4, perfRecordCountArray);
                // The fifth parameter receives perfData[1], the byte totals from updatePerfStats.
                loadPerfCallStmt.setARRAY (5, perfFileCountArray);

                // Execute
                loadPerfCallStmt.execute ();
            }
            catch (Exception e) {
                // Log the error and return
                m_log.error ("Error logging loader perf stats to repos:" + e, e);
            }
        }
    }
}
