package com.me.osd.server.tftp;

/**
 * This contains constants for the TFTP server
 * also contains error codes
 */

interface TFTPDefaultConstants {

    /**
      * A constant that has the value of 1.
      * This signifies to the system that it
      * is a read RRQ call.
      */
    public static final short READ  = 1;

    /**
      * A constant that has the value of 2.
      * This signifies to the system that it
      * is a write WRQ call. 
      */
    public static final short WRITE = 2;

    /**
      * A constant that has the value of 3.
      * This signifies to the system that it
      * is data being transmitted.
      */
    public static final short DATA  = 3;

    /**
      * A constant that has the value of 4.
      * This signifies to the system that it
      * is an acknowledgement from the client.
      */
    public static final short ACK   = 4;

    /**
      * A constant that has the value of 5.
      * This signifies to the system that there is
      * an error in the transmission.
      */
    public static final short ERROR = 5;

    /**
      * A constant that has the value of 6.
      * This signifies to the system that there is
      * an Option ACK.
      */
    public static final short OPTION_ACK = 6;

    /**
      * A constant that has the value of 69.
      * This signifies that the listening port
      * number of the server is 69.
      */
    public static final short PORT  = 69;

    /**
      * A constant that has the value of
      * 516 (2+2+512). This signifies that the 
      * length of the UDP data packet.
      */
    public static final int   MAX_LENGTH = 516;

    /**
      * A mnemonic constant for <B>0</B>.
      * This signifies the TftpError that is not defined.
      */
    public static final short NOT_DEFINED = 0;

    /**
      * A mnemonic constant for <B>1</B>.
      * This signifies the TftpError:
      * File not found.
      */
    public static final short FILE_NOT_FOUND = 1;

    /**
      * A mnemonic constant for <B>2</B>.
      * This signifies the TftpError: 
      * Access Violation
      */
    public static final short ACCESS_VIOLATION = 2;

    /**
      * A mnemonic constant for <B>3</B>.
      * This signifies the TftpError:
      * Disk full or File allocation exceeded
      */
    public static final short DISK_FULL = 3;
    /**
     * This shares code 3 with DISK_FULL, so a received code of 3 cannot tell the two cases apart.
     */
    public static final short ALLOCATION_EXCEEDED = 3;

    /**
      * A mnemonic constant for <B>4</B>.
      * This signifies the TftpError:
      * Illegal TFTP Operation
      */
    public static final short ILLEGAL_TFTP_OPERATION = 4;

    /**
      * A mnemonic constant for <B>5</B>.
      * This signifies the TftpError:
      * Unknown transfer Id 
      */
    public static final short UNKNOWN_TRANSFER_ID = 5;

    /**
      * A mnemonic constant for <B>6</B>.
      * This signifies the TftpError:
      * File already exists
      */
    public static final short FILE_ALREADY_EXISTS = 6;

    /**
      * A mnemonic constant for <B>7</B>.
      * This signifies the TftpError:
      * No such user
      */
    public static final short NO_SUCH_USER = 7;
}
