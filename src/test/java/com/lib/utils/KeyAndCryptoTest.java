/*
 * Checks the key and crypto helpers of SEUtil, EncryptionUtil and PinPadUtil against a JDK DES
 * reference. setUp clears keys and writes MASTER to slot 1, and keys are then loaded encrypted
 * under it. Each result is compared with the same operation done by Cipher on the plain key. logon
 * loads PIN, MAC and data keys from a built field 62, which the MAC, track, PIN and pin-pad tests
 * need first.
 */
package com.lib.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.device.SEManager;

import com.lib.constant.DatasStruct.KeyMode;
import com.lib.log.LogPath;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyAndCryptoTest {

    /**
     * MASTER, PIN_KEY and DATA_KEY are 16 bytes and run as two-key triple DES; MAC_KEY is 8 bytes
     * and runs as single DES. DATA is 20 bytes, so three 8-byte blocks.
     */
    static final byte[] MASTER = hex("0123456789ABCDEFFEDCBA9876543210");
    static final byte[] PIN_KEY = hex("1122334455667788AABBCCDDEEFF0011");
    static final byte[] MAC_KEY = hex("2233445566778899");
    static final byte[] DATA_KEY = hex("3344556677889900A1B2C3D4E5F60718");
    static final byte[] DATA = "0200 payment message".getBytes();
    static final String CARD = "6222021234567890123";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        LogPath.logfile = tmp.getRoot().getPath();
        SEUtil.init();
        // Each test starts with only MASTER loaded and no typed PIN.
        SEUtil.clearKey();
        SEManager.typedPin = null;
        assertEquals(0, SEUtil.writeMKey(1, 16, MASTER));
    }

    /**
     * Parses with Integer.parseInt rather than asc2Bcd, so expected keys do not depend on the code
     * under test.
     */
    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * A 16-byte key becomes K1 K2 K1: copyOf pads it to 24 bytes with zeros, and the first 8 bytes
     * then overwrite the tail.
     */
    static byte[] des(byte[] key, byte[] data, int mode) throws Exception {
        byte[] k = key.length == 8 ? key : Arrays.copyOf(key, 24);
        if (key.length == 16) {
            System.arraycopy(key, 0, k, 16, 8);
        }
        Cipher c = Cipher.getInstance(key.length == 8 ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
        c.init(mode, new SecretKeySpec(k, key.length == 8 ? "DES" : "DESede"));
        return c.doFinal(data);
    }

    static byte[] enc(byte[] key, byte[] data) throws Exception {
        return des(key, data, Cipher.ENCRYPT_MODE);
    }

    /**
     * The check value is the first 4 bytes, 8 hex characters, of the key encrypting a zero block.
     */
    static String checkValue(byte[] key) throws Exception {
        return ByteUtils.bytes2HexString(enc(key, new byte[8])).substring(0, 8);
    }

    /**
     * The encrypted PIN key (32 hex characters) plus its check (8), then the encrypted MAC key
     * (16), 16 zeros and its check (8): 80 characters in all. With dataKey another 32 plus 8 make
     * 120.
     */
    static String field62(boolean dataKey) throws Exception {
        String f = ByteUtils.bytes2HexString(enc(MASTER, PIN_KEY)) + checkValue(PIN_KEY)
                + ByteUtils.bytes2HexString(enc(MASTER, MAC_KEY)) + "0000000000000000" + checkValue(MAC_KEY);
        return dataKey ? f + ByteUtils.bytes2HexString(enc(MASTER, DATA_KEY)) + checkValue(DATA_KEY) : f;
    }

    /**
     * LogonDivKey reads the field as ASCII hex; afterwards the PIN, MAC and data keys answer at
     * slots 2, 3 and 4.
     */
    static void logon() throws Exception {
        assertEquals(0, SEUtil.LogonDivKey(field62(true).getBytes(), null, 1, 2, 3, 4, 9, 1));
    }

    /**
     * XORs data into a copy of start eight bytes at a time over blocks*8 positions, treating bytes
     * past the data as zero; for the 20-byte DATA with 3 blocks, the last four positions add
     * nothing.
     */
    static byte[] xorBlocks(byte[] data, int blocks, byte[] start) {
        byte[] x = start.clone();
        for (int i = 0; i < blocks * 8; i++) {
            x[i % 8] ^= i < data.length ? data[i] : 0;
        }
        return x;
    }

    /**
     * Asserts success; mode 1 encrypts and 0 decrypts, as the first test shows.
     */
    static byte[] calcDes(int usage, int slot, byte[] in, int mode) {
        byte[] out = new byte[in.length];
        assertEquals(0, SEUtil.calcDes(usage, slot, in.length, in, out, mode));
        return out;
    }

    @Test
    public void keysLoadUnderTheirParentAndDesRunsBothWays() throws Exception {
        // Slot 5 takes the data key sent encrypted under slot 1; naming slot 7, where nothing was
        // written, as parent fails.
        assertEquals(0, SEUtil.writeKey(1, 5, 1, enc(MASTER, DATA_KEY), 16));
        byte[] block = hex("0011223344556677");
        assertArrayEquals(enc(DATA_KEY, block), calcDes(1, 5, block, 1));
        assertArrayEquals(block, calcDes(1, 5, enc(DATA_KEY, block), 0));
        assertNotEquals(0, SEUtil.writeKey(1, 6, 7, enc(MASTER, DATA_KEY), 16));

        // After clearKey, slot 5 no longer answers.
        SEUtil.clearKey();
        assertNotEquals(0, SEUtil.calcDes(1, 5, 8, block, new byte[8], 1));
    }

    @Test
    public void writeWorkKeyChecksTheCheckValueByMode() throws Exception {
        byte[] block = hex("0011223344556677");
        byte[] check = hex(checkValue(MAC_KEY));
        // Check4Bytes compares all four check bytes, so flipping the last one returns 1001 and
        // slot 5 keeps the MAC key; with Check2Bytes the same input passes, since its first two
        // bytes still match, and the new key replaces the MAC key.
        assertEquals(0, SEUtil.writeWorkKey(3, 5, 8, enc(MASTER, MAC_KEY), 1, check, KeyMode.Check4Bytes, 9));
        assertArrayEquals(enc(MAC_KEY, block), calcDes(3, 5, block, 1));

        byte[] other = hex("99887766554433221100AABBCCDDEEFF");
        byte[] lastByteWrong = hex(checkValue(other));
        lastByteWrong[3] ^= 1;
        assertEquals(1001, SEUtil.writeWorkKey(3, 5, 16, enc(MASTER, other), 1, lastByteWrong, KeyMode.Check4Bytes, 9));
        assertArrayEquals(enc(MAC_KEY, block), calcDes(3, 5, block, 1));
        assertEquals(0, SEUtil.writeWorkKey(3, 5, 16, enc(MASTER, other), 1, lastByteWrong, KeyMode.Check2Bytes, 9));
        assertArrayEquals(enc(other, block), calcDes(3, 5, block, 1));
    }

    @Test
    public void signInLoadsPinMacAndDataKeys() throws Exception {
        logon();
        byte[] block = hex("0011223344556677");
        assertArrayEquals(enc(PIN_KEY, block), calcDes(2, 2, block, 1));
        assertArrayEquals(enc(MAC_KEY, block), calcDes(3, 3, block, 1));
        assertArrayEquals(enc(DATA_KEY, block), calcDes(1, 4, block, 1));
        byte[] pinBlock = new byte[8];
        assertEquals(0, SEUtil.Urovo_PciGetPin(2, 8, block, pinBlock, (byte) 0));
        assertArrayEquals(enc(PIN_KEY, block), pinBlock);
    }

    @Test
    public void signInErrors() throws Exception {
        assertEquals(-1, SEUtil.LogonDivKey(new byte[0], null, 1, 2, 3, 4, 9, 1));
        assertEquals(-2, SEUtil.LogonDivKey("0011".getBytes(), null, 1, 2, 3, 4, 9, 1));
        // A field 62 without the data key part still loads.
        assertEquals(0, SEUtil.LogonDivKey(field62(false).getBytes(), null, 1, 2, 3, 4, 9, 1));
        String f62 = field62(false);
        // The altered character is the last of the 80, inside the MAC key's check value.
        String wrongMacCheck = f62.substring(0, 79) + (f62.endsWith("0") ? "1" : "0");
        // Slot 3 gets a known key first; after the 1001 it still holds it, so the MAC key was not
        // written.
        SEUtil.writeKey(3, 3, 1, enc(MASTER, hex("0101010101010101")), 8);
        assertEquals(1001, SEUtil.LogonDivKey(wrongMacCheck.getBytes(), null, 1, 2, 3, 4, 9, 1));
        assertArrayEquals(enc(hex("0101010101010101"), new byte[8]), calcDes(3, 3, new byte[8], 1));
    }

    @Test
    public void key919IsStoredAsTwoHalves() throws Exception {
        byte[] key = hex("0123456789ABCDEF1122334455667788");
        byte[] check = hex(checkValue(key));
        // A 16-byte key is stored as two single-DES keys, its first half in slot 6 and its second
        // half in slot 7; a check value altered in byte 2 returns -1.
        assertEquals(0, SEUtil.writeWorkKeyFor919(3, 16, enc(MASTER, key), 1, check, 1, 9, 6, 7));
        byte[] block = hex("0011223344556677");
        assertArrayEquals(enc(Arrays.copyOf(key, 8), block), calcDes(3, 6, block, 1));
        assertArrayEquals(enc(Arrays.copyOfRange(key, 8, 16), block), calcDes(3, 7, block, 1));
        check[2] ^= 1;
        assertEquals(-1, SEUtil.writeWorkKeyFor919(3, 16, enc(MASTER, key), 1, check, 1, 9, 6, 7));
    }

    @Test
    public void macModes() throws Exception {
        logon();
        int blocks = (DATA.length + 7) / 8;
        byte[] mac = new byte[8];
        // Mode 0 XORs all blocks together and then encrypts once.
        byte[] expected0 = enc(MAC_KEY, xorBlocks(DATA, blocks, new byte[8]));
        assertEquals(0, SEUtil.calcMac(3, DATA.length, DATA, mac, 0));
        assertArrayEquals(expected0, mac);
        assertEquals(0, EncryptionUtil.encryptMac((byte) 3, (short) DATA.length, DATA, mac, (byte) 0x00, null));
        assertArrayEquals(expected0, mac);

        // Modes 1 and 17 (0x01 and 0x11 via EncryptionUtil) chain: each block is XORed with the
        // previous result and encrypted, starting from zeros.
        byte[] chained = new byte[8];
        for (int i = 0; i < blocks; i++) {
            chained = enc(MAC_KEY, xorBlocks(Arrays.copyOfRange(DATA, i * 8, Math.min(DATA.length, i * 8 + 8)), 1, chained));
        }
        for (int mode : new int[] {1, 17}) {
            assertEquals(0, SEUtil.calcMac(3, DATA.length, DATA, mac, mode));
            assertArrayEquals(chained, mac);
        }
        for (byte mode : new byte[] {0x01, 0x11}) {
            assertEquals(0, EncryptionUtil.encryptMac((byte) 3, (short) DATA.length, DATA, mac, mode, null));
            assertArrayEquals(chained, mac);
        }

        // Mode 16 (0x10) turns the XOR of all blocks into 16 ASCII hex characters, encrypts the
        // first 8, XORs the result with the next 8 and encrypts again; the MAC is the first 8 hex
        // characters of that result as ASCII bytes.
        byte[] asc = ByteUtils.bytes2HexString(xorBlocks(DATA, blocks, new byte[8])).getBytes();
        byte[] first = enc(MAC_KEY, Arrays.copyOf(asc, 8));
        byte[] second = enc(MAC_KEY, xorBlocks(Arrays.copyOfRange(asc, 8, 16), 1, first));
        byte[] expected16 = ByteUtils.bytes2HexString(second).substring(0, 8).getBytes();
        assertEquals(0, SEUtil.calcMac(3, DATA.length, DATA, mac, 16));
        assertArrayEquals(expected16, mac);
        assertEquals(0, EncryptionUtil.encryptMac((byte) 3, (short) DATA.length, DATA, mac, (byte) 0x10, null));
        assertArrayEquals(expected16, mac);

        // Mode 2 returns -2 from both entry points, and slot 99 fails in every supported mode.
        assertEquals(-2, SEUtil.calcMac(3, DATA.length, DATA, mac, 2));
        assertEquals(-2, EncryptionUtil.encryptMac((byte) 3, (short) DATA.length, DATA, mac, (byte) 0x02, null));
        for (byte mode : new byte[] {0x00, 0x01, 0x11, 0x10}) {
            assertNotEquals(0, EncryptionUtil.encryptMac((byte) 99, (short) DATA.length, DATA, mac, mode, null));
        }
    }

    @Test
    public void encryptTackEncryptsTheSixteenCharactersBeforeTheLastTwo() throws Exception {
        String[] out = new String[1];
        // Before logon there is no data key, so the call returns -2; after logon, a 17-character
        // track returns -1.
        assertEquals(-2, EncryptionUtil.encryptTack(4, CARD + "=25121011234", out, 2, null));
        logon();
        assertEquals(-1, EncryptionUtil.encryptTack(4, "62220212345678901", out, 2, null));

        // The output of the 31-character track 2 ends in 40, so a 0 is appended to make 32. The
        // first 14 characters stay clear, and the 16 before the last two, 90123=2512101123, pack
        // to 90 12 3D 25 12 10 11 23 with '=' as D before encryption.
        assertEquals(0, EncryptionUtil.encryptTack(4, CARD + "=25121011234", out, 2, null));
        byte[] block = new byte[8];
        ByteUtils.asc2Bcd(block, "90123=2512101123".getBytes(), 16);
        assertEquals("62220212345678" + ByteUtils.bytes2HexString(enc(DATA_KEY, block)) + "40", out[0]);

        // These calls fix output lengths only: 104 characters for the 110-character track 3 with
        // type 3, and 37 for its first 40 characters with type 2.
        String track3 = CARD + "=" + "1".repeat(90);
        assertEquals(0, EncryptionUtil.encryptTack(4, track3, out, 3, null));
        assertEquals(104, out[0].length());
        assertEquals(0, EncryptionUtil.encryptTack(4, track3.substring(0, 40), out, 2, null));
        assertEquals(37, out[0].length());
    }

    /**
     * Builds the expected ISO format 0 block. For PIN 123456 the PIN field is 06123456FFFFFFFF;
     * the PAN field is 0000 plus the 12 digits before the card's last, here 0000123456789012.
     * Their XOR is encrypted under PIN_KEY.
     */
    static String isoPinBlock(String pin, String card) throws Exception {
        String pinField = String.format("0%d%-14s", pin.length(), pin).replace(' ', 'F');
        String panField = "0000" + card.substring(card.length() - 13, card.length() - 1);
        byte[] block = hex(pinField);
        ByteUtils.do_xor_urovo(block, hex(panField), 8);
        return ByteUtils.bytes2HexString(enc(PIN_KEY, block));
    }

    @Test
    public void encryptPinGivesTheEncryptedIsoPinBlock() throws Exception {
        // Without logon there is no PIN key, and encryptPin returns null.
        assertNull(EncryptionUtil.encryptPin("123456", CARD, null, 2));
        logon();
        assertEquals(isoPinBlock("123456", CARD), EncryptionUtil.encryptPin("123456", CARD, null, 2));
    }

    @Test
    public void pinPadHandsTheEncryptedPinBlockToTheListener() throws Exception {
        logon();
        PinPadUtil pad = new PinPadUtil();
        pad.init(null, null);
        final String[] got = new String[1];
        SEManager.PedInputListener listener = (result, block) -> got[0] = result + ":" + ByteUtils.bytes2HexString(block);
        // A null card or a zero timeout makes startInputPwd return false without calling the
        // listener.
        assertFalse(pad.startInputPwd(null, 2, 0, 30, "4,6", "", false, listener));
        assertFalse(pad.startInputPwd(CARD, 2, 0, 0, "4,6", "", false, listener));
        assertNull(got[0]);

        // With typedPin set, the pad returns true and hands the listener result 0 and the
        // encrypted block for that PIN.
        SEManager.typedPin = "8888";
        assertEquals(true, pad.startInputPwd(CARD, 2, 0, 30, "4,6", "", false, listener));
        assertEquals("0:" + isoPinBlock("8888", CARD), got[0]);
        pad.close();
    }
}
