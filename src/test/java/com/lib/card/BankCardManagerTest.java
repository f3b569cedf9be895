/*
 * Drives the BankCardManager singleton through swipe, insert and tap flows under Robolectric. Each
 * outcome is steered by setting static fields on UROPElibJni, then read from what the manager
 * posts to a main-looper Handler or returns directly. Posted messages collect in the shared got
 * list, and await idles the looper and scans that list for a code, so tests clear it between steps
 * to avoid matching an earlier message. setUp refills chipTags with three tags before every test,
 * and tearDown calls fini so no reader or thread carries into the next case.
 */
package com.lib.card;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jniexport.UROPElibJni;
import com.lib.card.constant.CardTypeConstant;
import com.lib.log.LogPath;
import com.lib.utils.ByteUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BankCardManagerTest {

    /**
     * CARD, TRACK2 and F55 are what the manager is expected to derive from the setUp tags; TRACK2
     * splits as card number, '=', expiry 2512, service code 101 and the rest.
     */
    static final String CARD = "6222021234567890123";
    static final String TRACK2 = CARD + "=25121011234";
    /**
     * F55 is the three setUp tags in tag, length, value order: 57 with length 0x10, 5F34 with 01
     * and 9F79 with 06, each followed by the value tag() stores.
     */
    static final String F55 = "5710" + "6222021234567890123D25121011234F" + "5F340101" + "9F7906000000010000";

    /**
     * Each test gets its own log directory, which is deleted after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    final List<Message> got = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The copy is needed because the looper recycles a Message once handleMessage returns,
            // which would wipe what and obj in a stored reference.
            got.add(Message.obtain(msg));
        }
    };
    /**
     * The manager is one shared instance, so state from one test survives into the next unless
     * setUp and tearDown reset it.
     */
    final BankCardManager manager = BankCardManager.getInstance();

    @Before
    public void setUp() {
        // UROPElibJni's fields are static and outlive each test, so every field the tests change
        // is reset here; pinCVR starts at -1 so later assertions of 0 or 1 show that the manager
        // wrote it.
        LogPath.logfile = tmp.getRoot().getPath();
        UROPElibJni.swipedTracks = null;
        UROPElibJni.iccInserted = false;
        UROPElibJni.piccInField = false;
        UROPElibJni.chipTags.clear();
        UROPElibJni.cvmResult = 0;
        UROPElibJni.riskResult = 0;
        UROPElibJni.qpbocResult = 0;
        UROPElibJni.scriptResult = 0;
        UROPElibJni.pinCVR = -1;
        UROPElibJni.offlinePin = null;
        // Tag 0x57 holds track 2 with D as separator and an F pad, 0x5F34 gives cardSeqNo and
        // 0x9F79 the balance; tests remove or override these to steer results.
        tag(0x57, "6222021234567890123D25121011234F");
        tag(0x5F34, "01");
        tag(0x9F79, "000000010000");
    }

    @After
    public void tearDown() {
        // Stops the readers and worker threads started by init so they cannot post into the next
        // test's handler.
        manager.fini();
    }

    /**
     * asc2Bcd packs two hex characters per byte, so "01" becomes {0x01} and the D and F in the
     * track value pack as nibbles 0xD and 0xF; a later put for the same tag replaces the earlier
     * value.
     */
    static void tag(int tag, String hex) {
        byte[] value = new byte[hex.length() / 2];
        ByteUtils.asc2Bcd(value, hex.getBytes(), hex.length());
        UROPElibJni.chipTags.put(tag, value);
    }

    /**
     * Every request carries amount 000000000100, which continueKernelTrade echoes back as
     * "amount".
     */
    static TransInfo trans(int cardType, int transType, long timeOut) {
        TransInfo info = new TransInfo();
        info.setCardType(cardType);
        info.setTransType(transType);
        info.setTimeOut(timeOut);
        info.setAmount("000000000100");
        return info;
    }

    /**
     * Polls up to 500 times, idling the main looper so posted messages reach the handler and then
     * sleeping 10 ms, which gives worker threads about five seconds. It returns the first stored
     * message with the code, even one left from an earlier step, and fails with the count
     * received.
     */
    Message await(int what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got) {
                if (m.what == what) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        fail("no message " + what + ", got " + got.size());
        return null;
    }

    JSONObject awaitJson(int what) throws InterruptedException {
        return (JSONObject) await(what).obj;
    }

    /**
     * Waits for the presence message (512 for IC, 1024 for any other type), clears got so the next
     * await cannot match it, then calls startKernelTrade with a fresh TransInfo of the same types
     * and returns its result.
     */
    boolean presentAndStart(int cardType, int transType) throws InterruptedException {
        manager.init(handler, null, trans(cardType, transType, 0));
        await(cardType == CardTypeConstant.IC ? 512 : 1024);
        got.clear();
        return manager.startKernelTrade(trans(cardType, transType, 0));
    }

    /**
     * Reads an inserted card with the given cvmResult up to message 514 and returns a fresh SALE
     * request, which callers fill with a PIN or flag for the continue step.
     */
    TransInfo icCardReadWithCvm(int cvmResult) throws InterruptedException {
        UROPElibJni.iccInserted = true;
        UROPElibJni.cvmResult = cvmResult;
        presentAndStart(CardTypeConstant.IC, TransTypeConstant.SALE);
        await(514);
        return trans(CardTypeConstant.IC, TransTypeConstant.SALE, 0);
    }

    /**
     * Counts live threads named CARD or of a class ending in MSRCardThread; the fini test waits
     * for this to reach zero.
     */
    static long workerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("CARD") || t.getClass().getName().endsWith("MSRCardThread")).count();
    }

    /**
     * Advances the looper clock by the given seconds and runs whatever comes due, which is how
     * timeouts fire without real waiting.
     */
    void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void swipeGivesTheTracksAndRemovesTheTimeout() throws Exception {
        // The swipe buffer is a run of tag, length, text entries, so three tracks need six header
        // bytes; field55 must stay empty for a magnetic card.
        String track1 = "B6222021234567890123^CARD/HOLDER^2512101";
        String track3 = "996222021234567890123=156156";
        byte[] buffer = new byte[6 + track1.length() + TRACK2.length() + track3.length()];
        int i = 0;
        for (String[] t : new String[][] {{"D1", track1}, {"D2", TRACK2}, {"D3", track3}}) {
            buffer[i++] = (byte) Integer.parseInt(t[0], 16);
            buffer[i++] = (byte) t[1].length();
            System.arraycopy(t[1].getBytes(), 0, buffer, i, t[1].length());
            i += t[1].length();
        }
        UROPElibJni.swipedTracks = buffer;

        manager.init(handler, null, trans(CardTypeConstant.MSR, TransTypeConstant.SALE, 1));
        JSONObject card = awaitJson(256);
        assertEquals(track1, card.getString("track1"));
        assertEquals(TRACK2, card.getString("track2"));
        assertEquals(track3, card.getString("track3"));
        assertEquals(CARD, card.getString("cardNo"));
        assertEquals("2512", card.getString("validTime"));
        assertEquals("101", card.getString("seviceCode"));
        assertEquals("", card.getString("field55"));

        // The timeout was one second, so idling two seconds with no message 65518 shows the swipe
        // cancelled the pending timeout.
        idleFor(2);
        for (Message m : got) {
            assertTrue(m.what != 65518);
        }
    }

    @Test
    public void insertedAndTappedCardsAreReported() throws Exception {
        UROPElibJni.iccInserted = true;
        manager.init(handler, null, trans(CardTypeConstant.IC, TransTypeConstant.SALE, 0));
        await(512);
        // fini between the two reads lets the second init start with no reader or thread left from
        // the first.
        manager.fini();
        UROPElibJni.piccInField = true;
        manager.init(handler, null, trans(CardTypeConstant.RFID, TransTypeConstant.SALE, 0));
        await(1024);
    }

    @Test
    public void nothingPresentedTimesOutUnlessFiniCameFirst() throws Exception {
        // With a one-second timeout and no card, advancing the clock one second must bring message
        // 65518.
        manager.init(handler, null, trans(CardTypeConstant.IC, TransTypeConstant.SALE, 1));
        idleFor(1);
        await(65518);

        got.clear();
        manager.init(handler, null, trans(CardTypeConstant.IC, TransTypeConstant.SALE, 1));
        // fini before the clock reaches the timeout must cancel it, so nothing arrives even after
        // two more seconds.
        manager.fini();
        idleFor(2);
        assertTrue(got.isEmpty());
    }

    @Test
    public void icTransactionGivesTheCardDataByCvmResult() throws Exception {
        UROPElibJni.iccInserted = true;
        assertTrue(presentAndStart(CardTypeConstant.IC, TransTypeConstant.SALE));
        JSONObject card = awaitJson(514);
        assertEquals(CARD, card.getString("cardNo"));
        assertEquals(TRACK2, card.getString("track2"));
        assertEquals("2512", card.getString("validTime"));

        // cvmResult 0 gave the plain card data; 49 adds certificate type and number from
        // UROPElibJni, and 51 adds pinCount as the string pwdCount.
        UROPElibJni.cvmResult = 49;
        UROPElibJni.certType = "01";
        UROPElibJni.certNo = "110101199001011234";
        assertTrue(presentAndStart(CardTypeConstant.IC, TransTypeConstant.SALE));
        card = awaitJson(514);
        assertEquals("01", card.getString("certificateType"));
        assertEquals("110101199001011234", card.getString("certificateNo"));

        UROPElibJni.cvmResult = 51;
        UROPElibJni.pinCount = 3;
        assertTrue(presentAndStart(CardTypeConstant.IC, TransTypeConstant.SALE));
        assertEquals("3", awaitJson(514).getString("pwdCount"));
    }

    @Test
    public void icTransactionFailures() throws Exception {
        // cvmResult 7 ends the read with message 742.
        UROPElibJni.cvmResult = 7;
        UROPElibJni.iccInserted = true;
        assertTrue(presentAndStart(CardTypeConstant.IC, TransTypeConstant.SALE));
        await(742);

        // cvmResult is still 7, yet with tag 0x57 gone the expected message becomes 739.
        UROPElibJni.chipTags.remove(0x57);
        assertTrue(presentAndStart(CardTypeConstant.IC, TransTypeConstant.SALE));
        await(739);

        // The card is seen present and then pulled before startKernelTrade, which must return
        // false and post 749.
        manager.init(handler, null, trans(CardTypeConstant.IC, TransTypeConstant.SALE, 0));
        await(512);
        UROPElibJni.iccInserted = false;
        got.clear();
        assertFalse(manager.startKernelTrade(trans(CardTypeConstant.IC, TransTypeConstant.SALE, 0)));
        await(749);
    }

    @Test
    public void icElectronicCashBalance() throws Exception {
        UROPElibJni.iccInserted = true;
        presentAndStart(CardTypeConstant.IC, TransTypeConstant.IC_CASH_BALANCE);
        // The balance comes from 9F79 in message 1028; without that tag the reply is 1263.
        assertEquals("000000010000", awaitJson(1028).getString("balance"));

        UROPElibJni.chipTags.remove(0x9F79);
        presentAndStart(CardTypeConstant.IC, TransTypeConstant.IC_CASH_BALANCE);
        await(1263);
    }

    @Test
    public void contactlessReadsByQpbocResult() throws Exception {
        UROPElibJni.piccInField = true;
        // qpbocResult 50 yields 1027 with card number and track, and sets pinCVR to 0.
        UROPElibJni.qpbocResult = 50;
        presentAndStart(CardTypeConstant.RFID, TransTypeConstant.SALE);
        JSONObject card = awaitJson(1027);
        assertEquals(CARD, card.getString("cardNo"));
        assertEquals(TRACK2, card.getString("track2"));
        assertEquals(0, UROPElibJni.pinCVR);

        // qpbocResult 203 yields 1029 with field55 built from the tags, track 2 with '=' in place
        // of D and no F pad, validTime 2512, cardSeqNo 001 from 5F34's 01, and balance from 9F79.
        UROPElibJni.qpbocResult = 203;
        presentAndStart(CardTypeConstant.RFID, TransTypeConstant.SALE);
        card = awaitJson(1029);
        assertEquals(F55, card.getString("field55"));
        assertEquals(TRACK2, card.getString("track2"));
        assertEquals("2512", card.getString("validTime"));
        assertEquals("001", card.getString("cardSeqNo"));
        assertEquals("000000010000", card.getString("balance"));

        // Once 0x9F5D is present its value, 000000020000, is reported as balance instead of
        // 9F79's.
        tag(0x9F5D, "000000020000");
        presentAndStart(CardTypeConstant.RFID, TransTypeConstant.SALE);
        assertEquals("000000020000", awaitJson(1029).getString("balance"));

        // qpbocResult 1 ends the tap with message 1263.
        UROPElibJni.qpbocResult = 1;
        presentAndStart(CardTypeConstant.RFID, TransTypeConstant.SALE);
        await(1263);

        // The balance query still answers 1028 with 9F79's value while qpbocResult is 1.
        presentAndStart(CardTypeConstant.RFID, TransTypeConstant.EC_CASH_BALANCE);
        assertEquals("000000010000", awaitJson(1028).getString("balance"));
    }

    @Test
    public void continueKernelTradeByRiskResult() throws Exception {
        // The PIN string reaches UROPElibJni.offlinePin as its bytes, and riskResult 203 returns
        // success with balance, the request's amount, field55 and the track fields.
        TransInfo info = icCardReadWithCvm(51);
        info.setPwd("1234");
        UROPElibJni.riskResult = 203;
        JSONObject result = manager.continueKernelTrade(info);
        assertArrayEquals("1234".getBytes(), UROPElibJni.offlinePin);
        assertTrue(result.getBoolean("success"));
        assertEquals("000000010000", result.getString("balance"));
        assertEquals("000000000100", result.getString("amount"));
        assertEquals(F55, result.getString("field55"));
        assertEquals(TRACK2, result.getString("track2"));
        assertEquals("2512", result.getString("validTime"));
        assertEquals("001", result.getString("cardSeqNo"));

        // riskResult 223 still succeeds but with an empty field55; 205 fails, and so does a call
        // once the card is gone.
        UROPElibJni.riskResult = 223;
        result = manager.continueKernelTrade(info);
        assertTrue(result.getBoolean("success"));
        assertEquals("", result.getString("field55"));

        UROPElibJni.riskResult = 205;
        assertFalse(manager.continueKernelTrade(info).getBoolean("success"));

        UROPElibJni.iccInserted = false;
        assertFalse(manager.continueKernelTrade(info).getBoolean("success"));
    }

    @Test
    public void onlinePinFlagGoesToTheKernel() throws Exception {
        // With cvmResult 50 and hasPwd set, the kernel gets pinCVR 1 and no offline PIN, and
        // riskResult 204 counts as success.
        TransInfo info = icCardReadWithCvm(50);
        info.setHasPwd(true);
        UROPElibJni.riskResult = 204;
        assertTrue(manager.continueKernelTrade(info).getBoolean("success"));
        assertEquals(1, UROPElibJni.pinCVR);
        assertNull(UROPElibJni.offlinePin);
    }

    @Test
    public void endKernelTradeWithTheHostsAnswer() throws Exception {
        UROPElibJni.iccInserted = true;
        manager.init(handler, null, trans(CardTypeConstant.IC, TransTypeConstant.SALE, 0));
        await(512);
        TransInfo info = trans(CardTypeConstant.IC, TransTypeConstant.SALE, 0);
        // endKernelTrade reports success as the string "1" or "0"; a SALE with approval fields and
        // a response field55 gives "1" and echoes F55 as retField55.
        info.setRespField38("123456".getBytes());
        info.setRespField39("00".getBytes());
        info.setRespField55(new byte[] {(byte) 0x91, 0x02, 0x12, 0x34});
        JSONObject result = manager.endKernelTrade(info);
        assertEquals("1", result.getString("success"));
        assertEquals(F55, result.getString("retField55"));

        // For EC_ASSIGN_LOAD, scriptResult 1 gives "0", as does a missing response field55.
        info.setTransType(TransTypeConstant.EC_ASSIGN_LOAD);
        UROPElibJni.scriptResult = 1;
        assertEquals("0", manager.endKernelTrade(info).getString("success"));

        info.setRespField55(null);
        assertEquals("0", manager.endKernelTrade(info).getString("success"));

        UROPElibJni.iccInserted = false;
        // With the card gone the result is read with getBoolean, so it must hold a boolean or a
        // "true"/"false" string rather than the "1"/"0" strings above.
        assertFalse(manager.endKernelTrade(info).getBoolean("success"));
    }

    @Test
    public void finiClosesTheReadersAndSetEmvLogSwitchesTheKernelLog() throws Exception {
        manager.init(handler, null, trans(CardTypeConstant.MSR_IC_RFID, TransTypeConstant.SALE, 0));
        // A second init with the same types leaves openReaders at MSR_IC_RFID, and fini brings it
        // back to 0.
        manager.init(handler, null, trans(CardTypeConstant.MSR_IC_RFID, TransTypeConstant.SALE, 0));
        assertEquals(CardTypeConstant.MSR_IC_RFID, UROPElibJni.openReaders);
        manager.fini();
        assertEquals(0, UROPElibJni.openReaders);
        // Inserting a card after fini and waiting 300 ms must post nothing; the worker threads
        // then get up to two seconds to end.
        UROPElibJni.iccInserted = true;
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(got.isEmpty());
        for (int i = 0; i < 200 && workerThreads() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, workerThreads());

        // setEMVLog mirrors its flag into logOut as 1 or 0.
        manager.setEMVLog(true);
        assertEquals(1, UROPElibJni.logOut);
        manager.setEMVLog(false);
        assertEquals(0, UROPElibJni.logOut);
    }
}
