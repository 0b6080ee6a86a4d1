/*
 * Reads and edits tftpSettings.conf, found under the server.home system property in
 * conf/OSDeployer, and runs osd-tftp.bat through cmd. getTFTPParameters turns the settings into
 * the pipe-joined argument string that TFTPService splits. modifyTFTPSettings stops the server
 * through the batch file, rewrites one key and starts the server again. getInstance hands out one
 * shared instance.
 */
package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TFTPUtil
{
	private static Logger tftpLogger = Logger.getLogger("OSDTFTPLogger");
	private static TFTPUtil tftpUtil = null;
	/**
	 * Synchronized so that concurrent first calls create just one instance.
	 */
	public static synchronized TFTPUtil getInstance()
	{
		if (tftpUtil == null)
		{
			tftpUtil = new TFTPUtil();
		}
		return (tftpUtil);
	}
	public String getTFTPParameters() throws Exception
	{
		try
		{
			String tftpConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf";
			Properties tftpProperties = getProperties(tftpConfFile);
			// Keys come in hash-set order, so the order of pairs in the result is not fixed, but
			// each key stays next to its value.
			Set tftpPropertiesKeys = tftpProperties.keySet();
			StringBuilder parameters = new StringBuilder();
			Iterator itr = tftpPropertiesKeys.iterator();
			while (itr.hasNext())
			{
				Object property = itr.next();
				Object value = tftpProperties.get(property);
				if (value != null && value.toString().length() > 0)
				{
					// Example: TFTP_BLOCK_SIZE=1468 appends "TFTP_BLOCK_SIZE|1468|". The trailing
					// pipe adds no element when split, because String.split drops trailing empty
					// strings.
					parameters.append(property).append("|").append(value).append("|");
				}
				else
				{
					// One empty value aborts the whole call, so TFTPService.start throws before it
					// reaches TftpServer.main.
					throw new Exception("The value for property " + property + " is empty in " + tftpConfFile);
				}
			}
			tftpLogger.log(Level.INFO, "Parameters for TFTP Connection : " + parameters.toString());
			// trim removes only whitespace, so the final pipe stays in the result.
			return parameters.toString().trim();
		}
		catch (Exception e)
		{
			tftpLogger.log(Level.WARNING, "Exception while fetching server info : ", e);
			throw e;
		}
	}

	/**
	 * Returns empty Properties when the file is absent or cannot be read, and getTFTPParameters
	 * then returns an empty string instead of failing.
	 */
	public Properties getProperties(String confFileName){
	    Properties properties = new Properties();
	    FileInputStream fileInputStream = null;
	    try {
	      /*
	       * Check the given conf file exist or not!
	       */
	      if(new File(confFileName).exists()){
	        fileInputStream = new FileInputStream(confFileName);
	        properties.load(fileInputStream);     
	        fileInputStream.close();
	      }
	    }
	    catch (Exception ex) {
	    	tftpLogger.log(Level.SEVERE,"Caught exception: " + ex);
	    }
	    finally{
	    	try {
        		if (fileInputStream != null)
	              fileInputStream.close();
       		}
       		catch (Exception ex) {
       			tftpLogger.log(Level.SEVERE,"Exception while closing Stream : "+ex);
       		}
	    }
	    return properties;
	 }
	
	public boolean modifyTFTPSettings(String key, String updatedValue)
	{
		try
		{
			// The result of the stop call is not checked, so the file is rewritten even if the
			// batch file returned a nonzero code.
			tftpBatCmd(TFTPConstants.STOP_OPTION);
			String tftpConfFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "tftpSettings.conf";
			Properties prop = new Properties();
			try (FileInputStream in = new FileInputStream(tftpConfFile))
			{
				prop.load(in);
			}
			// setProperty replaces the key's value, or adds the key if it is absent. store then
			// rewrites the whole file from the loaded properties.
			prop.setProperty(key, updatedValue);
			try (FileOutputStream out = new FileOutputStream(tftpConfFile))
			{
				prop.store(out, "# This file contains settings for TFTP Server hosting");
			}
			tftpBatCmd(TFTPConstants.START_OPTION);
			return true;
		}
		catch (IOException e)
		{
			tftpLogger.log(Level.SEVERE, "Exception in modifyTFTPSettings : " + e);
			// The server stopped above is started again, though the value was not written.
			tftpBatCmd(TFTPConstants.START_OPTION);
		}
		return false;
	}
	
	public Boolean tftpBatCmd(String option)
	{
		String runCmd = TFTPConstants.TFTP_BAT_RUN_COMMAND;
		runCmd = runCmd.concat(option);
		Process runProcess = executeRuntimeCmd(runCmd);
		// exitValue does not throw here because executeRuntimeCmd already waited for the process.
		// Null means the command could not be started or the wait was interrupted.
		if (runProcess == null || runProcess.exitValue() != 0)
		{
			return false;
		}
		return true;
	}
	public Process executeRuntimeCmd(String cmd)
	{
		try
		{
			Process process = Runtime.getRuntime().exec(cmd);
			// Waits for the batch file to exit, so its exit code is ready when tftpBatCmd reads
			// it.
			process.waitFor();
			return process;
		}
		catch (IOException e)
		{
			tftpLogger.log(Level.INFO, "Exception in running command :{0}", cmd);
		}
		catch(InterruptedException ie)
		{
		    ie.printStackTrace();
		}
		return null;
	}
}
