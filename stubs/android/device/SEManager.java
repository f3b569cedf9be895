/*
 * Small working replacement for the terminal's secure element and PIN pad, which the terminal
 * itself supplies. Keys live in memory by (usage, slot); usages as in DatasStruct.DeskeyModel
 * (1 data, 2 PIN, 3 MAC, 4 master). DES for 8-byte keys and two-key triple DES for 16-byte keys,
 * ECB, come from javax.crypto. The PIN "typed on the pad" is the static field typedPin.
 */
package android.device;

import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SEManager {

    public interface PedInputListener {
        /** result 0 with the encrypted PIN block, or a failure code with null. */
        void onResult(int result, byte[] pinBlock);
    }

    /** The PIN that the next getPinBlockEx finds typed on the pad; null when nothing is typed. */
    public static String typedPin;

    private static final Map<String, byte[]> keys = new HashMap<>();

    private static String id(int usage, int slot) {
        return usage + "/" + slot;
    }

    public int open() {
        return 0;
    }

    public int close() {
        return 0;
    }

    public int deleteKey(int usage, int slot, byte[] response, byte[] reslen) {
        keys.remove(id(usage, slot));
        return 0;
    }

    public int clearKey(byte[] response, byte[] reslen) {
        keys.clear();
        return 0;
    }

    /** A master key under parent 0 is taken as given; any other key arrives encrypted under the master key in slot parent. */
    public int downloadKey(int usage, int slot, int parent, byte[] key, int keyLen, byte[] response, byte[] reslen) {
        byte[] clear = new byte[keyLen];
        if (usage == 4 && parent == 0) {
            System.arraycopy(key, 0, clear, 0, keyLen);
        } else if (crypt(Cipher.DECRYPT_MODE, keys.get(id(4, parent)), key, keyLen, clear) != 0) {
            return 1;
        }
        keys.put(id(usage, slot), clear);
        return 0;
    }

    public int encryptData(int usage, int slot, int cipherMode, byte[] startValue, int startLen, int padding,
                           byte[] data, int len, byte[] out, byte[] reslen) {
        reslen[0] = (byte) len;
        return crypt(Cipher.ENCRYPT_MODE, keys.get(id(usage, slot)), data, len, out);
    }

    public int decryptData(int usage, int slot, int cipherMode, byte[] startValue, int startLen, int padding,
                           byte[] data, int len, byte[] out, byte[] reslen) {
        reslen[0] = (byte) len;
        return crypt(Cipher.DECRYPT_MODE, keys.get(id(usage, slot)), data, len, out);
    }

    /** Builds an ISO 9564 format-0 block from typedPin and the card number and encrypts it with the key. */
    public int getPinBlockEx(int usage, int slot, byte[] cardNo, int cardLen, String prompt, long timeOut,
                             String acceptLength, PedInputListener listener) {
        if (typedPin == null || typedPin.isEmpty()) {
            listener.onResult(-1, null);
            return 0;
        }
        String pan = new String(cardNo, 0, cardLen);
        String pinField = String.format("0%X%-14s", typedPin.length(), typedPin).replace(' ', 'F');
        String panField = "0000" + pan.substring(pan.length() - 13, pan.length() - 1);
        byte[] block = new byte[8];
        for (int i = 0; i < 8; i++) {
            block[i] = (byte) (Integer.parseInt(pinField.substring(i * 2, i * 2 + 2), 16)
                    ^ Integer.parseInt(panField.substring(i * 2, i * 2 + 2), 16));
        }
        byte[] out = new byte[8];
        int ret = crypt(Cipher.ENCRYPT_MODE, keys.get(id(usage, slot)), block, 8, out);
        listener.onResult(ret, ret == 0 ? out : null);
        return 0;
    }

    private static int crypt(int mode, byte[] key, byte[] data, int len, byte[] out) {
        if (key == null) {
            return 2;
        }
        try {
            Cipher cipher;
            if (key.length == 8) {
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(key, "DES"));
            } else {
                byte[] k3 = new byte[24];
                System.arraycopy(key, 0, k3, 0, 16);
                System.arraycopy(key, 0, k3, 16, 8);
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
                cipher.init(mode, new SecretKeySpec(k3, "DESede"));
            }
            cipher.doFinal(data, 0, len, out, 0);
            return 0;
        } catch (Exception e) {
            return 3;
        }
    }
}
