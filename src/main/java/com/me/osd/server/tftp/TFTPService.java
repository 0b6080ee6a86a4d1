/*
 * Starts and stops the TFTP server. start reads the settings through TFTPUtil and passes them to
 * TftpServer.main, and stop closes the server's static socket.
 */
package com.me.osd.server.tftp;

import java.net.DatagramSocket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TFTPService{

    private static Logger osdLogger = Logger.getLogger("OSDTFTPLogger");

    public void create() throws Exception {
    }

    public void start() throws Exception {
        osdLogger.log(Level.INFO, "Going to start the TFTPService...");
        // Elements alternate key and value, split from the "key|value|" string that
        // getTFTPParameters builds.
        String args[] = TFTPUtil.getInstance().getTFTPParameters().split("\\|");
        TftpServer.main(args);
    }

    public void stop() throws Exception {
        osdLogger.log(Level.INFO, "Going to Stop the TFTPService...");
        DatagramSocket sock = TftpServer.socket;
        sock.setReuseAddress(true);
        sock.close();
    }

    public void destroy() throws Exception {
    }
}
