/*
 * Records the outcome of a TFTP transfer and adds it to the counters in the pxebootdata.properties
 * file. Callers set the file id, block size and window size through the constructor or update,
 * then mark outcomes with the increase methods, then call writeData. writeData loads the file,
 * applies each marked outcome through the addOrIncrease helpers and stores the whole file back.
 * The helpers share the loaded data field and the updateData object. The flags stay set after
 * writeData, so each further call adds the same outcomes again.
 */
package com.me.osd.server.tftp;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Holds the file transfer and PXE boot results and writes them
 * to the pxebootdata.properties file on the server.
 */

class TftpMETrack
{

    private int fileID;
    /**
     * Kept as strings because they become keys in the JSON size counters.
     */
    private String blockSize;
    private String windowSize;
    /**
     * Scratch object that the helpers reuse; after a call it holds the JSON just stored.
     */
    private JSONObject updateData = null;
    private boolean isIncreaseFileSuccess = false;
    private boolean isIncreaseFileFailure = false;
    private boolean isIncreaseBootSuccess = false;
    private boolean isIncreaseBootFailure = false;
    /**
     * Reloaded by each writeData and null before the first call. The helpers therefore throw
     * NullPointerException if called before writeData.
     */
    private Properties data = null;
    private Logger onelinelogger = Logger.getLogger("TFTPOneLineLogger");
    public TftpMETrack(int fileID, int blockSize, int windowSize) throws IOException
    {
        this.fileID = fileID;
        this.blockSize = String.valueOf(blockSize);
        this.windowSize = String.valueOf(windowSize);
        File file = new File(TFTPMETrackConstants.TFTP_METRACK_FILE_PATH);
        // Creates the folder and an empty file on first use, so that writeData's FileReader finds
        // a file. A failed creation throws IOException out of the constructor.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
    }
    /**
     * Replaces only the id and the sizes. Outcome flags set earlier stay set and are written under
     * the new id.
     */
    public void update(int fileID, int blockSize, int windowSize)
    {
        this.fileID = fileID;
        this.blockSize = String.valueOf(blockSize);
        this.windowSize = String.valueOf(windowSize);
    }
    public void increaseFileSuccess()
    {
        this.isIncreaseFileSuccess = true;
    }
    public void increaseFileFailure()
    {
        this.isIncreaseFileFailure = true;
    }
    public void increaseBootSuccess()
    {
        this.isIncreaseBootSuccess = true;
    }
    public void increaseBootFailure()
    {
        this.isIncreaseBootFailure = true;
    }

    /**
     * This method writes the file transfer and pxeboot data to pxeboot properties file for this application
     */
    public synchronized void writeData()
    {
        // The lock is per instance, so it orders writeData calls on one tracker only.
        try
        {
            data = new Properties();
            try (FileReader reader = new FileReader(TFTPMETrackConstants.TFTP_METRACK_FILE_PATH))
            {
                data.load(reader);
            }
            // If both success and failure are marked, only success is counted. The boot flags
            // below follow the same rule.
            if(this.isIncreaseFileSuccess){
                addOrIncreaseFileDataCount(TFTPMETrackConstants.TOTAL_FILE_TRANSFER_SUCCEED);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.FILE_BLOCK_SIZE_SUCCEED, this.blockSize);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.FILE_WINDOW_SIZE_SUCCEED, this.windowSize);
            }
            else if(this.isIncreaseFileFailure){
                addOrIncreaseFileDataCount(TFTPMETrackConstants.TOTAL_FILE_TRANSFER_FAILED);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.FILE_BLOCK_SIZE_FAILED, this.blockSize);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.FILE_WINDOW_SIZE_FAILED, this.windowSize);
            }
            if(this.isIncreaseBootSuccess){
                addOrIncreasePxeDataCount(TFTPMETrackConstants.PXE_BOOT_SUCCEED);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.PXE_BOOT_BLOCK_SIZE_SUCCEED, this.blockSize);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.PXE_BOOT_WINDOW_SIZE_SUCCEED, this.windowSize);

            }
            else if(this.isIncreaseBootFailure){
                addOrIncreasePxeDataCount(TFTPMETrackConstants.PXE_BOOT_FAILED);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.PXE_BOOT_BLOCK_SIZE_FAILED, this.blockSize);
                addOrIncreaseBlockWindowData(TFTPMETrackConstants.PXE_BOOT_WINDOW_SIZE_FAILED, this.windowSize);
            }
            // false overwrites the file with everything that was loaded plus the changes.
            try (FileWriter writer = new FileWriter(TFTPMETrackConstants.TFTP_METRACK_FILE_PATH, false))
            {
                data.store(writer, null);
            }
        }
        catch (Exception ex)
        {
            // A failure before the store, such as a malformed JSON value or number, leaves the
            // file as it was.
            onelinelogger.log(Level.INFO, "Exception while writeData : ", ex);
        }
    }

    /**
     * This method increases the count stored for dataToGet in the json object under commonKey
     *
     * @param commonKey  property key holding the json object
     * @param dataToGet  block size or window size to count
     */
    public void addOrIncreaseBlockWindowData(String commonKey,String dataToGet)
    {
        if (data.containsKey(commonKey))
        {
            String getData = data.getProperty(commonKey);
            updateData = new JSONObject(getData);
            // Example: FILE_BLOCK_SIZE_SUCCEED={"1468":2} with block size 1468 becomes {"1468":3}.
            // A size not yet present starts at 1, because optInt defaults to 0.
            updateData.put(dataToGet, updateData.optInt(dataToGet,0)+TFTPMETrackConstants.DEFAULT_VALUE);
        }
        else
        {
            updateData = new JSONObject();
            updateData.put(dataToGet, TFTPMETrackConstants.DEFAULT_VALUE);
        }
        data.setProperty(commonKey, updateData.toString());
    }

    /**
     * This method updates the file data details into corresponding json object
     *
     * @param dataToUpdate  count key to increase
     */
    public void addOrIncreaseFileDataCount(String dataToUpdate)
    {
        // Example: fileID 7 uses the key FILE7. Recording a success on
        // {"FILE_ID":7,"TOTAL_FILE_TRANSFER_INITIATED":4,"TOTAL_FILE_TRANSFER_SUCCEED":3} raises
        // the initiated count to 5 and the succeeded count to 4.
        if (data.containsKey(TFTPMETrackConstants.FILE + this.fileID))
        {
            String getData = data.getProperty(TFTPMETrackConstants.FILE + this.fileID);
            updateData = new JSONObject(getData);
            updateData.put(TFTPMETrackConstants.FILE_ID,this.fileID);
            // getInt throws JSONException if the stored object lacks the initiated count, whereas
            // optInt on the next line defaults to 0.
            updateData.put(TFTPMETrackConstants.TOTAL_FILE_TRANSFER_INITIATED, updateData.getInt(TFTPMETrackConstants.TOTAL_FILE_TRANSFER_INITIATED)+TFTPMETrackConstants.DEFAULT_VALUE);
            updateData.put(dataToUpdate, updateData.optInt(dataToUpdate,0)+TFTPMETrackConstants.DEFAULT_VALUE);
        }
        else
        {
            updateData = new JSONObject();
            updateData.put(TFTPMETrackConstants.FILE_ID,this.fileID);
            updateData.put(TFTPMETrackConstants.TOTAL_FILE_TRANSFER_INITIATED, TFTPMETrackConstants.DEFAULT_VALUE);
            updateData.put(dataToUpdate, TFTPMETrackConstants.DEFAULT_VALUE);
        }
        data.setProperty(TFTPMETrackConstants.FILE + this.fileID, updateData.toString());
    }

    /**
     * This method increases the pxeboot counts in the properties
     *
     * @param dataToUpdate  count key to increase
     */
    public void addOrIncreasePxeDataCount(String dataToUpdate)
    {
        // Each call counts one initiated boot as well as the chosen result. A missing key reads as
        // "0", so the first success gives PXE_BOOT_INITIATED=1 and PXE_BOOT_SUCCEED=1.
        data.setProperty(TFTPMETrackConstants.PXE_BOOT_INITIATED,String.valueOf(Integer.parseInt(data.getProperty(TFTPMETrackConstants.PXE_BOOT_INITIATED,String.valueOf(0))) + TFTPMETrackConstants.DEFAULT_VALUE));
        data.setProperty(dataToUpdate,String.valueOf(Integer.parseInt(data.getProperty(dataToUpdate, String.valueOf(0))) + TFTPMETrackConstants.DEFAULT_VALUE));
    }
}
