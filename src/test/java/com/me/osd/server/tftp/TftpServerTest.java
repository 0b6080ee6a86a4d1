/*
 * Starts the TFTP service as its host would and acts as a raw UDP client over loopback. The tests
 * cover option negotiation within the caps the settings file sets, concurrent clients, error
 * replies, resends after an early ack, block numbers past 32767, the boot.wim lookup, and stop and
 * restart. Requests go out through request, and send and receive handle single packets.
 * receiveFile acts as a windowed receiver. awaitIdle polls TftpServer.clients so that counts read
 * back from the statistics file are final before they are compared.
 */
package com.me.osd.server.tftp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the server as its host does, through TFTPService, with the server home target/tftp (the
 * tests' working directory is target/tftp/bin), and talks to it as a TFTP client on 127.0.0.1.
 */
class TftpServerTest {

    private static final InetAddress LOCALHOST = InetAddress.getLoopbackAddress();
    /**
     * startService sets server.home to this directory; the settings, tftproot files and media
     * files are all written beneath it.
     */
    private static final File HOME = new File("..").getAbsoluteFile();
    private static final Logger OSD_LOGGER = Logger.getLogger("OSDTFTPLogger");
    /**
     * Holds the formatted text of every record the OSDTFTPLogger logger publishes. Server threads
     * add to it, so every access locks the list itself.
     */
    private static final List<String> LOGGED = new ArrayList<>();
    private static TFTPService service;
    private static Thread serviceThread;

    /**
     * options holds the OACK name/value pairs, data the payload bytes in order, and lastLength the
     * size of the final DATA packet including its 4-byte header.
     */
    record Fetch(Map<String, String> options, byte[] data, int lastLength) {}

    @BeforeAll
    static void startServer() throws Exception {
        // The tests rely on these values: requests for larger blksize or windowsize values come
        // back as 1024 and 4. The root is relative to the working directory, which puts it at
        // HOME/tftproot.
        write("conf/OSDeployer/tftpSettings.conf", ("TFTP_ROOT_DIRECTORY=../tftproot/\nTFTP_BLOCK_SIZE=1024\n"
                + "TFTP_WINDOW_SIZE=4\nTFTP_DELAY_TIME=0\nTFTP_WINDOW_SIZE_ENABLED=1\n").getBytes(UTF_8));
        // 3000 bytes is not a multiple of 512 or 1024, so this file ends with a short block (440
        // bytes at 512, 952 at 1024).
        write("tftproot/three", randomBytes(3000));
        // 2048 bytes is exactly two 1024-byte blocks, which forces an empty final block.
        write("tftproot/two", randomBytes(2048));
        // At 1024 bytes per block this is nine full blocks plus 784 bytes in block 10.
        write("tftproot/big", randomBytes(10000));
        // At blksize 1 this is 32800 one-byte blocks plus an empty block 32801, so block numbers
        // pass 32767.
        write("tftproot/wrap", randomBytes(32800));
        // boot.wim lies outside tftproot; a request for \boot.wim must still return these bytes.
        write("media/sources/boot.wim", randomBytes(5000));
        // A directory under the root, which a read request must answer with error code 1.
        new File(HOME, "tftproot/dir").mkdirs();
        OSD_LOGGER.addHandler(new Handler() {
            public void publish(LogRecord record) {
                synchronized (LOGGED) {
                    // formatMessage fills {0}..{7} from the record's parameters, so the tests can
                    // search the final text.
                    LOGGED.add(new SimpleFormatter().formatMessage(record));
                }
            }
            public void flush() {}
            public void close() {}
        });
        startService();
    }

    @AfterAll
    static void stopServer() throws Exception {
        // service is whichever instance startService created last, so this also stops the one
        // restarted by the stop test. The join is bounded at 5 s so that a server that fails to
        // stop cannot hang the run.
        service.stop();
        serviceThread.join(5000);
    }

    @Test
    void servesAFileWithNegotiatedOptionsAndCountsAndLogsIt() throws Exception {
        // The counts are read before the fetch and compared after it, because these tests never
        // reset the statistics file.
        int succeeded = fileCount(2, "TOTAL_FILE_TRANSFER_SUCCEED");
        int blocks = jsonCount("FILE_BLOCK_SIZE_SUCCEED", "1024");
        int windows = jsonCount("FILE_WINDOW_SIZE_SUCCEED", "4");

        // Asks for blksize 2000 and windowsize 8; the answer carries the caps 1024 and 4, plus the
        // real size 3000 for tsize.
        Fetch fetch = fetch("three", "tsize", "0", "blksize", "2000", "windowsize", "8");

        assertEquals(Map.of("tsize", "3000", "blksize", "1024", "windowsize", "4"), fetch.options());
        assertArrayEquals(read("tftproot/three"), fetch.data());
        assertEquals(succeeded + 1, fileCount(2, "TOTAL_FILE_TRANSFER_SUCCEED"));
        assertEquals(blocks + 1, jsonCount("FILE_BLOCK_SIZE_SUCCEED", "1024"));
        assertEquals(windows + 1, jsonCount("FILE_WINDOW_SIZE_SUCCEED", "4"));
        synchronized (LOGGED) {
            assertTrue(LOGGED.stream().anyMatch(line -> line.contains("type : 101")
                    && line.contains("File : ../tftproot/three") && line.contains("File Transfer Finished.")), LOGGED::toString);
        }
        // A request without options gets DATA blocks of 512 bytes at once, with no OACK.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DatagramSocket client = request(TFTPDefaultConstants.READ, "three")) {
            // The client starts at block 1 with lastAck 0 and acks every block (window 1). The
            // 3000 bytes arrive as five full blocks and one 440-byte block.
            receiveFile(client, 512, 1, 0, out);
        }
        awaitIdle();
        assertArrayEquals(read("tftproot/three"), out.toByteArray());
    }

    @Test
    void servesSeveralClientsAtOnceAndEndsAFileOfWholeBlocksWithAnEmptyBlock() throws Exception {
        // Both fetches run on the common pool at the same time, so the server holds two transfers
        // with different block and window sizes at once.
        CompletableFuture<Fetch> whole = CompletableFuture.supplyAsync(() -> fetchUnchecked("two", "blksize", "1024"));
        CompletableFuture<Fetch> other = CompletableFuture.supplyAsync(() -> fetchUnchecked("three", "blksize", "512", "windowsize", "2"));

        assertArrayEquals(read("tftproot/two"), whole.get().data());
        assertEquals(Map.of("blksize", "1024"), whole.get().options());
        // The final packet has only its 4 header bytes, because 2048 bytes divide evenly into two
        // 1024-byte blocks.
        assertEquals(4, whole.get().lastLength());
        assertArrayEquals(read("tftproot/three"), other.get().data());
        // windowsize appears in the OACK only when requested; 2 is below the cap and is kept.
        assertEquals(Map.of("blksize", "512", "windowsize", "2"), other.get().options());
    }

    @Test
    void refusesBadRequestsWithTheirErrorCodes() throws Exception {
        // A non-ASCII name checks that the name comes back intact, in UTF-8, inside the error
        // message.
        byte[] missing = error(TFTPDefaultConstants.READ, "üü.txt", 1);
        // The message begins after the opcode and code (4 bytes) and stops before its terminating
        // zero byte, hence length - 5.
        assertEquals("File Not Found ../tftproot/üü.txt", new String(missing, 4, missing.length - 5, UTF_8));
        assertEquals(0, missing[missing.length - 1]);
        error(TFTPDefaultConstants.READ, "dir", 1);
        // A name that climbs out of the root to the settings file gets code 2 (access violation),
        // not the file's contents.
        error(TFTPDefaultConstants.READ, "../conf/OSDeployer/tftpSettings.conf", 2);
        // A write request gets code 4 (illegal operation), because only reads are served.
        error(TFTPDefaultConstants.WRITE, "three", 4);
    }

    @Test
    void endsTheTransferWhenTheClientAnswersWithAnError() throws Exception {
        int succeeded = fileCount(2, "TOTAL_FILE_TRANSFER_SUCCEED");
        try (DatagramSocket client = request(TFTPDefaultConstants.READ, "three", "blksize", "512")) {
            DatagramPacket oack = receive(client);
            // An ERROR with code 0 takes the place of the ack of the OACK. The server must send
            // nothing more, so the 1-second receive below has to time out.
            send(client, oack, TFTPDefaultConstants.ERROR, 0);
            client.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, () -> receive(client));
        }
        awaitIdle();
        // The success counter is unchanged, so an aborted transfer is not counted as finished.
        assertEquals(succeeded, fileCount(2, "TOTAL_FILE_TRANSFER_SUCCEED"));
    }

    @Test
    void resendsFromTheBlockAfterAnEarlierAckInTheWindow() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DatagramSocket client = request(TFTPDefaultConstants.READ, "big", "blksize", "1024", "windowsize", "4")) {
            DatagramPacket oack = receive(client);
            send(client, oack, TFTPDefaultConstants.ACK, 0);
            // After ack 0 the server sends a full window, blocks 1 to 4, without waiting; only the
            // first two are kept.
            for (int block = 1; block <= 4; block++) {
                DatagramPacket data = receive(client);
                assertEquals(block, new UdpData(data.getData()).getBlockNo(2));
                if (block <= 2) {
                    out.write(data.getData(), 4, data.getLength() - 4);
                }
            }
            // Blocks 3 and 4 count as lost: the client acks block 2, so the server sends block 3 next.
            send(client, oack, TFTPDefaultConstants.ACK, 2);
            // Resuming from lastAck 2, receiveFile expects block 3 first and acks block 6. Block
            // 10 is both short and the end of the next window (10 - 6 = 4).
            receiveFile(client, 1024, 4, 2, out);
        }
        awaitIdle();
        assertArrayEquals(read("tftproot/big"), out.toByteArray());
        // Across the block number wrap: windows of 3 end at 32766, and of 32767..32769 the client
        // acks 32768 only.
        out.reset();
        // With one-byte blocks, the 32800-byte file needs block numbers well past 32767.
        try (DatagramSocket client = request(TFTPDefaultConstants.READ, "wrap", "blksize", "1", "windowsize", "3")) {
            DatagramPacket oack = receive(client);
            send(client, oack, TFTPDefaultConstants.ACK, 0);
            for (int block = 1; block <= 32769; block++) {
                DatagramPacket data = receive(client);
                assertEquals(block, new UdpData(data.getData()).getBlockNo(2));
                // Block 32769 is received but not kept, since the ack for 32768 below makes the
                // server send it again.
                if (block <= 32768) {
                    out.write(data.getData(), 4, 1);
                }
                // Acks every third block up to 32766 (10922 windows of 3), which keeps the
                // server's window moving.
                if (block % 3 == 0 && block <= 32766) {
                    send(client, data, TFTPDefaultConstants.ACK, block);
                }
            }
            // Acking 32768, the middle of window 32767..32769, makes the server resend from 32769.
            // receiveFile then acks 32771, 32774 and so on, up to the empty block 32801 (32801 -
            // 32768 = 33, a whole number of windows).
            send(client, oack, TFTPDefaultConstants.ACK, 32768);
            receiveFile(client, 1, 3, 32768, out);
        }
        awaitIdle();
        assertArrayEquals(read("tftproot/wrap"), out.toByteArray());
    }

    @Test
    void servesBootWimFromMediaSourcesAndCountsTheBoot() throws Exception {
        // The boot count is a plain property, read as 0 while it or the file is absent.
        int boots = Integer.parseInt(statistics().getProperty("PXE_BOOT_SUCCEED", "0"));

        // The backslash-prefixed name is served from media/sources, not from tftproot.
        Fetch fetch = fetch("\\boot.wim", "blksize", "1024", "windowsize", "4");

        assertArrayEquals(read("media/sources/boot.wim"), fetch.data());
        assertEquals(String.valueOf(boots + 1), statistics().getProperty("PXE_BOOT_SUCCEED"));
        String statisticsFile = new File(TFTPMETrackConstants.TFTP_METRACK_FILE_PATH).getCanonicalPath();
        // Scans this process's open file descriptors under /proc and fails if any resolves to the
        // statistics file, that is, if it was left open after the boot count was written.
        for (File handle : new File("/proc/self/fd").listFiles()) {
            assertNotEquals(statisticsFile, handle.getCanonicalPath(), "the statistics file is still open");
        }
    }

    @Test
    void stopEndsTheServerAndALaterStartServesAgain() throws Exception {
        service.stop();
        serviceThread.join(5000);
        // The thread can end only once service.start has returned, which shows the stop ended the
        // server loop.
        assertFalse(serviceThread.isAlive());

        // The new server has to bind the same port again, and the fetch below shows it answering.
        startService();

        assertArrayEquals(read("tftproot/three"), fetch("three", "blksize", "1024").data());
    }

    private static void startService() throws Exception {
        // Set before start so the service uses the settings startServer wrote under HOME.
        System.setProperty("server.home", HOME.getPath());
        service = new TFTPService();
        // service.start blocks while the server runs, so it gets its own thread; its checked
        // exceptions are wrapped because Runnable cannot throw them.
        serviceThread = new Thread(() -> {
            try {
                service.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        serviceThread.start();
        // Polls for up to 100 × 50 ms = 5 s until the server's static socket exists and is open. A
        // socket a previous stop has closed counts as not ready yet.
        for (int i = 0; i < 100 && (TftpServer.socket == null || TftpServer.socket.isClosed()); i++) {
            Thread.sleep(50);
        }
    }

    /**
     * Adapts fetch for supplyAsync, whose Supplier cannot throw checked exceptions.
     */
    private static Fetch fetchUnchecked(String name, String... options) {
        try {
            return fetch(name, options);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a file as a windowed client and waits until the server has finished the transfer.
     */
    private static Fetch fetch(String name, String... options) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Map<String, String> negotiated = new HashMap<>();
        int lastLength;
        try (DatagramSocket client = request(TFTPDefaultConstants.READ, name, options)) {
            DatagramPacket oack = receive(client);
            // A request that carries options must be answered first with an OACK, not with DATA.
            assertEquals(TFTPDefaultConstants.OPTION_ACK, new UdpData(oack.getData()).get(0));
            // The OACK payload runs from byte 2 to just before the final zero; splitting on zero
            // yields name, value, name, value and so on.
            String[] fields = new String(oack.getData(), 2, oack.getLength() - 3, UTF_8).split("\0");
            for (int i = 0; i + 1 < fields.length; i += 2) {
                negotiated.put(fields[i], fields[i + 1]);
            }
            // Ack 0 confirms the OACK, and DATA then starts at block 1.
            send(client, oack, TFTPDefaultConstants.ACK, 0);
            // When windowsize was not requested it is missing from the OACK, so a window of 1 is
            // used.
            lastLength = receiveFile(client, Integer.parseInt(negotiated.get("blksize")),
                    Integer.parseInt(negotiated.getOrDefault("windowsize", "1")), 0, out);
        }
        // Runs after the client socket is closed, so the server has finished counting this
        // transfer before callers read the statistics.
        awaitIdle();
        return new Fetch(negotiated, out.toByteArray(), lastLength);
    }

    /**
     * Receives the DATA blocks after lastAck in order, acks the last block of each window and the
     * final short block, and returns the length of that final packet.
     */
    private static int receiveFile(DatagramSocket client, int blockSize, int window, int lastAck,
                                   ByteArrayOutputStream out) throws IOException {
        // expected keeps counting as an int past 32767, and getBlockNo must return the same value
        // for the assertion to pass.
        for (int expected = lastAck + 1; ; expected++) {
            DatagramPacket data = receive(client);
            UdpData udpData = new UdpData(data.getData());
            assertEquals(TFTPDefaultConstants.DATA, udpData.get(0));
            assertEquals(expected, udpData.getBlockNo(2));
            out.write(data.getData(), 4, data.getLength() - 4);
            // A packet shorter than blockSize + 4 ends the file. At blksize 1024 a 1028-byte
            // packet continues, while a 4-byte one (an empty block) ends it.
            boolean last = data.getLength() < blockSize + 4;
            // expected - lastAck counts the blocks since the last ack, so each window's last block
            // gets the ack; with window 4 from lastAck 0 that is blocks 4, 8, 12 and so on.
            if (last || expected - lastAck == window) {
                send(client, data, TFTPDefaultConstants.ACK, expected);
                lastAck = expected;
            }
            if (last) {
                return data.getLength();
            }
        }
    }

    /**
     * Sends a request and returns the ERROR packet that answers it, having checked its code.
     */
    private static byte[] error(short opcode, String name, int code) throws IOException {
        try (DatagramSocket client = request(opcode, name)) {
            DatagramPacket answer = receive(client);
            UdpData data = new UdpData(answer.getData());
            assertEquals(TFTPDefaultConstants.ERROR, data.get(0));
            // The error code sits at offset 2, where an ACK would hold its block number; name
            // serves as the failure text.
            assertEquals(code, data.get(2), name);
            // Trims the 65536-byte receive buffer to the packet actually received.
            return Arrays.copyOf(answer.getData(), answer.getLength());
        }
    }

    private static DatagramSocket request(short opcode, String name, String... options) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0);
        // write(int) keeps only the low byte, so with the zero before it the opcode takes two
        // bytes, high byte zero.
        out.write(opcode);
        // The mode is always octet; option names and values follow as further zero-terminated
        // strings.
        List<String> fields = new ArrayList<>(List.of(name, "octet"));
        fields.addAll(List.of(options));
        for (String field : fields) {
            out.write(field.getBytes(UTF_8));
            out.write(0);
        }
        // Port 0 lets the system choose a free port, so concurrent fetches get separate client
        // sockets.
        DatagramSocket client = new DatagramSocket(0, LOCALHOST);
        // With a 5 s timeout, a missing reply fails the test rather than hanging it.
        client.setSoTimeout(5000);
        client.send(new DatagramPacket(out.toByteArray(), out.size(), LOCALHOST, TFTPDefaultConstants.PORT));
        return client;
    }

    /**
     * Sends an ACK or ERROR packet with the given block number or error code to the sender of from.
     */
    private static void send(DatagramSocket client, DatagramPacket from, short opcode, int number) throws IOException {
        // Five bytes fit the longest packet sent here, an ERROR with an empty message: opcode,
        // code and a terminating zero. An ACK uses only the first four.
        UdpData packet = new UdpData(5);
        packet.put(0, opcode);
        packet.put(2, (short) number);
        // Replies go to the address and port of from, the socket that sent the OACK or DATA,
        // rather than to the listening PORT.
        client.send(new DatagramPacket(packet.bytes, opcode == TFTPDefaultConstants.ACK ? 4 : 5, from.getSocketAddress()));
    }

    private static DatagramPacket receive(DatagramSocket client) throws IOException {
        // A 65536-byte buffer holds any UDP datagram, whatever block size was negotiated.
        DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
        client.receive(packet);
        return packet;
    }

    /**
     * Waits until no transfer is running, so its statistics have been written.
     */
    private static void awaitIdle() throws InterruptedException {
        // Polls for up to 5 s. TftpServer.clients is raised in main for each accepted read
        // request.
        for (int i = 0; i < 100 && TftpServer.clients > 0; i++) {
            Thread.sleep(50);
        }
        assertEquals(0, TftpServer.clients);
    }

    private static Properties statistics() throws IOException {
        Properties statistics = new Properties();
        File file = new File(TFTPMETrackConstants.TFTP_METRACK_FILE_PATH);
        // The file is missing until something has been recorded, and then every count reads as
        // absent.
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                statistics.load(reader);
            }
        }
        return statistics;
    }

    private static int fileCount(int fileID, String key) throws IOException {
        // Each file's counts are a JSON object stored under FILE plus the file id; optInt gives 0
        // for a missing key.
        return new JSONObject(statistics().getProperty(TFTPMETrackConstants.FILE + fileID, "{}")).optInt(key);
    }

    private static int jsonCount(String key, String size) throws IOException {
        // The object under key holds one count per size string, so "1024" under
        // FILE_BLOCK_SIZE_SUCCEED counts transfers made at that block size.
        return new JSONObject(statistics().getProperty(key, "{}")).optInt(size);
    }

    private static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length makes the content the same on every run, while files of
        // different sizes get different bytes.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    private static void write(String path, byte[] content) throws IOException {
        File file = new File(HOME, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    private static byte[] read(String path) throws IOException {
        return Files.readAllBytes(new File(HOME, path).toPath());
    }
}
