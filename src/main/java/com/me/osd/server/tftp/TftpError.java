package com.me.osd.server.tftp;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

class TftpError implements TFTPDefaultConstants {

  /**
    * Check whether the data passed is an ERROR packet. Nothing happens
    * if it is not, or if toThrow is false.
    * @exception TftpException is thrown if operation is of type ERROR and toThrow is true.
    */

    public void checkErr (UdpData checkData,boolean toThrow) throws TftpException {
        // The offsets follow the TFTP ERROR layout: opcode at 0, error code at 2, and the message
        // from 4 up to a zero byte.
        if (checkData.get(0) != ERROR) {
            return;
        }
        else if (!toThrow) {
            return;
        }
        short errorCode = checkData.get(2);
        String errorStr = checkData.get(4,(byte)0);

        throw new TftpException(errorCode,errorStr);
    }

   /**
     * Send an error to the TFTP client specifying the problem with the data
     * packet.
     *
     * @param errorCode    the TFTP error code
     * @param errorStr     detailed error message
     * @param request_Pack data packet connected to the error
     * @param current_Sock socket that data packet is connected to
     */


    public void sendErr (short errorCode, String errorStr,
                         DatagramPacket request_Pack,
                         DatagramSocket current_Sock) throws TftpException {

        // The reply goes to the same address and port the request came from.
        InetAddress client = request_Pack.getAddress();
        int         port   = request_Pack.getPort();
        // opcode (2) + error code (2) + terminating zero (1)
        int         len = 5;

        if (errorStr != null) {
           // The length counts the bytes that put writes. For example, "File not found" gives
           // 5 + 14 = 19 bytes.
           len += errorStr.getBytes().length;
        }

        UdpData errdata = new UdpData(len);
        errdata.put(0,ERROR);
        errdata.put(2,errorCode);
        errdata.put(4,errorStr);

        try {

          DatagramPacket errPacket = new DatagramPacket(errdata.bytes,
                                                        len, client, port);

          current_Sock.send(errPacket);

       } catch (Exception e) {

            throw new TftpException(e.toString());

        }
    }
}
