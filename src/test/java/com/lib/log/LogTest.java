/*
 * Exercises the file logger: LogPath.createFile makes the log and error directories, printLog and
 * printLogHex append time-stamped lines to a file named by the date plus log1.txt, and
 * setLogDebug(false) silences output. deleteExpiredLog removes dated files by age. The debug flag
 * is static, so tearDown turns it back on for later tests.
 */
package com.lib.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        Log.setLogDebug(true);
    }

    @Test
    public void linesGoToTheDaysFileUntilSilenced() throws Exception {
        File dir = new File(tmp.getRoot(), "log");
        LogPath.createFile(RuntimeEnvironment.getApplication(), dir.getPath(), new File(tmp.getRoot(), "err").getPath());
        assertTrue(dir.isDirectory() && new File(tmp.getRoot(), "err").isDirectory());

        Log.printLog("card read");
        // printLogHex writes the prefix followed by the bytes as upper-case hex, so {0x0A, 0xFF}
        // appears as mac:0AFF.
        Log.printLogHex("mac:", new byte[] {0x0A, (byte) 0xFF}, 2);
        Log.setLogDebug(false);
        Log.printLog("silenced");

        File day = new File(dir, Log.dataFormat("yyyy-MM-dd") + "log1.txt");
        String text = new String(Files.readAllBytes(day.toPath()));
        assertTrue(text.contains("card read") && text.contains("mac:0AFF"));
        // Each line opens with the time in brackets, as [ yyyy-MM-dd HH:mm:ss ], then a space.
        assertTrue(text.matches("(?s)\\[ \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d \\] .*"));
        assertFalse(text.contains("silenced"));
    }

    @Test
    public void deleteExpiredLogRemovesFilesDatedOnOrBeforeTheExpiry() throws Exception {
        LogPath.logfile = tmp.getRoot().getPath();
        // 86400000 ms is one day; with an expiry of 2, the files dated three and two days back go
        // and today's stays.
        File old = tmp.newFile(Log.dataFormat("yyyy-MM-dd", System.currentTimeMillis() - 3 * 86400000L) + "log1.txt");
        File expiryDay = tmp.newFile(Log.dataFormat("yyyy-MM-dd", System.currentTimeMillis() - 2 * 86400000L) + "log1.txt");
        File today = tmp.newFile(Log.dataFormat("yyyy-MM-dd") + "log1.txt");

        Log.deleteExpiredLog(2);

        assertFalse(old.exists());
        assertFalse(expiryDay.exists());
        assertTrue(today.exists());
    }
}
