/*
 * Serves one TFTP read request: a constructor resolves the requested name against the root,
 * refuses paths whose canonical form leaves it, and opens a buffered stream on the file, and run
 * then calls doTransfer to send it. doTransfer first answers any tsize, blksize or windowsize
 * options through sendAck, which sets the shared tftpBlkSize and windowSize fields. It then sends
 * DATA packets a window at a time and waits for an ACK only at the window's end or after the last
 * packet. The stream's mark is set at each acknowledged point, so a partial ACK rewinds to it and
 * resends from the first unacknowledged block. Every exit from doTransfer, including early
 * returns, writes the statistics, decrements the server's client count and closes the socket and
 * stream in its finally block.
 */
package com.me.osd.server.tftp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Class TftpTransfer which does the TFTP File transfer operation.
 */
class TftpTransfer implements Runnable, TFTPDefaultConstants {
    /**
     * Set only by the first constructor; sendAck searches the bytes of this packet for option
     * names.
     */
    private DatagramPacket request = null;
    /**
     * The first constructor opens a new socket for each transfer, so the client's ACKs come to
     * this object and not to the listener; doTransfer closes it on exit.
     */
    private DatagramSocket socket;
    private InetAddress client;
    private int port;
    /**
     * Buffered so that mark, reset and skip can be used by doTransfer to resend part of a window.
     */
    private InputStream source;
    private boolean toThrow = false;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private int status_percent = 0;
    /**
     * Sends ERROR packets back to the client, both from the first constructor and from
     * doTransfer's catch block.
     */
    private TftpError errObj = new TftpError();
    private int retries = 1;
    @SuppressWarnings({"FieldCanBeLocal", "UnusedDeclaration"})
    private long transferID = 0;
    private String sfile = null;
    private String errorString = null;
    /**
     * Upper bound for the negotiated payload; sendAck caps the client's blksize at this value.
     */
    private int maxBlkSize = 512;
    private int maxWindowSize = 1; 
    /**
     * Full packet length, which is the payload plus the 4-byte opcode and block header; for
     * example, a 1456-byte payload gives 1460.
     */
    private int tftpBlkSize = 512;
    /**
     * The number of DATA packets sent before waiting for one ACK; sendAck caps it at
     * maxWindowSize.
     */
    private int windowSize = 1;
    /**
     * Milliseconds slept before each DATA packet; doTransfer starts from this value and raises it
     * by 1 per loss, up to 20.
     */
    private int delayTime = 1;          // Hardcoded default value
    /**
     * The value is 0 for boot.sdi, 1 for boot.wim and 2 for anything else (see getFileid); 1
     * changes the root directory and counts boot successes.
     */
    private int fileID = 3;
    private boolean windowSizeChanges = false;
    /**
     * This is appended to tftproot by plain string concatenation, so it lands inside the root only
     * when tftproot ends with a separator.
     */
    private String bootWimDirectory = "../media/sources";
    /**
     * Created at the start of doTransfer and written under TftpServer.AVOID_DEAD_LOCK in its
     * finally block.
     */
    private TftpMETrack meData = null;
    private Logger logger = Logger.getLogger("OSDTFTPLogger");
    private Logger onelinelogger = Logger.getLogger("TFTPOneLineLogger");

    /**
     * Instantiates a new tftp transfer.
     *
     * @param request
     *            the request
     * @param tftproot
     *            the tftproot
     * @param timeout
     *            the timeout
     * @param retries
     *            the retries
     * @param blkSize
     *            the blkSize
     * @param windowSize the window size
     * @param delayTimeConfg the delay time confg
     * @param isWindowSizeEnabled 1 to accept the configured block and window size
     */
    public TftpTransfer(DatagramPacket request, String tftproot, int timeout, int retries, int blkSize, int windowSize, int delayTimeConfg, int isWindowSizeEnabled) throws
            TftpException, IOException {
        toThrow = true;
        // Copied from the server's static counter and used only as the logged transaction ID.
        this.transferID = TftpServer.id;
        boolean windowSizeRequired = false;
        // Only the exact value 1 enables the configured sizes; any other value falls back to the
        // defaults below.
        if (isWindowSizeEnabled==1)
        {
            windowSizeRequired = true;
        }
        int defaultWindowSize =1;
        try {
        this.windowSizeChanges = windowSizeRequired;
        // A configured size outside 512..65464, or any size while the option is disabled, becomes
        // 1456; for example, 70000 gives 1456, and 1024 with the option off also gives 1456.
        blkSize = ((blkSize >= 512) && (blkSize <= 65464) && this.windowSizeChanges)?blkSize:1456;
        // The window must lie in 1..64 and the option must be enabled; otherwise it is 1, which
        // means stop-and-wait.
        windowSize = ((windowSize >= 1) && (windowSize <= 64) && this.windowSizeChanges)?windowSize:defaultWindowSize;
        this.retries = retries;
        socket = new DatagramSocket();
        // With this timeout every receive in doTransfer can throw, and doTransfer's catch
        // recognises that case by its "Receive timed out" message.
        socket.setSoTimeout(timeout);
        // doTransfer rejects any ACK whose address or port differs from these two values.
        client = request.getAddress();
        this.port = request.getPort();
        // Without a blksize option the standard 512-byte payload is sent; the configured size is
        // the most a client may ask for.
        this.tftpBlkSize = MAX_LENGTH;
        this.maxBlkSize = blkSize;
        this.maxWindowSize = windowSize;
        this.delayTime = delayTimeConfg;
        this.request = request;
        UdpData data = new UdpData(request.getData());
        // The file name is the NUL-terminated text that follows the 2-byte opcode.
        String sfname = data.get(2, (byte) 0);

            onelinelogger.log(Level.INFO, "=========================================================================================");
            onelinelogger.log(Level.INFO, "IP address : {0}, Port : {1}, File name : {2} ", new Object[]{client, port, sfname});

            logger.log(Level.INFO, "------- TFTP Client Details -------");
            logger.log(Level.INFO, "IP address : {0} ", client);
            logger.log(Level.INFO, "Port       : {0} ", port);
            logger.log(Level.INFO, "File name  : {0} ", sfname);
            logger.log(Level.INFO, "-----------------------------------");
            /*
             * Check the requested file exists or not and then
			 * determines whether the file is a regular file or
			 * a directory,and then check the permission of the
			 * file for reading purpose and sending the file to
			 * the client machine.
			 */
            sfname = sfname.replace('\\', '/');
            // boot.wim names resolve under tftproot + "../media/sources", and the boundary check
            // then uses that directory as root.
            this.fileID = getFileid(sfname);
            // For boot.wim, tftproot itself is extended, so the boundary check further down
            // measures against the extended directory.
            if ( this.fileID == 1 )
            {
                logger.log(Level.INFO, "File name : {0}", sfname);
                tftproot = tftproot + bootWimDirectory;
            }
            // No separator is inserted, so the name must start with one or tftproot must end with
            // one.
            this.sfile = tftproot + sfname;

            logger.log(Level.INFO, " ------ ************------------");
            logger.log(Level.INFO, "Appended file name : " + sfile);
            File file = new File(sfile);
            // When sfile has no parent component, getParent gives null and the call below throws;
            // the generic catch turns that into NOT_DEFINED.
            String parentPath = file.getParent();
            if (!parentPath.endsWith("/")) {
                parentPath = parentPath + "/";
            }
            parentPath = parentPath.replace('\\', '/');
            String osName = System.getProperty("os.name");
            String originalPath = null;
            try {
                // Canonicalisation resolves ".." and links, so a name such as "../x" is reduced to
                // its real location before the prefix test.
                originalPath = file.getCanonicalPath();
                if (originalPath.contains("//"))   {
                    logger.log(Level.INFO, "double // found");
                    logger.log(Level.INFO, "tried  remove // :"+originalPath.replaceAll("//","/"));
                }
                originalPath = originalPath.replaceAll("//", "/");
            }
            catch (IOException ioe) {
                // If canonicalisation fails, the parent directory with a trailing slash takes its
                // place in the prefix test.
                originalPath = parentPath;
            }
            // File names on Windows ignore case, so both sides are lowercased before comparison to
            // keep the prefix test case-blind.
            if (osName.startsWith("Windows") || osName.startsWith("windows")) {
                parentPath = parentPath.toLowerCase();
                originalPath = originalPath.toLowerCase();
            }
            /*
			 *This check is to bar the client to access any files
			 *beyond the defined boundary. It is taken care with the
			 * help of canonical path.
			 */

            logger.log(Level.INFO, "----------------------------------------------");
            logger.log(Level.INFO, "File          : " + file);
            logger.log(Level.INFO, "File Name     : " + parentPath);
            logger.log(Level.INFO, "Original Path : " + originalPath);
            logger.log(Level.INFO, "----------------------------------------------");

            File tftpRootFile = new File(tftproot);
            logger.log(Level.INFO, "tftp root directory:" + tftpRootFile.getCanonicalPath().toLowerCase());
            // The root is canonicalised the same way as the file so that the two strings can be
            // compared.
            String rootPath = tftpRootFile.getCanonicalPath();
            if (osName.startsWith("Windows") || osName.startsWith("windows")) {
                rootPath = rootPath.toLowerCase();
            }
            // The trailing separator stops a sibling directory from passing; for example, root
            // "/srv/tftp" becomes "/srv/tftp/", which "/srv/tftpx/a" does not start with.
            if (!rootPath.endsWith(File.separator)) {
                rootPath = rootPath + File.separator;
            }
            // Rejects any file outside the root, and rejects every file when tftproot is exactly
            // "/"; the catch below sends ACCESS_VIOLATION to the client.
            if (!(originalPath.startsWith(rootPath)) || (tftproot.equals("/"))) {
                throw new TftpException(ACCESS_VIOLATION, "Permission denied for accessing the file : " + file);
            }

   
            // These checks run after the boundary test, so a name outside the root reports
            // permission denied whether or not the file exists.
            if (!file.exists()) {
                logger.log(Level.WARNING, "File Not Found : {0} ", file);
                throw new TftpException(FILE_NOT_FOUND, "File Not Found " + file);
            }
            if (!file.isFile()) {
                logger.log(Level.WARNING, "Not a File : {0} ", file);
                throw new TftpException(FILE_NOT_FOUND, "Not a File " + file);
            }
            if (!file.canRead()) {
                logger.log(Level.WARNING, "Read Failed : {0} ", file);
                throw new TftpException(ACCESS_VIOLATION, "Read Failed " + file);
            }

            this.source = new BufferedInputStream(new FileInputStream(file));
        } catch (TftpException te) {
            // Reports the failure to the requesting address, frees the new socket and rethrows, so
            // no transfer object is returned.
            errObj.sendErr(te.getErrorCode(), te.getErrorMessage(), request, socket);
            close(socket);
            throw te;
        } catch (Exception e) {
            // Other failures close the socket without sending an ERROR packet and are rethrown as
            // NOT_DEFINED.
            close(socket);
            throw new TftpException(NOT_DEFINED, e.toString());
        }
    }

    /**
     * Instantiates a transfer on an existing socket and waits for the
     * client's first packet.
     *
     * @param request
     *            the request
     * @param socket
     *            the socket
     * @param path
     *            the path
     * @param retries
     *            the retries
     * @throws TftpException
     *             the tftp exception
     */
    public TftpTransfer(DatagramPacket request, DatagramSocket socket, String path, int retries) throws TftpException {
        // Uses the caller's socket, which this constructor never closes, even on failure.
        this.socket = socket;
        this.toThrow = true;
        this.retries = retries;

        try {

            UdpData data = new UdpData(request.getData());
            data.get(2, (byte) 0);

			/*
			 * Check the requested file exists or not and then
			 * determines whether the file is a regular file or
			 * a directory,and then check the permission of the
			 * file for reading purpose and sending the file to
			 * the client machine.
			 */

            File file = new File(path);

            // The path is used as given, with none of the root checks made by the first
            // constructor.
            if (!file.exists()) {
                throw new TftpException(FILE_NOT_FOUND, " File Not Found");
            }
            if (!file.isFile()) {
                throw new TftpException(FILE_NOT_FOUND, " Not a File");
            }
            if (!file.canRead()) {
                throw new TftpException(ACCESS_VIOLATION, "Read only File");
            }

            this.source = new BufferedInputStream(new FileInputStream(file));
            // Wraps the request's own byte array, so the packet received below overwrites the
            // request data.
            UdpData ackData = new UdpData(request.getData());
            DatagramPacket ack = new DatagramPacket(ackData.bytes, ackData.bytes.length);
            // Blocks until the client's first packet arrives, within whatever timeout the caller's
            // socket has.
            socket.receive(ack);
            UdpData tmpData = new UdpData(ack.getData());
            errObj.checkErr(tmpData, this.toThrow);
            // The peer is taken from this received packet, not from the request.
            this.client = ack.getAddress();
            this.port = ack.getPort();
        } catch (TftpException te) {
            // Only the stream is released here; close ignores null, which covers a failure before
            // the stream was opened.
            close(this.source);
            throw te;
        } catch (Exception e) {
            close(this.source);
            throw new TftpException(e.toString());
        }


    }

    /**
     * Matching is by case-sensitive suffix, so "BOOT.WIM" gives 2, and null also gives 2.
     */
    public int getFileid(String file) {

        if (file == null) {
            return 2;
        }
        if (file.endsWith("boot.sdi")) {
            return 0;
        }
        if (file.endsWith("boot.wim")) {
            return 1;
        }
        return 2;
    }

    /**
     * Run method calling the doTransfer Method to perform the transfer
     * This runs in a thread.
     */
    @Override
    public void run() {
        // Failures are logged rather than thrown out of the thread, and status_percent is set to
        // -1.
        try {
            doTransfer();
        } catch (TftpException | IOException e) {
            TftpServer.logException(e);
            this.status_percent = -1;
        }
    }

    /**
     * Builds an OACK (opcode 6) answering only the options found in the request; size counts bytes
     * written. Example: tsize 1048576 gives 2 + 6 + 7 + 1 = 16. A request without options gets no
     * OACK, and false is returned.
     */
    private boolean sendAck(UdpData data, int bytesMax, DatagramPacket request) {
        try {
            logger.log(Level.INFO, "data before: " + request.toString() + " === data:" + data.get(0));
            int size = 2;
            // The default payload is the current packet length minus the 4-byte header, and it is
            // reported when no blksize option is present.
            int maxBlk = tftpBlkSize - 4;
            // Options are found by substring search over the whole request text, the file name
            // included.
            String str = new String(request.getData(),request.getOffset(),request.getLength(),StandardCharsets.UTF_8);
            data.put(0, OPTION_ACK);
            if (str.contains("tsize")) {
                // bytesMax is the byte count that doTransfer reads from the stream before sending.
                data.put(size, "tsize"+'\0'+bytesMax+'\0');
                // The 6 counts "tsize" plus its NUL; the digits and the final NUL are added after
                // it.
                size += 6 + (Integer.valueOf(bytesMax)).toString().length()+1;
            }

            if (str.contains("blksize")) {
                // The value is the text between the NUL after the option name and the next NUL;
                // for example, "blksize\01468\0" gives 1468.
                String temp = str.substring(str.indexOf("blksize"));
                temp = temp.substring(temp.indexOf("\0")+1);
                temp = temp.substring(0,temp.indexOf("\0"));
                maxBlk = Integer.valueOf(temp);
                logger.log(Level.INFO, "TFTP Client Block Size : {0} , Server Block Size : {1}", new Object[]{maxBlk, maxBlkSize});
                onelinelogger.log(Level.INFO,"TFTP Client Block Size : {0} , Server Block Size : {1}", new Object[]{maxBlk, maxBlkSize});
                // For example, a client asking for 8192 against a limit of 1456 gets 1456, and
                // tftpBlkSize becomes 1460 for all DATA packets.
                maxBlk = Math.min(maxBlk, maxBlkSize);
                tftpBlkSize = maxBlk + 4;
                // Each option is written at the current offset, so the order tsize, blksize,
                // windowsize fixes the layout of the OACK.
                data.put(size, "blksize"+'\0'+maxBlk+'\0');
                size += 8 + (Integer.valueOf(maxBlk)).toString().length() + 1;
            }

            if (str.contains("windowsize")) {
                String temp = str.substring(str.indexOf("windowsize"));
                temp = temp.substring(temp.indexOf("\0")+1);
                temp = temp.substring(0,temp.indexOf("\0"));
                windowSize = Integer.valueOf(temp);
                logger.log(Level.INFO, "TFTP Client Window Size : {0} , Server Window Size : {1}", new Object[]{windowSize, maxWindowSize});
                onelinelogger.log(Level.INFO,"TFTP Client Window Size : {0} , Server Window Size : {1}", new Object[]{windowSize, maxWindowSize});
                // The negotiated window replaces the field that doTransfer uses for both pacing
                // and ACK points.
                windowSize = Math.min(windowSize, maxWindowSize);
                data.put(size, "windowsize"+'\0'+windowSize+'\0');
                // The 11 counts "windowsize" plus its NUL.
                size += 11 + (Integer.valueOf(windowSize)).toString().length() + 1;
            }
            // No recognised option means no OACK; the caller then skips waiting for the ACK of
            // block 0.
            if (size == 2) {
                return false;
            }
            // Sends only the first size bytes of the buffer.
            DatagramPacket ackPacket = new DatagramPacket(data.bytes,size, client, port);
            socket.send(ackPacket);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "IOException in ack :",e);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "EXception in ack :",e);
        }
        return true;
    }

    /**
     * Do transfer method perform the actual transfer of the packets to the client.
     *
     * @throws TftpException the tftp exception
     * @throws IOException   Signals that an I/O exception has occurred.
     */
    public void doTransfer() throws TftpException, IOException {
        long startedTime = System.currentTimeMillis();
        long totalPacketsTransferred = 0;
        long totalSuccessfulPackets = 0;
        boolean errorPacket = false;
        boolean optAckSent = false;
        boolean isLastPacket = false;
        Properties prop = null;
        boolean isError = false;
        // Built with the packet length from before negotiation; the call to update below replaces
        // it with the final payload and window.
        meData = new TftpMETrack(fileID, tftpBlkSize, windowSize);
        // prop is built only when a server logger exists, and every later use checks it for null.
        if (TftpServer.tftpLogger != null) {
            prop = new Properties();
            prop.put("command", new Short(READ));
            prop.put("transactionID", new Long(transferID));
            prop.put("clientIP", client.getHostAddress());
            prop.put("portNo", new Integer(this.port));
            prop.put("fileName", this.sfile);
        }

        try {
			/*
			 * Packet comprising of the acknowledgment block from the client machine.
			 * Packet consisting of the file size of the specific file is parsed here.
			 */

            DatagramPacket ack = new DatagramPacket(new byte[tftpBlkSize], tftpBlkSize);
            UdpData data = new UdpData(tftpBlkSize);
            // The stream's available count is taken as the file size and is announced as tsize.
            int bytesMax = this.source.available();
            logger.log(Level.INFO, "File size in bytes : {0} ", bytesMax);
            // The OACK is sent before anything is received. The client's next packet is either ACK
            // of block 0 or an ERROR. Without an OACK, block 1 goes out at once.
            optAckSent = sendAck(data, bytesMax, request);
            // Block numbers are shorts and wrap from 32767 to -32768 on large files.
            short currentBlock = 1;
            short lastAckBlock = 0;
            isLastPacket = false;
            // The first ACK is awaited after block windowSize; for example, with a window of 4,
            // blocks 1 to 4 are sent first.
            short ackBlock = (short) windowSize;
            int sleepTime = this.delayTime;
            meData.update(this.fileID, tftpBlkSize - 4, windowSize);
            if (optAckSent) {
                // Waits for the client's reply to the OACK; any reply other than ERROR is accepted
                // without checking its block number.
                socket.receive(ack);
                UdpData ackData = new UdpData(ack.getData());
                logger.log(Level.INFO, "Ack block 0 code: {0} ", ackData.get(0));
                if (ackData.get(0) == ERROR) {
                    errorPacket = true;
                    logger.log(Level.INFO, "Found error packet. Error Code : {0}, Error Message : {1}", new Object[]{ackData.get(2), ackData.get(4, (byte) 0)});

                    close(socket);
                    close(source);
                    // The finally block still runs after this return, so the statistics are
                    // written and the client count drops.
                    return;
                }
            }
            // The buffer is reallocated with the negotiated length so that each read can fill a
            // full payload.
            data = new UdpData(tftpBlkSize);
            // The read limit is all remaining bytes, so reset stays valid however far the window
            // has read.
            this.source.mark(this.source.available());
            logger.log(Level.INFO, "Transfer started at  Block Size : {0}, Window Size : {1} ", new Object[]{tftpBlkSize - 4, windowSize});
            onelinelogger.log(Level.INFO, "Transfer started at  Block Size : {0}, Window Size : {1} ", new Object[]{tftpBlkSize - 4, windowSize});
            do {
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
                // The last packet is decided before reading: when fewer bytes remain than one
                // payload. When none remain (an empty file, or one of whole blocks), read returns -1
                // and a 4-byte DATA packet with no payload ends the transfer.
                isLastPacket = source.available() < tftpBlkSize - 4;
                data.put(0, DATA);
                data.put(2, currentBlock);
                // Reads at most one payload just after the 4-byte header.
                int bytesRead = this.source.read(data.bytes, 4, data.bytes.length - 4);
                if (bytesRead != -1) {
                    socket.send(new DatagramPacket(data.bytes, bytesRead + 4, client, port));
                } else {
                    socket.send(new DatagramPacket(data.bytes, 4, client, port));
                }

                // Waits for an ACK only at the window's end or after the final packet; in between,
                // packets go out back to back.
                if (currentBlock == ackBlock || isLastPacket) {
                    socket.receive(ack);
                    // A packet from another port or address ends the transfer through the catch
                    // block, which sends an ERROR packet.
                    if (ack.getPort() != port) {
                        logger.log(Level.INFO, "Port Mismatch => Actual Port : {0}, Received Port : {1} ", new Object[]{this.port, ack.getPort()});
                        throw new TftpException("Unexpected Port Number");
                    }
                    if (!ack.getAddress().equals(client)) {
                        logger.log(Level.INFO, "IP Mismatch => Actual IP : {0}, Received IP : {1} ", new Object[]{client, ack.getAddress()});
                        throw new TftpException("Unexpected Host IP");
                    }
                    UdpData clientData = new UdpData(ack.getData());
                    short ackCode = clientData.get(0);
                    if (ackCode == ACK) {
                        short receivedBlockNumber = clientData.get(2);
                        short tempCurrentBlockNumber, tempReceivedBlockNumber;
                        short lostPackets = 0, clientAckBlocks = 0;
                        short tempCurrBlock;
                        long skipBytes;
                        // The whole window was acknowledged. If the last packet came before the
                        // window's end, the unsent blocks are subtracted; for example, with window
                        // 4, ackBlock 8 and last block 6, succeedBlocks drops from 4 to 2.
                        if (currentBlock == receivedBlockNumber) {
                            int succeedBlocks = windowSize;
                            if (isLastPacket && currentBlock != ackBlock) {
                                tempCurrBlock = currentBlock;
                                while (tempCurrBlock != ackBlock && succeedBlocks > -1) {
                                    tempCurrBlock++;
                                    succeedBlocks--;
                                }
                            }
                            totalSuccessfulPackets += succeedBlocks;

                        } else {
                            onelinelogger.log(Level.INFO, "----------------------------------------------------------------------------------------------------");
                            // A partial ACK never ends the transfer, even after the last packet,
                            // because the missing blocks are resent first.
                            isLastPacket = false;
                            lostPackets = 0;
                            tempCurrentBlockNumber = currentBlock;
                            // Counts the blocks sent after the acknowledged one, capped at
                            // windowSize; this count is only logged.
                            while (tempCurrentBlockNumber != receivedBlockNumber && lostPackets < windowSize) {
                                tempCurrentBlockNumber--;
                                lostPackets++;
                            }
                            clientAckBlocks = 0;
                            tempReceivedBlockNumber = receivedBlockNumber;
                            // The difference is taken as a short, so an ack past the wrap from
                            // 32767 to -32768 still counts as after lastAckBlock.
                            while ((short) (tempReceivedBlockNumber - lastAckBlock) > 0 && clientAckBlocks < windowSize) {
                                tempReceivedBlockNumber--;
                                clientAckBlocks++;
                            }
                            onelinelogger.log(Level.INFO, "Current Block : {0} ,Received Block : {1}, Lost Packets : {2}, Client Ack Blocks : {3}, Last Ack Block : {4}",
                                    new Object[]{currentBlock, receivedBlockNumber, lostPackets, clientAckBlocks, lastAckBlock});
                            // The stream rewinds to the previous ACK point and skips the
                            // acknowledged payloads. For example, with window 4, blocks 5 to 8
                            // sent and an ACK of 6, reading resumes at block 7, and the increment
                            // at the loop's end makes currentBlock 7.
                            currentBlock = receivedBlockNumber;
                            this.source.reset();
                            if (clientAckBlocks > 0) {
                                totalSuccessfulPackets += clientAckBlocks;
                                skipBytes = clientAckBlocks * (tftpBlkSize - 4);
                                if (this.source.skip(skipBytes) != skipBytes) {
                                    onelinelogger.log(Level.INFO, "Unable to skip");
                                }
                            }
                            short tempBlock = (short) (currentBlock + 1);
                            onelinelogger.log(Level.INFO, "Block moved to : {0}", tempBlock);
                            // Each loss adds 1 ms to the delay between packets, up to 20 ms;
                            // nothing in the loop lowers it again.
                            if (sleepTime < 20) {
                                sleepTime++;
                                onelinelogger.log(Level.INFO, "Delay time increased to : {0} ", sleepTime);
                            } else {
                                onelinelogger.log(Level.INFO, "Repeated loss occurs");
                            }
                            onelinelogger.log(Level.INFO, "----------------------------------------------------------------------------------------------------");
                        }

                        // Both ACK paths set the next window end and the new rewind point at the
                        // current stream position.
                        ackBlock = (short) (currentBlock + windowSize);
                        this.source.mark(this.source.available());
                        lastAckBlock = currentBlock;
                    } else if (ackCode == ERROR) {
                        // The client aborted; the return still goes through the finally block.
                        errorPacket = true;
                        logger.log(Level.WARNING, "An error packer was found during file transfer. Error Code : {0} Error Message : {1}",
                                new Object[]{clientData.get(2), clientData.get(4, (byte) 0)});
                        close(socket);
                        close(this.source);
                        return;
                    }
                }
                // Every DATA packet sent is counted here, resends included; the final log compares
                // this count with the acknowledged count.
                currentBlock++;
                totalPacketsTransferred++;

            } while (!isLastPacket);

            onelinelogger.log(Level.INFO, "=========================================================================================");

            meData.increaseFileSuccess();
            if (prop != null) {
                prop.remove("errorCode");
                prop.put("message", "File Transfer Finished.");
                prop.put("time", new Long(System.currentTimeMillis()));
                prop.put("type", new Short(TftpLogger.FINISH));
                prop.put("currentClients", new Integer(TftpServer.clients-1));
                TftpServer.log(prop);
            }
        }  catch (Exception ex) {
            short errorCode = 0;
            String errorMessage = ex.getMessage();

            if (errorMessage == null) {
                errorMessage = ex.toString();
            }
            // A timeout is recognised by its message text. A timeout while waiting on the final
            // ACK still counts the file as sent, because every packet went out.
            if (errorMessage.equals("Receive timed out")) {
                logger.log(Level.INFO, "The client machine : {0} is not responding, leading to a timeout", client);
                if (isLastPacket) {
                    meData.increaseFileSuccess();
                }
            } else {
                // Any other failure is recorded as both a file failure and a boot failure.
                isError = true;
                meData.increaseFileFailure();
                meData.increaseBootFailure();
            }

            // A TftpException supplies the protocol error code and its own message, where one is
            // set.
            if (ex instanceof TftpException) {
                TftpException te = (TftpException) ex;
                errorCode = te.getErrorCode();
                if (te.getErrorMessage() != null) {
                    errorMessage = te.getErrorMessage();
                }
            }

            if (prop != null) {
                prop.put("message", errorMessage);
                prop.put("errorCode", new Short(errorCode));
                prop.put("time", new Long(System.currentTimeMillis()));
                prop.put("type", new Short(ERROR));
                prop.put("currentClients", new Integer(TftpServer.clients-1));
                TftpServer.log(prop);
            }

            // An ERROR packet is sent to the client unless the client itself had sent one.
            if (!errorPacket) {
                try {
                    UdpData data = new UdpData(tftpBlkSize);
                    // This blank packet only carries the client's address and port to sendErr.
                    DatagramPacket request = new DatagramPacket(data.bytes, data.bytes.length, client, port);

                    errObj.sendErr(errorCode, errorMessage, request, socket);
                } catch (Exception e) {
                    TftpServer.logException(e);
                }
            }
            // The caller always receives a TftpException; any other exception is logged and then
            // wrapped.
            if (ex instanceof TftpException) {
                throw (TftpException) ex;
            }
            TftpServer.logException(ex);
            throw new TftpException(ex.toString());
        } finally {
            // A boot success is counted only for boot.wim, only when the final packet was reached,
            // and only without a non-timeout error.
            if (this.fileID == 1 && isLastPacket && !isError) {
                meData.increaseBootSuccess();
            }
            // Runs exactly once per doTransfer on every exit path. The "currentClients" values
            // logged above subtract 1 because this decrement has not happened yet. The statistics
            // are written under the same lock, so concurrent transfers do not overwrite each other.
            synchronized (TftpServer.AVOID_DEAD_LOCK) {
                meData.writeData();
                TftpServer.clients--;
            }
            logger.log(Level.INFO, "Total transfer time for the file : {0} ms", (System.currentTimeMillis() - startedTime));
            logger.log(Level.INFO, "Total Packets Transferred        : {0}", totalPacketsTransferred);
            logger.log(Level.INFO, "Total Packets Sent SuccessFully  : {0}", totalSuccessfulPackets);
            logger.log(Level.INFO, "Total Packets Loss               : {0}", Math.abs(totalPacketsTransferred - totalSuccessfulPackets));

            // Closing again after the early-return paths does no harm, because a closed
            // DatagramSocket ignores close and close swallows any exception.
            close(socket);
            close(source);
        }
    }

    /**
     * Close method to release the resource that were held
     * by the Transfer thread.
     *
     * @param obj
     *            the obj, either a socket or a file
     */
    private void close(Object obj) {
        // Accepts a socket, a datagram socket, a stream or null. Exceptions are swallowed so that
        // cleanup in a finally block cannot replace an exception already in flight.
        try {
            if (obj == null) {
                return;
            }
            if (obj instanceof Socket) {
                ((Socket) obj).close();
            }
            if (obj instanceof DatagramSocket) {
                ((DatagramSocket) obj).close();
            }
            if (obj instanceof InputStream) {
                ((InputStream) obj).close();
            }
        } catch (Exception e) {
        }
    }
}
