/*
 * Tests TFTPUtil against a real settings file. Each test first writes tftpSettings.conf under
 * util-home/conf/OSDeployer and points the server.home system property at util-home. Then one test
 * checks that an empty value is refused with its key named, and the other that rewriting one key
 * leaves the rest intact.
 */
package com.me.osd.server.tftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Reads and changes tftpSettings.conf in a server home of its own under the working directory.
 */
class TFTPUtilTest {

    /**
     * Made absolute from the working directory, the same base writeConf uses for server.home, so
     * the test writes and reads the file TFTPUtil finds under that home.
     */
    private static final File CONF = new File("util-home/conf/OSDeployer/tftpSettings.conf").getAbsoluteFile();

    @Test
    void getTFTPParametersRefusesAnEmptyValue() throws Exception {
        writeConf("TFTP_ROOT_DIRECTORY=../tftproot/\nTFTP_BLOCK_SIZE=\n");

        Exception refused = assertThrows(Exception.class, () -> TFTPUtil.getInstance().getTFTPParameters());
        // The message is also passed as the failure text, so a failed run shows what was refused.
        assertTrue(refused.getMessage().contains("TFTP_BLOCK_SIZE"), refused.getMessage());
    }

    @Test
    void modifyTFTPSettingsRewritesTheKeyAndKeepsTheOthers() throws Exception {
        writeConf("TFTP_ROOT_DIRECTORY=../tftproot/\nTFTP_BLOCK_SIZE=1456\nTFTP_WINDOW_SIZE=4\n");

        assertTrue(TFTPUtil.getInstance().modifyTFTPSettings("TFTP_BLOCK_SIZE", "1024"));

        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(CONF)) {
            settings.load(in);
        }
        assertEquals("1024", settings.getProperty("TFTP_BLOCK_SIZE"));
        assertEquals("../tftproot/", settings.getProperty("TFTP_ROOT_DIRECTORY"));
        assertEquals("4", settings.getProperty("TFTP_WINDOW_SIZE"));
        // A size of 3 shows the rewrite neither added a key nor dropped one.
        assertEquals(3, settings.size());
    }

    /**
     * mkdirs comes first because the directory tree is absent on a first run; server.home is set
     * on every call, since other tests in the same JVM may point it elsewhere.
     */
    private static void writeConf(String content) throws Exception {
        CONF.getParentFile().mkdirs();
        Files.writeString(CONF.toPath(), content);
        System.setProperty("server.home", new File("util-home").getAbsolutePath());
    }
}
