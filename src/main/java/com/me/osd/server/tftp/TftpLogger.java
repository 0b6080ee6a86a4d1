/*
 * Receives TftpLogEvent records and exceptions, and fixes the two short codes START and FINISH.
 */
package com.me.osd.server.tftp;

interface TftpLogger {
  static final short START  = 100;
  static final short FINISH = 101;

  public void log (TftpLogEvent log);
  public void logException (Exception e);
}
