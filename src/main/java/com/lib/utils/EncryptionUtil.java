/*
 * Runs card-data cryptography through the secure element wrapper SEUtil: it encrypts part of a
 * magnetic track, builds and encrypts a PIN block bound to the card number, and computes an 8-byte
 * MAC in one of four modes. Each operation passes 8-byte blocks to SEUtil.calcDes with a key type
 * and key index, so the matching key must already be loaded at that index. encryptMac opens and
 * closes the secure element itself. encryptTack and encryptPin call neither init nor close, so
 * pairing those calls is left to the caller through this class's init and close. extractPAN
 * supplies the card-number field that encryptPin XORs into the PIN block.
 */
package com.lib.utils;

import android.content.Context;

import com.lib.constant.DatasStruct.DeskeyModel;
import com.lib.constant.DatasStruct.KeyMode;
import com.lib.log.Log;

import java.util.Arrays;

public class EncryptionUtil {
    //初始化Key
    public static void init() {
        SEUtil.init();

    }

    //关闭Key
    public static void close() {
        SEUtil.close();
    }

    //加密磁道
    public static int encryptTack(int tpkIndex, String strTrack, String[] strTrackOut, int iTrackNum,
                                  Context context) throws Exception {
        // The encrypted field is the 16 characters just before the final two, so a track under 18
        // characters has no such field and returns -1.
        int TckLen = strTrack.length();
        if (TckLen < 18) {
            return -1;
        }

        // Worked example: a 37-character track 2 becomes 38 characters, characters 20 to 35 are
        // encrypted, characters 36 and 37 are kept, and the truncation to 37 below drops the added
        // '0' again.
        if (TckLen % 2 == 1) {
            ++TckLen;
            strTrack += "0";  //If the length of track string is odd,add a "0" character at the end //奇数加0
        }
        byte[] AscBuf = new byte[17];
        byte[] BcdBuf = new byte[9];//BCD转变
        byte[] EncBuf = new byte[9];

        //get plain text, 取出16位asc密
        System.arraycopy(strTrack.getBytes(), TckLen - 18, AscBuf, 0, 16);

        ByteUtils.asc2Bcd(BcdBuf, AscBuf, 16);//转bcd
        int ret = 0;
        // Only the 8 packed bytes are encrypted, under the data-encryption key at tpkIndex; any
        // nonzero result returns -2 and leaves strTrackOut untouched.
        ret = SEUtil.calcDes(DeskeyModel.ENCRPTKEY, (byte) tpkIndex, 8, BcdBuf, EncBuf, KeyMode.Encrypt);//加密

        Log.printLog("磁道加密  ped.Urovo_PciDes ret: " + ret);
        if (ret != 0) {
            return -2;
        }
        // Zeroing first leaves byte 16 as NUL after the 16 characters are written, and trim() in
        // the splice below strips it, so exactly 16 characters go back into the track.
        Arrays.fill(AscBuf, (byte) 0x00);
        ByteUtils.bcd2Asc(AscBuf, EncBuf, 16);

        // The rebuilt track is the untouched prefix, the 16 encrypted characters and the original
        // last two characters, so it has the padded length.
        strTrackOut[0] = strTrack.substring(0, TckLen - 18) + new String(AscBuf).trim()
                + strTrack.substring(TckLen - 2);
        // The caps of 37 and 104 apply only to track numbers 2 and 3, and they also remove the pad
        // character added for odd input; other track numbers are returned uncut.
        if ((iTrackNum == 2) && (strTrackOut[0].length() > 37)) {

            strTrackOut[0] = strTrackOut[0].substring(0, 37);
        }
        if ((iTrackNum == 3) && (strTrackOut[0].length() > 104)) {
            strTrackOut[0] = strTrackOut[0].substring(0, 104);
        }
        return 0;//SUCCESSS
    }

    //加密密码（根据卡号加密）
    public static String encryptPin(String PinD, String cardNo, Context context, int pinkIndex) throws Exception {
        byte[] PAN = new byte[17];
        byte[] cardNoBytes = cardNo.getBytes();
        byte[] card_buf = new byte[16];
        // A card number outside 13 to 19 digits gives no PAN field, and null comes back.
        int iRet = extractPAN(cardNoBytes, PAN);
        if (iRet != 0) {
            return null;
        }
        ByteUtils.asc2Bcd(card_buf, PAN, 16);
        byte[] pin = PinD.getBytes();
        byte[] pin_buf = new byte[17];
        byte[] enpin_buf = new byte[8];
        byte[] buf = new byte[20];
        int j = 0;
        // The block is the PIN length as a binary count followed by the PIN digits padded with
        // 'F'; for PIN "123456" it is 06 12 34 56 FF FF FF FF.
        pin_buf[0] = (byte) pin.length;//密码位数
        System.arraycopy(pin, 0, buf, 0, pin.length);
        // 不足位数用‘F’补齐
        int n = pin.length;
        for (int i = n; i < 17; i++) {
            buf[i] = (byte) 'F';
        }
        byte[] tempbuff = new byte[7];
        // Only the first 14 characters are packed into the 7 bytes after the length byte, so at
        // most 14 PIN digits reach the block.
        ByteUtils.asc2Bcd(tempbuff, buf, 14);
        System.arraycopy(tempbuff, 0, pin_buf, 1, 7);
        // card_buf ends up holding the XOR of the PAN block and the PIN block, and that 8-byte
        // result is what gets encrypted.
        ByteUtils.do_xor_urovo(card_buf, pin_buf, 8);

        //加密
        Arrays.fill(enpin_buf, (byte) 0);
        System.arraycopy(card_buf, 0, enpin_buf, 0, 8);
        byte[] pin_out = new byte[8];

        iRet = SEUtil.calcDes(DeskeyModel.PINKEY, pinkIndex, 8, enpin_buf, pin_out, KeyMode.Encrypt);
        if (iRet == 0) {
            byte[] byteArray = new byte[16];
            // The 8 encrypted bytes come back as 16 hex characters; a failed calcDes returns null
            // instead.
            ByteUtils.bcd2Asc(byteArray, pin_out, 16);
            String strout = new String(byteArray);
            return strout;
        } else {
            return null;
        }

    }

    //加密MAC
    public static int encryptMac(byte KeyIdx, short DataInLen, byte[] DataIn, byte[] MacOut, byte mode, Context context)
            throws Exception {
        byte[] buf = new byte[17];
        byte[] tmpbuf = new byte[17];
        int iRet = 0;

        // The 8 spare zero bytes let a final partial block read as zero-padded without running
        // past the array; DataInLen 20 gives 3 blocks whose last 4 bytes are zero.
        byte[] inbuf = new byte[DataInLen + 8];
        byte[] Macbuf = new byte[9];

        System.arraycopy(DataIn, 0, inbuf, 0, DataInLen);//源数据

        // Every branch below, including an unknown mode, calls SEUtil.close before returning, and
        // MacOut is written only on success, so it must hold at least 8 bytes.
        SEUtil.init();

        // 按8字节分组，不足一组的按一组计算
        int blockCount;
        if ((DataInLen % 8) != 0) {
            blockCount = DataInLen / 8 + 1;
        } else {
            blockCount = DataInLen / 8;
        }

        if (mode == 0x00) {//所有分组异或后加密一次计算mac
            Arrays.fill(buf, (byte) 0x00);
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                buf[8] = 0;
            }

            byte[] plainbuf = new byte[16];
            System.arraycopy(buf, 0, plainbuf, 0, 8);
            // A failed calcDes in any MAC mode closes the secure element and returns its code.
            iRet = SEUtil.calcDes(DeskeyModel.MACKEY, KeyIdx, 8, plainbuf, tmpbuf, KeyMode.Encrypt);
            if (iRet != 0) {
                SEUtil.close();
                return iRet;
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return 0x00;
        } else if (mode == 0x01) {//逐组异或上一组结果后加密计算Mac
            buf = new byte[8];
            tmpbuf = new byte[8];
            Arrays.fill(buf, (byte) 0x00);
            Arrays.fill(tmpbuf, (byte) 0x00);
            // Modes 0x01 and 0x11 chain the blocks: each block is XORed with the previous cipher
            // output, starting from zeros, and encrypted, so the MAC is the last block's cipher
            // output.
            for (int i = 0; i < blockCount; i++) {
                System.arraycopy(tmpbuf, 0, buf, 0, 8);
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                iRet = SEUtil.calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, tmpbuf, KeyMode.Encrypt);
                if (iRet != 0) {
                    SEUtil.close();
                    return iRet;
                }
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return 0x00;
        } else if (mode == 0x11) {//与0x01相同的方式计算Mac
            // This branch differs from mode 0x01 only in using 16-byte buffers, of which just the
            // first 8 bytes are filled and read.
            buf = new byte[16];
            tmpbuf = new byte[16];
            Arrays.fill(buf, (byte) 0x00);
            Arrays.fill(tmpbuf, (byte) 0x00);
            for (int i = 0; i < blockCount; i++) {
                System.arraycopy(tmpbuf, 0, buf, 0, 8);
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
                iRet = SEUtil.calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, tmpbuf, KeyMode.Encrypt);
                if (iRet != 0) {
                    SEUtil.close();
                    return iRet;
                }
            }
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return 0x00;
        } else if (mode == 0x10) {//银联ECB方式计算Mac
            // The new zero-filled array is the starting value for XORing all blocks together, as
            // in mode 0x00.
            buf = new byte[8];
            for (int i = 0; i < blockCount; i++) {
                for (int k = 0; k < 8; k++) {
                    buf[k] ^= inbuf[i * 8 + k];
                }
            }
            // The 8-byte XOR result becomes 16 hex characters; the first 8 are encrypted, that
            // output is XORed with the last 8, the result is encrypted again, and the first 8 hex
            // characters of the final output form the MAC.
            ByteUtils.bcd2Asc(tmpbuf, buf, 16);
            tmpbuf[16] = 0x00;

            System.arraycopy(tmpbuf, 0, buf, 0, 8);

            iRet = SEUtil.calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, Macbuf, KeyMode.Encrypt);

            Log.printLog("1GetMac()->Urovo_PciDes():" + iRet);
            Log.printLogHex("Macbuf:", Macbuf, 8);
            if (iRet != 0) {
                SEUtil.close();
                return iRet;
            }

            Arrays.fill(buf, (byte) 0x00);
            System.arraycopy(Macbuf, 0, buf, 0, 8);

            for (int k = 0; k < 8; k++) {
                buf[k] ^= tmpbuf[8 + k];
            }

            Arrays.fill(Macbuf, (byte) 0x00);

            iRet = SEUtil.calcDes(DeskeyModel.MACKEY, KeyIdx, 8, buf, Macbuf, KeyMode.Encrypt);
            Log.printLog("2GetMac()->Urovo_PciDes():" + iRet);
            Log.printLogHex("Macbuf", Macbuf, 8);
            if (iRet != 0) {
                SEUtil.close();
                return iRet;
            }

            Arrays.fill(buf, (byte) 0x00);

            System.arraycopy(Macbuf, 0, buf, 0, 8);
            Arrays.fill(tmpbuf, (byte) 0x00);
            ByteUtils.bcd2Asc(tmpbuf, buf, 16);
            // In this mode MacOut receives ASCII hex characters, unlike the raw cipher bytes of
            // the other modes.
            System.arraycopy(tmpbuf, 0, MacOut, 0, 8);
            SEUtil.close();
            return 0x00;
        } else {
            // An unrecognised mode returns -2 without touching MacOut.
            SEUtil.close();
            return -2;
        }
    }

    //取卡号去掉末位校验位后的右12位，前补"0000"，卡号长度不在13~19位时返回错误码
    public static int extractPAN(byte[] carno, byte[] pan) {
        int len = carno.length;

        if ((len < 13) || (len > 19)) {
            return -2031;
        }
        // pan must hold at least 16 bytes; for a 16-digit number, digits at indexes 3 to 14 are
        // copied after four '0' bytes, leaving out the last digit.
        Arrays.fill(pan, (byte) 0x30);
        System.arraycopy(carno, len - 13, pan, 4, 12);
        return 0;//SUCCESS;
    }
}
