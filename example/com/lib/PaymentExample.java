package com.lib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.jniexport.UROPElibJni;
import com.lib.card.BankCardManager;
import com.lib.card.TransInfo;
import com.lib.card.constant.CardTypeConstant;
import com.lib.log.LogPath;
import com.lib.utils.ByteUtils;
import com.lib.utils.EncryptionUtil;
import com.lib.utils.SEUtil;

import java.nio.file.Files;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A payment app's part, run under Robolectric (Android's stand-in here): a swiped card through
 * BankCardManager, then a sign-in, a PIN block and a MAC. It prints what it gets and asserts nothing.
 * Run: mvn -q test -Dtest=PaymentExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentExample {

    @Test
    public void run() throws Exception {
        LogPath.logfile = Files.createTempDirectory("pos-log").toString();

        // The terminal's magnetic reader sees a swipe: track 2 under tag 0xD2 with its length.
        String track2 = "6222021234567890123=25121011234";
        byte[] tracks = new byte[2 + track2.length()];
        tracks[0] = (byte) 0xD2;
        tracks[1] = (byte) track2.length();
        System.arraycopy(track2.getBytes(), 0, tracks, 2, track2.length());
        UROPElibJni.swipedTracks = tracks;

        final JSONObject[] card = new JSONObject[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 256) {
                    card[0] = (JSONObject) msg.obj;
                }
            }
        };
        TransInfo transInfo = new TransInfo();
        transInfo.setCardType(CardTypeConstant.MSR);
        transInfo.setTimeOut(30);
        BankCardManager.getInstance().init(handler, null, transInfo);
        for (int i = 0; i < 500 && card[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        BankCardManager.getInstance().fini();
        System.out.println("card: " + card[0]);

        // Keys: a master key, then a sign-in whose field 62 holds work keys encrypted under it.
        byte[] master = hex("0123456789ABCDEFFEDCBA9876543210");
        byte[] pinKey = hex("1122334455667788AABBCCDDEEFF0011");
        byte[] macKey = hex("2233445566778899");
        SEUtil.init();
        SEUtil.writeMKey(1, 16, master);
        String field62 = ByteUtils.bytes2HexString(des(master, pinKey)) + checkValue(pinKey)
                + ByteUtils.bytes2HexString(des(master, macKey)) + "0000000000000000" + checkValue(macKey);
        System.out.println("sign-in: " + SEUtil.LogonDivKey(field62.getBytes(), null, 1, 2, 3, 4, 9, 1));

        System.out.println("PIN block: " + EncryptionUtil.encryptPin("123456", card[0].getString("cardNo"), null, 2));
        byte[] data = "0200 payment message".getBytes();
        byte[] mac = new byte[8];
        SEUtil.calcMac(3, data.length, data, mac, 1);
        System.out.println("MAC: " + ByteUtils.bytes2HexString(mac));
    }

    private static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        ByteUtils.asc2Bcd(b, s.getBytes(), s.length());
        return b;
    }

    private static String checkValue(byte[] key) throws Exception {
        return ByteUtils.bytes2HexString(des(key, new byte[8])).substring(0, 8);
    }

    /** DES for an 8-byte key, two-key triple DES for a 16-byte one, as the bank's key centre does. */
    private static byte[] des(byte[] key, byte[] data) throws Exception {
        byte[] k = key;
        if (key.length == 16) {
            k = new byte[24];
            System.arraycopy(key, 0, k, 0, 16);
            System.arraycopy(key, 0, k, 16, 8);
        }
        String alg = key.length == 8 ? "DES" : "DESede";
        Cipher cipher = Cipher.getInstance(alg + "/ECB/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, alg));
        return cipher.doFinal(data);
    }
}
