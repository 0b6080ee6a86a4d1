package com.me.osd.server.tftp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The read-only TFTP server. It listens on port 69 and runs one TftpTransfer
 * thread for each read request.
 */
class TftpServer implements TFTPDefaultConstants {

    /**
     * Retries handed to each transfer; this is not a setting.
     */
    private static final int RETRIES = 5;

    static long id = 0;
    static int clients = 0;
    static final Object AVOID_DEAD_LOCK = new Object();
    static TftpLogger tftpLogger = new TftpEventLogger();
    /**
     * The listening socket. TFTPService.stop closes it, which ends the receive loop.
     */
    static DatagramSocket socket = null;
    private static Logger logger = Logger.getLogger("OSDTFTPLogger");

    /**
     * Starts the server and returns when its listening socket is closed.
     *
     * @param args alternating setting keys and values, as TFTPService.start passes them
     */
    public static void main(String[] args) {
        Map<String, String> settings = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            settings.put(args[i], args[i + 1]);
        }
        String root = settings.get(TFTPConstants.TFTP_ROOT_DIRECTORY);
        if (root == null) {
            logger.log(Level.SEVERE, "No " + TFTPConstants.TFTP_ROOT_DIRECTORY + " in the TFTP settings, the TFTP server is not started");
            return;
        }
        // An absent key takes the fallback that TftpTransfer uses.
        int blockSize = Integer.parseInt(settings.getOrDefault(TFTPConstants.TFTP_BLOCK_SIZE, "1456"));
        int windowSize = Integer.parseInt(settings.getOrDefault(TFTPConstants.TFTP_WINDOW_SIZE, "1"));
        int delayTime = Integer.parseInt(settings.getOrDefault(TFTPConstants.TFTP_DELAY_TIME, "1"));
        int windowSizeEnabled = Integer.parseInt(settings.getOrDefault(TFTPConstants.TFTP_WINDOW_SIZE_ENABLED, "0"));
        try {
            socket = new DatagramSocket(PORT);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Unable to listen on the TFTP port " + PORT, e);
            return;
        }
        logger.log(Level.INFO, "TFTP server listening on port {0}, root : {1}", new Object[]{PORT, root});
        while (!socket.isClosed()) {
            // Each request keeps its own buffer, because the transfer keeps the request packet.
            DatagramPacket request = new DatagramPacket(new byte[MAX_LENGTH], MAX_LENGTH);
            try {
                socket.receive(request);
                if (new UdpData(request.getData()).get(0) != READ) {
                    new TftpError().sendErr(ILLEGAL_TFTP_OPERATION, "Only read requests are served", request, socket);
                    continue;
                }
                synchronized (AVOID_DEAD_LOCK) {
                    clients++;
                    id++;
                }
                try {
                    new Thread(new TftpTransfer(request, root, TFTPConstants.TFTP_TIMEOUT, RETRIES, blockSize, windowSize, delayTime, windowSizeEnabled)).start();
                } catch (Exception e) {
                    synchronized (AVOID_DEAD_LOCK) {
                        clients--;
                    }
                    logException(e);
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    logException(e);
                }
            }
        }
        logger.log(Level.INFO, "TFTP server stopped");
    }

    static void log(Properties prop) {
        tftpLogger.log(new TftpLogEvent(prop));
    }

    static void logException(Exception e) {
        tftpLogger.logException(e);
    }
}
