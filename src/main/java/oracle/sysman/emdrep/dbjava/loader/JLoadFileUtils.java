package oracle.sysman.emdrep.dbjava.loader;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import oracle.sysman.emdrep.receiver.FxferRecv;

/**
*  <pre>
 * JLoadFileUtils contains functions that utilized by XMLLoader.  
 * </pre>
 */

public class JLoadFileUtils 
{
	/** file extension to be used with an XML file */
	public static final String XMLfileSuffix = ".xml";
	/** file extension to be used with lock files */
	public static final String LockFileSuffix = ".lk";
	/** file extension to be used with error files */
	public static final String ErrorFileSuffix = ".err";
	/** file extension to be used with data files */
	public static final String DatFileSuffix = ".dat";

	/** assumed length for files created by FxferRecv */
	public static final int LOADER_FILE_LENGTH = 15;
	
	private static class LKMFilenameFilter implements FilenameFilter {		public boolean accept (File dir, String name) {			final String nameLowercase = name.toLowerCase();
			if (nameLowercase.endsWith(LockFileSuffix))				return true;
			if (nameLowercase.endsWith(DatFileSuffix))				return true;
			// Matching is case-insensitive, so "A" and "a" load files are both removed during
			// cleanup.
			if (nameLowercase.startsWith("A".toLowerCase()) && nameLowercase.endsWith(XMLfileSuffix))				return true;
			return false;		}	}
	
	private static LKMFilenameFilter s_lkmFileFilter = null;
	
	/**
	* Inner class which defines filter for jloader ".xml"
	* load files.  
	*/
	private static class EMFilenameFilter implements FilenameFilter		{	   
      public boolean accept(File dir, String name)		   {			final String nameLowercase = name.toLowerCase();
			// Files starting with "a" are excluded here, so the count covers only the other
			// designators.
			if (nameLowercase.toLowerCase().endsWith(XMLfileSuffix))			{				if (nameLowercase.startsWith("A".toLowerCase()))					return false;				else					return true;			}			else				return false;	   }	}

	private static EMFilenameFilter s_fileFilter = null;	// only on first scan

	private final static int COPY_BUF_SIZE = 32768;
	
	/**
	* Inner class which defines filter for files created
	* FxferRecv.getFileForDesignator()
	*/
	private static class ThreadFileFilter implements FilenameFilter {		private String m_loadDesignators = null;		public boolean accept (File dir, String name) {			if (false == name.toLowerCase().endsWith(XMLfileSuffix))				return false;			if (m_loadDesignators.indexOf(name.charAt(0)) == -1)				return false;			if (LOADER_FILE_LENGTH != name.length())				return false;			return true;								}		ThreadFileFilter(String designators) {			m_loadDesignators = designators;		}	}
		/**	 *  Deletes the lock files, data files and "A" load files in recvdir.	 */		public static void cleanupRecvDir(String recvDir) {	      File dir = new File(recvDir);		if (null == s_lkmFileFilter)			s_lkmFileFilter = new LKMFilenameFilter();	      File[] fileList = dir.listFiles(s_lkmFileFilter);		if (fileList == null)			return;		for (int i = 0; i < fileList.length; i++) {			fileList[i].delete();		}	}

	/**
	* Returns the number of load files in a directory; -1 on error
	*/
	public static int getLoadFileCount(String recvDir) {
		try {
		      File dir = new File(recvDir);
			// The filters hold no state, so one shared instance serves every scan.
			if (null == s_fileFilter)	// only need to do this on the first scan
				s_fileFilter = new EMFilenameFilter();
		      File[] fileList = dir.listFiles(s_fileFilter);
		      // listFiles returns null when the directory cannot be listed. The resulting
		      // exception is caught below and -1 is returned.
		      return(fileList.length);
		}
		catch (Exception e) {
			System.err.println("Error: getLoadFileCount failed: " + e);
			return(-1);
		}
	}	

	/**
	 * Called by JLoadRecvFile class at startup to initialize the counter identifying
	 * the "numerical extension" to be applied to the Load File designator
	 * @param	recvDir	load file directory
	 * @param	loadFileDesignator	the letter corr to this "file counter"
	 */
	public static int[] recoverCounter(File recvDir, char loadFileDesignator) {
		int[] counters = new int[2];
		counters[0] = 0; 
		counters[1] = 0;
		// Only names of exactly LOADER_FILE_LENGTH characters are matched: one designator, ten
		// digits and ".xml", 1 + 10 + 4 = 15.
		FilenameFilter filter = new ThreadFileFilter(new Character(loadFileDesignator).toString());
		String[] loadFileList = recvDir.list(filter);
		if (null == loadFileList || loadFileList.length == 0) {
			return counters;
		}
		List loadFiles = Arrays.asList(loadFileList);
		Collections.sort(loadFiles);
		// For example, files 5 through 9 give {4, 9}. The first element is one less than the
		// lowest number, and the second is the highest.
		counters[0] = getNumberFromFilename((String)loadFiles.get(0)) - 1;
		counters[1] =
				getNumberFromFilename((String)loadFiles.get(loadFiles.size() - 1));
		return counters;
	}
	
	/**
	 * Make an estimate of the oldest load file age (in minutes), based on
	 * first load file found for each designator and the time its file system
	 * timestamp.	 * 
	 * @param	loadFileDesignators	A string made up of the list of load file designators,
	 * 	
	 * @param	fileCounters	the counters associated with load file designators;
	 *			this array contains n element, where loadFileDesignators is n characters long.
	 *
	 * @return	old age in minutes
	 */
	public static float getOldestLoadFileAgeMinutes(String loadFileDesignators, int[] fileCounters) {
		long now = System.currentTimeMillis();
		long earliest = now;
		char fileDesignator;
		File loadFile;
		int designatorCtr;
		int designatorLen = loadFileDesignators.length();
		// fileCounters must have at least as many entries as there are characters in
		// loadFileDesignators.
		for (designatorCtr = 0; designatorCtr < designatorLen; designatorCtr++) {
			fileDesignator = loadFileDesignators.charAt(designatorCtr);
			// Each counter names the last file consumed, so counter + 1 is the next file still
			// waiting for that designator.
			loadFile = FxferRecv.getFileForDesignator(fileDesignator, fileCounters[designatorCtr]+1);
			if (loadFile.exists() && loadFile.lastModified() < earliest)
				earliest = loadFile.lastModified();
		}
		// For example, a gap of 150000 ms gives 2.5 minutes. If no waiting file exists, earliest
		// stays at now and the result is 0.
		return (float)(((now-earliest)/1000.0)/60.0);
	}

	/**
	 * Deletes a file
	 * @param path		path of the file to delete
	 * @returns 1 if file was deleted; returns 0 if no file deleted
	 */
	static int delete(String path) {
		File file = new File(path);
		// Returning 1 or 0 lets callers add the results up to count deletions.
		if (file.delete()) {
			return 1;
		}
		else {
			return 0;
		}

	}

	/****************************************************************************
	NAME	:	removeLockFile()
	FUNCTION:	Find the name of the lockfile corresponding to a file in the 
				receive directory, and remove it from the directory.
	INPUT	:	file - <designator><10 digits>.xml file for which to remove
				the located lock file
	OUTPUT	:
	RETURN	:	none
	****************************************************************************/
	static void removeLockFile(File file) {
		String filename = file.getPath();
		// The path must contain ".xml", or substring throws. The first occurrence anywhere in the
		// path is used, including directory names.
		int i = filename.toLowerCase().indexOf(XMLfileSuffix);
		String lockName = filename.substring(0,i) + LockFileSuffix;
		File lockFile = new File(lockName);
		lockFile.delete();
	}

	/**********************************************************************
	* Log a message that the given file could not be removed.
	***********************************************************************/
	public static void logDeleteFileError(Connection con, File fooFile, String threadDesignator) {
		// Log error message.
		StringBuffer message = new StringBuffer("Could not delete file ");
		message.append(fooFile.getAbsolutePath());
		XMLLoader.m_log.error(message.toString());

		try {
			XMLLoader.logLoadError(con, 0,
					fooFile,
					message.toString(),
					null, threadDesignator);
		}
		catch (SQLException se) {
			XMLLoader.m_log.warn("Could not log file deletion error", se);
		}

	}

	/**********************************************************************
	* Delete the given file -- and log it if we're unsuccessful
	***********************************************************************/
	public static void deleteFile(Connection con, File fooFile, String threadDesignator) {
		// Try to delete the file
		boolean bDeleted = fooFile.delete();

		if (!bDeleted) {
			logDeleteFileError(con, fooFile, threadDesignator);
		}
	}

	/*********************************************************************************
   * Rename the given XML file to move it to an "error" sub-directory of the 
	* recv_dir.
	*********************************************************************************/
   public static void renameLoadFile(File fooXMLfile) {
   	   
		final String fullXMLfilename = fooXMLfile.getAbsolutePath();
		File errDirFile = null;

		/* 
		 * Get the name of the directory used for error load files
		 */
		String errDir = System.getProperty("EM_LOADER_ERR_DIR");

		if ( errDir == null )
		{
			// Create "error" directory if it is not found.
			String home;			home =			   fullXMLfilename.substring(				0,					fullXMLfilename.lastIndexOf(								File.separatorChar));

			// With no property set, the error directory is an "errors" folder beside the load
			// file. mkdir creates only that one level.
			errDir =				home + File.separator			   	+ "errors";
			errDirFile = new File ( errDir  );

		}
		else
		{
			errDirFile = new File ( errDir );
		}

		// Make error directory if it does not exist
		if (! errDirFile.exists() ) {
			boolean err = errDirFile.mkdir();
			if (!err) {
				XMLLoader.m_log.warn("renameLoadFile(): could not make directory " + errDirFile.getPath());
				// If the error directory cannot be made, the load file is deleted rather than
				// kept.
				fooXMLfile.delete();
				return;
			}
		}

		/* 
		* Make file name for the new file by taking the filename
		* (sans suffix) and append .err_<datetime> to it.
		*
		*/
		String xmlfileWithoutTail =				fullXMLfilename.substring(							0,							fullXMLfilename.toLowerCase().indexOf(									XMLfileSuffix));					

		final int lastPathSepIndex = xmlfileWithoutTail.lastIndexOf(File.separator);
		if (lastPathSepIndex >= 0) {
			xmlfileWithoutTail = xmlfileWithoutTail.substring(lastPathSepIndex + 1);
		}

		SimpleDateFormat formatter = new SimpleDateFormat ( "_yyyy_MM_dd_HH_mm_ss" );

		// For example, A0000000012.xml becomes A0000000012.err followed by the timestamp suffix.
		// Two failures of the same file within one second map to the same name.
		String newName =			errDir				+ File.separator											+ xmlfileWithoutTail 						 + ErrorFileSuffix 						 + formatter.format ( new Date () );

		File newFile = new File ( newName );
		
		// renameTo can fail, for example across file systems, so the content is copied instead.
		boolean bRenamed = fooXMLfile.renameTo(newFile);
		if (!bRenamed) {
			// Rename failed!
			if (XMLLoader.m_log.isDebugEnabled()) {
				XMLLoader.m_log.debug("renameTo did not work for file " + fullXMLfilename);				
			}
			// Copy to an error file instead
			FileReader reader = null;
			FileWriter writer = null;
			try {
	         	   char[] charBuf = new char[COPY_BUF_SIZE];
	         	   int charsRead = 0;
	         	   reader = new FileReader(fullXMLfilename);
	         	   writer = new FileWriter(newName);
	         	   while ((charsRead = reader.read(charBuf, 0, charBuf.length)) >= 0) {
	         		   writer.write(charBuf, 0, charsRead);
	         	   }
         	   } catch (IOException ioe) {
         		   XMLLoader.m_log.warn("Could not copy file " + fullXMLfilename + " to error directory", ioe);
         	   } finally {
				try {
					// The writer is closed first so its buffered characters are flushed before the
					// reader is released.
					if (writer != null)
						writer.close();
				}
				catch (IOException ignore) {
				}
				try {
					if (reader != null)
						reader.close();
				}
				catch (IOException ignore) {
				}
			}

			// Try to delete the original file.
			fooXMLfile.delete();			
		}
   }

   /**
    * Copy the given load file to the given error directory.
    * 
    * @param errorDir
    * @param fullXMLfilename
    */
   public static void copyLoadFile(String errorDir, String fullXMLfilename) {
   	// A null or blank error directory turns the copy off.
   	if (errorDir == null || errorDir.trim().length() == 0) {
   		return;
   	}
   	
		final String xmlfileWithoutTail =				fullXMLfilename.substring(							0,							fullXMLfilename.toLowerCase().indexOf(									XMLfileSuffix));					

		final int lastPathSepIndex = xmlfileWithoutTail.lastIndexOf(File.separator);
		String newName = xmlfileWithoutTail;
		if (lastPathSepIndex >= 0) {
			newName = newName.substring(lastPathSepIndex + 1);
		}

		SimpleDateFormat formatter = new SimpleDateFormat ( "_yyyy_MM_dd_HH_mm_ss" );

		newName = 			errorDir				+ File.separator											+ newName 						 + ErrorFileSuffix 						 + formatter.format ( new Date () );

		
		// Copy to an error file 

		FileReader reader = null;
		FileWriter writer = null;
		try {
         	   char[] charBuf = new char[COPY_BUF_SIZE];
         	   int charsRead = 0;
         	   reader = new FileReader(fullXMLfilename);
         	   writer = new FileWriter(newName);
         	   while ((charsRead = reader.read(charBuf, 0, charBuf.length)) >= 0) {
         		   writer.write(charBuf, 0, charsRead);
         	   }
     	   } catch (IOException ioe) {
     		   XMLLoader.m_log.warn("Could not copy file " + fullXMLfilename + " to error directory", ioe);
     	   } finally {
			try {
				if (writer != null)
					writer.close();
				if (reader != null)
					reader.close();
			}
			catch (IOException ignore) {
			}
		}
   }
	/***********************************************************************
	NAME		:	saveLoadFile()
	FUNCTION	:	Attempt to rename an XML load file to move it to the 
					saved load file directory
	INPUT		:	saveDir	-	directory into which to place the renamed file
					load_fle -	the load file to be renamed
	OUTPUT	:	
	***********************************************************************/
	static void saveLoadFile(File saveDir, File load_file)	{
		String original_filename = load_file.getName();
		if (!saveDir.isDirectory()) {
			XMLLoader.m_log.warn("Failed to save load file: " + original_filename
			+ ".  Save directory (" + saveDir.getPath() + ") is not a valid directory.");
		}
		StringBuffer destPath = new StringBuffer(saveDir.getPath());
		destPath.append(File.separatorChar);
		destPath.append(original_filename);
		// The file keeps its original name inside the save directory.
		if (!load_file.renameTo(new File(destPath.toString()))) {
			XMLLoader.m_log.warn("Error writing the file ("
			+ destPath.toString() + ") to the save directory.");
		}	}		/*****************************************************************************************	NAME		:	prepareLoadFile()	FUNCTION	:	Create a .lk file corresponding to the job.  	*					If the lk file cannot be created the 	*					load file is already in process of being read.  	INPUT		:	inputFile	-	XML file to be processed	*	OUTPUT	:	returns true on success				returns false on failure	***************************************************************************************/	static boolean prepareLoadFile(File inputFile, StringBuffer fileName)			throws Exception/* create a .lk file */
	{
		File lockFile = null;

		try	{
            String filename = inputFile.getPath();
            int i = filename.toLowerCase().indexOf(XMLfileSuffix);
            String lockName = filename.substring(0,i) + LockFileSuffix;
			lockFile = new File(lockName);		  		

			// createNewFile is atomic, so when two loaders race for the same load file exactly one
			// of them gets true and processes it.
			if (!lockFile.createNewFile()) {
				// Lock file already exists
				return false;
			}
			else {
				// Check if the XML file exists again
				if (!inputFile.exists()) {
					lockFile.delete();
					return false;
				}

				// If the JVM exits while the file is still being loaded, the lock is removed and
				// the file can be picked up again.
				lockFile.deleteOnExit();
				return true;
			}
		}
		catch	(Exception e){
			// The note is appended to the caller's buffer before rethrowing, so the caller can
			// report which lock failed.
			fileName.append(" Error creating lock file " + lockFile.getPath());
			throw e;
		}
	}

	/*****************************************************************************************
	 * 		:	getNumberFromFilename()
	 *	FUNCTION	:	return the numeric part of a load file 
	 *	INPUT  	:	fileName: load file name, in form: <envID><10digitSerial>.xml
	 *	OUTPUT	:	none
	 *	RETURNS	:	The 10 digit numeric portion of the fileName
	 *****************************************************************************************/
   private static int getNumberFromFilename(String fileName) {
        // This takes the 10 characters after the one-letter designator. For example,
        // "A0000000042.xml" gives 42. A value above 2147483647 makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(fileName.substring(1, 11)); 
   }

   /**
    * <pre>
   	 * recoverCounters Called by JLoadRecvFile class at startup to initialize the 
   	 * counters identifying the "numerical extension" to be applied to the  
   	 * Load File designator
   	 * </pre>
    *	@param	recvDir			path to recv directory
   	 * @param	fileDesignators	the set of designators to be recovered
   	 * @param	counterRecoverList	output, for each designator the number of its first load file minus one
   	 * @param oldestRecvdList	output, for each designator the number of its last load file
	 */
	public static void recoverCounters(File recvDir,
									 	String fileDesignators,
   		   								int[] counterRecoverList,
   		   								int[] oldestRecvdList) {
	    FilenameFilter filter = new ThreadFileFilter(fileDesignators);
	    String[] loadFileList = recvDir.list(filter);
		for (int i = 0; i < counterRecoverList.length; i++) {
			counterRecoverList[i] = 0;
			oldestRecvdList[i] = 0;
		}
	    // If nothing matches, every designator keeps 0 in both output arrays.
	    if (null == loadFileList || loadFileList.length == 0) {
	        return;
	    }
	    List loadFiles = Arrays.asList(loadFileList);
	    // All names passing the filter have the same length, 15, and zero-padded digits. A lexical
	    // sort therefore groups names by designator and orders each group numerically.
	    Collections.sort(loadFiles);
	    int len = loadFiles.size();
	    int curIndex = -1;			// designator index
	    char curDesignator = 0;
	    boolean expectFirst = false;	// flag to know when we expect "first" of group
	    for (int i = 0; i < len; i++) {
	        // Example: A0000000005, A0000000007 and B0000000002 give A a counter of 4 and an
	        // oldest value of 7, and B a counter of 1 and an oldest value of 2.
	        char newDesignator = ((String)loadFiles.get(i)).charAt(0);
	        if (i == 0)
	        	expectFirst = true;
	        else if (newDesignator != curDesignator) {
	        	// newDesignator != curDesignator --> NEW GROUP (they're sorted--e.g. A,D)
	            oldestRecvdList[curIndex] = getNumberFromFilename((String)loadFiles.get(i-1));
	            expectFirst = true;
	        }
	        if (expectFirst) {
	            curDesignator = newDesignator;
	            // The filter admits only designators contained in fileDesignators, so this index
	            // is never -1. Both output arrays must be at least as long as fileDesignators.
	            curIndex = fileDesignators.indexOf(curDesignator);
	            counterRecoverList[curIndex] = getNumberFromFilename((String)loadFiles.get(i)) - 1;
	        }
        	expectFirst = false;	// no longer an expected first file
	    }
	    // The last group is closed here, because the loop only closes a group when the designator
	    // changes.
	    if (curIndex != -1)
	          oldestRecvdList[curIndex] =
	            getNumberFromFilename((String)loadFiles.get(len - 1));

	}

}
