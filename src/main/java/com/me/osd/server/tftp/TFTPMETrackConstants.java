/*
 * Holds the file path and property keys that TftpMETrack uses to count transfers and PXE boots.
 * FILE joined with a file id forms one key per file, whose value is a JSON object of counts. The
 * block and window keys hold JSON objects that map a size to a count. The PXE_BOOT_INITIATED,
 * SUCCEED and FAILED keys hold plain integers.
 */
package com.me.osd.server.tftp;

public class TFTPMETrackConstants
{
    /**
     * Relative path, so it resolves against the working directory of the process.
     */
    public static final String TFTP_METRACK_FILE_PATH = "../logs/osDeployer/pxebootdata.properties";
    public static final String FILE = "FILE";
    public static final String FILE_ID = "FILE_ID";
    public static final String TOTAL_FILE_TRANSFER_INITIATED ="TOTAL_FILE_TRANSFER_INITIATED";
    public static final String TOTAL_FILE_TRANSFER_SUCCEED ="TOTAL_FILE_TRANSFER_SUCCEED";
    public static final String TOTAL_FILE_TRANSFER_FAILED = "TOTAL_FILE_TRANSFER_FAILED";
    public static final String FILE_BLOCK_SIZE_SUCCEED = "FILE_BLOCK_SIZE_SUCCEED";
    public static final String FILE_BLOCK_SIZE_FAILED = "FILE_BLOCK_SIZE_FAILED";
    public static final String FILE_WINDOW_SIZE_SUCCEED = "FILE_WINDOW_SIZE_SUCCEED";
    public static final String FILE_WINDOW_SIZE_FAILED = "FILE_WINDOW_SIZE_FAILED";
    public static final String PXE_BOOT_INITIATED ="PXE_BOOT_INITIATED";
    public static final String PXE_BOOT_SUCCEED ="PXE_BOOT_SUCCEED";
    public static final String PXE_BOOT_FAILED = "PXE_BOOT_FAILED";
    public static final String PXE_BOOT_BLOCK_SIZE_SUCCEED = "PXE_BOOT_BLOCK_SIZE_SUCCEED";
    public static final String PXE_BOOT_BLOCK_SIZE_FAILED = "PXE_BOOT_BLOCK_SIZE_FAILED";
    public static final String PXE_BOOT_WINDOW_SIZE_SUCCEED = "PXE_BOOT_WINDOW_SIZE_SUCCEED";
    public static final String PXE_BOOT_WINDOW_SIZE_FAILED = "PXE_BOOT_WINDOW_SIZE_FAILED";
    /**
     * Step added to a count on each update, and the first value of a new count.
     */
    public static final Integer DEFAULT_VALUE = 1;
        
}
