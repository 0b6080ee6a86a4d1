/*
 * Read-only view over a Properties map given as the event source. Each getter casts its entry to
 * the expected boxed type. A missing map or entry gives -1, or null for the string getters.
 */
package com.me.osd.server.tftp;

import java.io.Serializable;
import java.util.Properties;

class TftpLogEvent implements Serializable {

  private Properties prop = null;

  public TftpLogEvent(Object source) {
    // Any source that is not a Properties fails this cast at construction. A null source is
    // accepted, and every getter then returns its default.
    prop = (Properties) source;
  }

  public long getTransactionID() {
    if (null == prop)
      return -1;
    Long transID = (Long) prop.get("transactionID");
    return (null == transID) ? -1 : transID.longValue();
  }

  public long getTime() {
    if (null == prop)
      return -1;
    Long time = (Long) prop.get("time");
    return (null == time) ? -1 : time.longValue();

  }

  public short getCommand() {
    return getShort("command");
  }

  public String getAddress() {
    return (null == prop) ? null : (String) prop.get("clientIP");
  }

  public int getPort() {
    if (null == prop)
      return -1;
    Integer port = (Integer) prop.get("portNo");
    return (null == port) ? -1 : port.intValue();
  }

  public String getFileName() {
    // getProperty returns only String values, so a non-String entry gives null here instead of a
    // cast error.
    return (null == prop) ? null : prop.getProperty("fileName");
  }

  public String getMessage() {
    return (null == prop) ? null : prop.getProperty("message");
  }

  public short getErrorCode() {
    return getShort("errorCode");
  }

  public short getType() {
    return getShort("type");
  }

  public int getClientCount() {
    if (null == prop)
      return -1;
    Integer clients = (Integer) prop.get("currentClients");
    return (null == clients) ? -1 : clients.intValue();
  }

  /**
   * Shared by getCommand, getErrorCode and getType. A stored -1 cannot be told apart from a
   * missing entry.
   */
  private short getShort(String name) {
    if (null == prop)
      return -1;
    Short value = (Short) prop.get(name);
    return (null == value) ? -1 : value.shortValue();
  }
}
