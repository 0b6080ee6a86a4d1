package com.me.osd.server.tftp;

/**
 * This contains constants and its values that are to be used in the TFTP package.
 */
public class TFTPConstants {

    // Key name for tftpSettings.conf -- dir folder name
    public static final String TFTP_ROOT_DIRECTORY = "TFTP_ROOT_DIRECTORY";
    public static final String TFTP_BLOCK_SIZE = "TFTP_BLOCK_SIZE";
    public static final String TFTP_WINDOW_SIZE = "TFTP_WINDOW_SIZE";
    public static final String TFTP_DELAY_TIME = "TFTP_DELAY_TIME";
    // 1 accepts the configured block and window size
    public static final String TFTP_WINDOW_SIZE_ENABLED = "TFTP_WINDOW_SIZE_ENABLED";

    // Options for TFTP
    public static final String START_OPTION = " -t";
    /**
     * Each option begins with a space because it is appended directly to TFTP_BAT_RUN_COMMAND,
     * giving "cmd /c osd-tftp.bat -t".
     */
    public static final String STOP_OPTION = " -p";

    // Command to run TFTP batch file in CMD
    public static final String TFTP_BAT_RUN_COMMAND = "cmd /c osd-tftp.bat";

    public static final int TFTP_TIMEOUT = 60000;
}
