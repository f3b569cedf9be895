/*
 * Wraps one shared SEManager handle in static helpers that load, delete and clear keys in the
 * secure element, run DES encryption and decryption with stored keys, build MACs and request PIN
 * blocks. init must run before the key, DES, MAC and PIN helpers, because they all call through
 * the static se field; close releases the handle. Before a key is loaded, its target slot is
 * deleted with each first argument from 1 to 7. The work-key loaders first load the candidate key
 * into a test slot and encrypt eight zero bytes with it. They compare a prefix of that result with
 * a check value from the caller before they write the real slot.
 */
package com.lib.utils;

import android.content.Context;
import android.device.SEManager;

import com.lib.constant.DatasStruct.DeskeyModel;
import com.lib.constant.DatasStruct.KeyMode;
import com.lib.constant.PosException;
import com.lib.log.Log;

import java.util.Arrays;

public class SEUtil {


    /**
     * Shared handle that stays null until init runs, so every helper that uses it depends on init
     * being called first.
     */
    private static SEManager se = null;

    /**
     * Creates the manager only on the first call but opens it on every call, so repeated init
     * calls reuse the same object.
     */
    public static void init() {
        if(se == null) {
            se = new SEManager();
        }
        se.open();
    }

    /**
     * Assumes init has run. se stays non-null after close, so a later init reopens the same
     * instance.
     */
    public static void close() {
        se.close();
    }

    /**
     * Loads key_data as a master key at key_no with parent index 0. Each delete result is
     * overwritten, so only the download's code is returned, and a failed delete does not stop the
     * load.
     */
    public static int writeMKey(int key_no, int key_len, byte[] key_data) {
        int iRet = 0;
        byte[] response = new byte[16];
        byte[] reslen = new byte[1];
        for (int i = 1; i <= 7; i++) {
            iRet = se.deleteKey(i, key_no, response, reslen);
        }

        iRet = se.downloadKey(DeskeyModel.MASTKEY, key_no, 0, key_data, key_len, response, reslen);

        return iRet;
    }

    /**
     * Loads a key with a usage chosen by the caller under parent ParentKeyNo, without clearing the
     * slot first, and returns the SEManager code as is.
     */
    public static int writeKey(int keyUsage, int key_no, int ParentKeyNo, byte[] key_data, int key_len) {
        int iRet = 0;
        byte[] response = new byte[16];
        byte[] reslen = new byte[1];
        iRet = se.downloadKey(keyUsage, key_no, ParentKeyNo, key_data, key_len, response, reslen);
        return iRet;
    }


    /**
     * response and reslen are scratch buffers whose contents are thrown away; only the status code
     * comes back.
     */
    public static int clearKey() {
        byte[] response = new byte[16];
        byte[] reslen = new byte[1];
        int iRet = 0;
        iRet = se.clearKey(response, reslen);
        return iRet;
    }



    /**
     * Verifies key_data before installing it at key_no. The key is first loaded as a MAC key into
     * testKeyId under mkey_no. Eight zero bytes are then encrypted with it, and the first 4 or 2
     * bytes are compared with sbcdMacbuff depending on iCheckMode. Any other iCheckMode skips the
     * comparison. On a mismatch KEY_ERR is returned and key_no is left as it was.
     */
    public static int writeWorkKey(int KeyType, int key_no, int key_len, byte[] key_data, int mkey_no, byte[] sbcdMacbuff, int iCheckMode, int testKeyId) {
        int iRet = 0;


        int kt = 0;
        byte[] reslen = new byte[1];
        byte[] dStartValue = new byte[8];
        byte[] response = new byte[16];
        byte[] sTemp = new byte[33];
        byte[] sbuf = new byte[33];

        // A TLK is stored with the master-key usage. Other types pass through a byte cast, so a
        // value above 127 such as 200 becomes -56.
        if (KeyType == DeskeyModel.TLK) {
            kt = DeskeyModel.MASTKEY;
        } else {
            kt = (byte)KeyType;
        }

        // Clears the test slot so the check runs against the freshly loaded key; delete results
        // are ignored here.
        for (int i = 1; i <= 7; i++) {
            se.deleteKey(i, testKeyId, response, reslen);
        }

        iRet = se.downloadKey(DeskeyModel.MACKEY, testKeyId, mkey_no, key_data, key_len, response, reslen);
        Log.printLog("Urovo_PciWriteWorKey->se.loadKey():" + iRet);
        if(iRet != 0) {
            return iRet;
        }
        Arrays.fill(sTemp, (byte)0x00);
        Arrays.fill(sbuf, (byte)0x00);
        // Encrypts the first 8 bytes of sTemp, which are all zero, using the zeroed dStartValue;
        // sbuf then holds the check value.
        iRet = se.encryptData(DeskeyModel.MACKEY, testKeyId, 1, dStartValue, 8, 0, sTemp, 8, sbuf, reslen);
        Log.printLog("Urovo_PciWriteWorKey->Urovo_PciDes():" + iRet);
        Log.printLogHex("sbuf:", sbuf, 4);
        Log.printLogHex("sbcdMacbuff:", sbcdMacbuff, 4);
        if(iRet != 0) {
            return iRet;
        }

        // Example: with Check4Bytes, bytes 0 to 3 of sbuf must match bytes 0 to 3 of sbcdMacbuff,
        // otherwise the real slot is never written.
        if (iCheckMode == KeyMode.Check4Bytes) {
            if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 4) != 0) {
                return PosException.KEY_ERR;
            }
        } else if (iCheckMode == KeyMode.Check2Bytes) {
            if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 2) != 0) {
                return PosException.KEY_ERR;
            }
        }

        // The real slot is cleared and loaded with type kt only after the check passes or is
        // skipped.
        for (int i = 1; i <= 7; i++) {
            iRet = se.deleteKey(i, key_no, response, reslen);
        }

        iRet = se.downloadKey(kt, key_no, mkey_no, key_data, key_len, response, reslen);
        return iRet;
    }


    /**
     * Uses the stored key at key_no with usage KeyType over inlen bytes of indata, writing into
     * desout. It encrypts when mode is KeyMode.Encrypt and decrypts for any other mode, always
     * with an all-zero 8-byte start value.
     */
    public static int calcDes(int KeyType, int key_no, int inlen, byte[] indata, byte[] desout, int mode) {
        int iRet = 0;

        byte[] reslen = new byte[1];
        byte[] dStartValue = new byte[8];
        if (mode == KeyMode.Encrypt) {
            iRet = se.encryptData(KeyType, key_no, 1, dStartValue, 8, 0, indata, inlen, desout, reslen);
        } else {
            iRet = se.decryptData(KeyType, key_no, 1, dStartValue, 8, 0, indata, inlen, desout, reslen);
        }
        return iRet;
    }


    /**
     * Requests a PIN block under PIN key keyNo, passing the card number bytes and length, the
     * amount text, the accepted length and the timeout. cardNo and timeOut are dereferenced here,
     * so they must be non-null.
     */
    protected static int getPinBlock(int keyNo, String cardNo, Long timeOut,  SEManager.PedInputListener pedInputListener, String acceptLength, String amtAndCard) {
        return se.getPinBlockEx(DeskeyModel.PINKEY, keyNo, cardNo.getBytes(), cardNo.length(), amtAndCard, timeOut.longValue(), acceptLength, pedInputListener);
    }


    /**
     * Like writeWorkKey, but key_data must be at least 16 bytes. After the check it is stored as
     * two 8-byte keys at macKeyIndexH and macKeyIndexL. A failed half download returns its code;
     * otherwise the returned value comes from the final decrypt with mkey_no.
     */
    public static int writeWorkKeyFor919(int KeyType, int key_len, byte[] key_data, int mkey_no, byte[] sbcdMacbuff, int iCheckMode, int testKeyid, int macKeyIndexH, int macKeyIndexL) {
        int iRet = 0;

        Log.printLog("-----Urovo_PciWriteWorkKey1-----");

        byte[] reslen = new byte[1];
        byte[] dStartValue = new byte[8];
        byte[] response = new byte[16];
        byte[] sTemp = new byte[33];
        byte[] sbuf = new byte[33];


        // Same test-slot check as writeWorkKey, but a failed download or encryption returns -1
        // instead of the SEManager code.
        for (int i = 1; i <= 7; i++) {
            se.deleteKey(i, testKeyid, response, reslen);
        }
        iRet = se.downloadKey(DeskeyModel.MACKEY, testKeyid, mkey_no, key_data, key_len, response, reslen);

        if (iRet != 0) {
            return -1;
        }


        Arrays.fill(sTemp, (byte)0x00);
        Arrays.fill(sbuf, (byte)0x00);
        iRet = se.encryptData(DeskeyModel.MACKEY, testKeyid, 1, dStartValue, 8, 0, sTemp, 8, sbuf, reslen);
        if (iRet != 0) {
            return -1;
        }


        // Only iCheckMode 1 compares, and it compares 3 bytes; any other value skips the check.
        if (iCheckMode == 1) {
            Log.printLog("sbcdMacbuff:" + ByteUtils.bytes2HexString(sbcdMacbuff));
            Log.printLog("sbufMacbuff:" + ByteUtils.bytes2HexString(sbuf).substring(0, 10));
            if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 3) != 0) {
                return -1;
            }
        }


        // Both target slots are cleared with first arguments 1 to 7 before the halves are loaded;
        // these results are overwritten.
        for (int i = 1; i <= 7; i++) {
            iRet = se.deleteKey(i, macKeyIndexH, response, reslen);
            iRet = se.deleteKey(i, macKeyIndexL, response, reslen);
        }

        // split the 16-byte key into its high and low halves
        byte[] dataH = new byte[8];
        byte[] dataL = new byte[8];
        System.arraycopy(key_data, 0, dataH, 0, 8);
        System.arraycopy(key_data, 8, dataL, 0, 8);
        iRet = se.downloadKey(KeyType, macKeyIndexH, mkey_no, dataH, 8, response, reslen);
        if (iRet != 0) {
            return iRet;
        }
        iRet = se.downloadKey(KeyType, macKeyIndexL, mkey_no, dataL, 8, response, reslen);
        if (iRet != 0) {
            return iRet;
        }


        // Decrypts key_len bytes of key_data with master key mkey_no into a new 16-byte buffer.
        // The output is not used, and only the status is returned.
        sbuf = new byte[16];
        iRet = calcDes(DeskeyModel.MASTKEY, mkey_no, key_len, key_data, sbuf, KeyMode.Decrypt);
        return iRet;
    }


    /**
     * Delegates to LogonDivKeyUtil. The argument order differs there: model is passed before
     * testKeyId.
     */
    public static int LogonDivKey(byte[] datas,Context context,int mkIndex,int pinkey,int macIndex,int encryptIndex,int testKeyId,int model) throws Exception {
        return LogonDivKeyUtil.logonWorkKeyForCup(datas,context,mkIndex,pinkey,macIndex,encryptIndex,model,testKeyId);
    }

    /**
     * Builds an 8-byte MAC of DataIn with MAC key KeyIdx. inbuf holds DataIn followed by 8 zero
     * bytes, so a partial last block is zero-padded. l is the block count rounded up; for example,
     * DataInLen 13 gives l = 2 with bytes 13 to 15 zero. Returns 0, a calcDes error code, or -2
     * for an unknown mode.
     */
    public static int calcMac(int KeyIdx, int DataInLen, byte[] DataIn, byte[] MacOut, int mode) {
        byte[] buf = new byte[17];
        byte[] tmpbuf = new byte[17];
        int iRet = 0;
        byte[] inbuf = new byte[DataInLen + 8];
        byte[] Macbuf = new byte[9];
        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);

        int l = 0;
        if (DataInLen % 8 != 0) {
            l = DataInLen / 8 + 1;
        } else {
            l = DataInLen / 8;
        }


        // Mode 0 XORs all blocks into buf and encrypts the result once.
        if (mode == 0) {
            Arrays.fill(buf, (byte)0);
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] = (byte)(buf[k] ^ inbuf[i * 8 + k]);
                }
                buf[8] = (byte)0;
            }
            iRet = calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, tmpbuf, KeyMode.Encrypt);
            if (iRet != 0) {
                return iRet;
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
        } else if (mode == 1) {
            buf = new byte[8];
            tmpbuf = new byte[8];
            Arrays.fill(buf, (byte)0);
            Arrays.fill(tmpbuf, (byte)0);
            for (int i = 0; i < l; i++) {
                System.arraycopy(tmpbuf, 0, buf, 0, 8);
                for (int k = 0; k < 8; k++) {
                    buf[k] = (byte)(buf[k] ^ inbuf[i * 8 + k]);
                }
                iRet = calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, tmpbuf, KeyMode.Encrypt);
                if (iRet != 0) {
                    return iRet;
                }
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
        } else if (mode == 17) {
            buf = new byte[8];
            tmpbuf = new byte[8];
            Arrays.fill(buf, (byte)0);
            Arrays.fill(tmpbuf, (byte)0);
            for (int i = 0; i < l; i++) {
                System.arraycopy(tmpbuf, 0, buf, 0, 8);
                for (int k = 0; k < 8; k++) {
                    buf[k] = (byte)(buf[k] ^ inbuf[i * 8 + k]);
                }
                iRet = calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, tmpbuf, KeyMode.Encrypt);
                if (iRet != 0) {
                    return iRet;
                }
            }
            System.arraycopy(tmpbuf, 0, buf, 0, 8);
            iRet = calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, tmpbuf, KeyMode.Decrypt);
            if (iRet != 0) {
                return iRet;
            }
            iRet = calcDes(DeskeyModel.MACKEY, KeyIdx, 8, tmpbuf, MacOut, KeyMode.Encrypt);
            if (iRet != 0) {
                return iRet;
            }
        } else if (mode == 16) {
            buf = new byte[8];
            for (int i = 0; i < l; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] = (byte)(buf[k] ^ inbuf[i * 8 + k]);
                }
            }
            android.util.Log.d("calcMac", ByteUtils.bytes2HexString(buf));
            ByteUtils.bcd2Asc(tmpbuf, buf, 16);
            android.util.Log.d("calcMac", "BcdToAsc" + ByteUtils.bytes2HexString(tmpbuf));

            // tmpbuf has 17 bytes, so index 16 is set to zero; only bytes 0 to 15 are read
            // afterwards.
            tmpbuf[16] = (byte)0;
            System.arraycopy(tmpbuf, 0, buf, 0, 8);
            iRet = calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, Macbuf, KeyMode.Encrypt);
            if (iRet != 0) {
                return iRet;
            }
            android.util.Log.d("calcMac", "BcdToAsc des Macbuf" + ByteUtils.bytes2HexString(Macbuf));
            Arrays.fill(buf, (byte)0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);


            // Combines the first ciphertext with the second half of the expanded XOR result.
            for (int k = 0; k < 8; k++) {
                buf[k] = (byte)(buf[k] ^ tmpbuf[8 + k]);
            }

            android.util.Log.d("calcMac", "^= buf" + ByteUtils.bytes2HexString(buf));
            Arrays.fill(Macbuf, (byte)0);
            iRet = calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, Macbuf, KeyMode.Encrypt);
            android.util.Log.d("calcMac", "BcdToAsc des 2 Macbuf" + ByteUtils.bytes2HexString(Macbuf));
            if (iRet != 0) {
                return iRet;
            }

            Arrays.fill(buf, (byte)0);
            System.arraycopy(Macbuf, 0, buf, 0, 8);

            Arrays.fill(tmpbuf, (byte)0);
            ByteUtils.bcd2Asc(tmpbuf, buf, 16);
            android.util.Log.d("calcMac", "BcdToAsc des result Macbuf" + ByteUtils.bytes2HexString(tmpbuf));
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
        } else {
            return -2;
        }
        return 0;
    }



    /**
     * Encrypts inlen bytes of indata with PIN key pinkey_n into pin_block, using an all-zero start
     * value, and returns the SEManager code.
     */
    public static int Urovo_PciGetPin(int pinkey_n, int inlen, byte[] indata, byte[] pin_block, byte mode) {

        byte[] reslen = new byte[1];
        byte[] dStartValue = new byte[8];
        Arrays.fill(dStartValue, (byte)0);

        int iRet = se.encryptData(DeskeyModel.PINKEY, pinkey_n, 1, dStartValue, 8, 0, indata, inlen, pin_block, reslen);
        return iRet;
    }
}
