/*
 * Writes working keys delivered at terminal sign-on into the secure element through SEUtil, each
 * one under a master key index. logonWorkKeyForCup unpacks one hex string into PIN, MAC and
 * optional data-encryption keys with their check values and passes each to SEUtil.writeWorkKey.
 * writeWorkKeyFor919 loads a 16-byte key into a test slot, can compare its check value with an
 * expected one, and then stores the key's two 8-byte halves at separate indexes. Both methods open
 * the secure element themselves and close it in a finally block, so it is closed on every return
 * and on exceptions.
 */
package com.lib.utils;

import android.content.Context;

import com.lib.constant.DatasStruct.DeskeyModel;
import com.lib.constant.DatasStruct.KeyMode;
import com.lib.log.Log;

import java.util.Arrays;

class LogonDivKeyUtil {

    //参考标准： 银联签到时写入工作秘钥方法
    protected static int logonWorkKeyForCup(byte[] datas, Context context, int mkIndex, int pinkey, int macIndex, int encryptIndex, int model, int testKeyId) {
        int ret = 0;
        try {
            SEUtil.init();
            byte[] sbcdKeybuff = new byte[16];
            byte[] sbcdMacbuff = new byte[5];
            if (datas.length <= 0) {
                return -1;
            }
            // F62bcd has half as many bytes as datas has characters; its layout is PIN key 0-15,
            // PIN check value 16-19, MAC key 20-27, MAC check value 36-39, then optionally data
            // key 40-55 with check value 56-59. For example, 80 characters give 40 bytes and only
            // two keys.
            byte[] F62bcd = new byte[datas.length / 2];
            ByteUtils.asc2Bcd(F62bcd, datas, datas.length);
            // 写入PIN密钥
            System.arraycopy(F62bcd, 0, sbcdKeybuff, 0, 16);
            // With model 0 the check-value buffer stays all zero, whereas the data-key check value
            // below is copied whatever the model.
            if (model != 0) {
                System.arraycopy(F62bcd, 16, sbcdMacbuff, 0, 4);
            }
            ret = SEUtil.writeWorkKey(DeskeyModel.PINKEY, pinkey, 16, sbcdKeybuff, mkIndex, sbcdMacbuff, model, testKeyId);
            Log.printLogHex("TPK:", sbcdKeybuff, 16);

            Log.printLog("ped.Urovo_PciWriteWorKey()._PINKEY:" + ret);

            // The first nonzero result from writeWorkKey is returned, and the later keys are then
            // not written.
            if (ret != 0) {
                return ret;
            }
            // 写入MAC密钥
            Arrays.fill(sbcdKeybuff, (byte) 0);
            Arrays.fill(sbcdMacbuff, (byte) 0);

            System.arraycopy(F62bcd, 20, sbcdKeybuff, 0, 8);
            if (model != 0) {
                System.arraycopy(F62bcd, 36, sbcdMacbuff, 0, 4);
            }
            ret = SEUtil.writeWorkKey(DeskeyModel.MACKEY, macIndex, 8, sbcdKeybuff, mkIndex, sbcdMacbuff, model, testKeyId);
            Log.printLogHex("MACK:", sbcdKeybuff, 8);
            Log.printLog("ped.Urovo_PciWriteWorKey()._MACKEY:" + ret);
            if (ret != 0) {
                return ret;
            }

            // Data of 40 bytes or fewer stops after the MAC key; data too short for a copied range
            // makes arraycopy throw, which the catch turns into -2.
            if (F62bcd.length <= 40) {
                return 0;
            }
            // 写入数据加密密钥
            Arrays.fill(sbcdKeybuff, (byte) 0);
            Arrays.fill(sbcdMacbuff, (byte) 0);

            System.arraycopy(F62bcd, 40, sbcdKeybuff, 0, 16);
            System.arraycopy(F62bcd, 56, sbcdMacbuff, 0, 4);

            ret = SEUtil.writeWorkKey(DeskeyModel.ENCRPTKEY, encryptIndex, 16, sbcdKeybuff, mkIndex, sbcdMacbuff, model, testKeyId);
            Log.printLogHex("TEK:", sbcdKeybuff, 16);
            Log.printLog("ped.Urovo_PciWriteWorKey():" + ret);

            if (ret != 0) {
                return ret;
            }
            return 0;
        } catch (Exception e) {
            Log.printLog("标准银联签到时写入工作秘钥失败" + e);
            e.printStackTrace();
            return -2;

        } finally {
            SEUtil.close();
        }
    }

    //参考标准： 919签到时写入工作秘钥方法
    protected static int writeWorkKeyFor919(int KeyType, int key_len, byte[] key_data, int mkey_no, byte[] sbcdMacbuff, int iCheckMode, int testKeyid, int macKeyIndexH, int macKeyIndexL) {

        Log.printLog("-----Urovo_PciWriteWorkKey1-----");
        int iRet;


        byte[] sTemp = new byte[33];
        byte[] sbuf = new byte[33];

        SEUtil.init();
        // There is no catch here, so exceptions reach the caller after the finally block closes
        // the secure element.
        try {
            // The whole key is first loaded as a MAC key at testKeyid and then used to encrypt 8
            // zero bytes, which leaves its check value in sbuf.
            iRet = SEUtil.writeKey(DeskeyModel.MACKEY, testKeyid, mkey_no, key_data, key_len);
            if (iRet != 0) {
                return -1;
            }

            Arrays.fill(sTemp, (byte) 0);
            Arrays.fill(sbuf, (byte) 0);
            iRet = SEUtil.calcDes(DeskeyModel.MACKEY, testKeyid, 8, sTemp, sbuf, KeyMode.Encrypt);
            if (iRet != 0) {
                return -1;
            }

            // The check value is compared with sbcdMacbuff over 3 bytes only when iCheckMode is 1;
            // a mismatch returns -1 before the real key slots are written.
            if (iCheckMode == 1) {
                Log.printLog("sbcdMacbuff:" + ByteUtils.bytes2HexString(sbcdMacbuff));
                Log.printLog("sbufMacbuff:" + ByteUtils.bytes2HexString(sbuf).substring(0, 10));
                if (ByteUtils.comparabytes(sbcdMacbuff, sbuf, 3) != 0) {
                    return -1;
                }
            }

            // 分高低8字节写入工作密钥
            byte[] dataH = new byte[8];
            byte[] dataL = new byte[8];
            // key_data must hold at least 16 bytes to supply both halves.
            System.arraycopy(key_data, 0, dataH, 0, 8);
            System.arraycopy(key_data, 8, dataL, 0, 8);
            iRet = SEUtil.writeKey(KeyType, macKeyIndexH, mkey_no, dataH, 8);
            if (iRet != 0) {
                return iRet;
            }
            iRet = SEUtil.writeKey(KeyType, macKeyIndexL, mkey_no, dataL, 8);
            if (iRet != 0) {
                return iRet;
            }
            sbuf = new byte[16];
            // A failed half write returns its code; otherwise the final calcDes gives the result.
            iRet = SEUtil.calcDes(DeskeyModel.MASTKEY, mkey_no, key_len, key_data, sbuf, KeyMode.Decrypt);
            return iRet;
        } finally {
            SEUtil.close();
        }
    }
}
