/*
 * Formats each transfer event as one record whose eight values fill placeholders {0} to {7}.
 * Events of type FINISH are logged at INFO and every other type at WARNING. Exceptions are logged
 * at WARNING with their stack trace.
 */
package com.me.osd.server.tftp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Writes the transfer events and exceptions of the TFTP server to the OSDTFTPLogger log.
 */
class TftpEventLogger implements TftpLogger {

  private Logger logger = Logger.getLogger("OSDTFTPLogger");

  public void log (TftpLogEvent log) {
    // Transaction ID and port go through String.valueOf so that the message formatter prints them
    // as plain digits, without the grouping separators it adds to numbers; port 1234 would
    // otherwise read 1,234.
    logger.log(log.getType() == FINISH ? Level.INFO : Level.WARNING,
        "TFTP event type : {0}, Transaction ID : {1}, Client : {2}:{3}, File : {4}, Message : {5}, Error Code : {6}, Current Clients : {7}",
        new Object[]{log.getType(), String.valueOf(log.getTransactionID()), log.getAddress(), String.valueOf(log.getPort()),
            log.getFileName(), log.getMessage(), log.getErrorCode(), log.getClientCount()});
  }

  public void logException (Exception e) {
    logger.log(Level.WARNING, "Exception in TFTP server : ", e);
  }
}
