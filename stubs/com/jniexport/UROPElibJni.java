/*
 * Plain stand-in for the terminal's native library: its magnetic, chip and contactless readers
 * and its EMV kernel, which the terminal itself supplies. A run presents the card through the
 * static fields below, and every reading comes from that card; kernel steps succeed while a card
 * is present, and the kernel's decisions are the answers a run sets.
 */
package com.jniexport;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class UROPElibJni {

    /** The swiped track buffer (tag 0xD1/0xD2/0xD3, one length byte, the data); read once. */
    public static volatile byte[] swipedTracks;
    public static volatile boolean iccInserted;
    public static volatile boolean piccInField;
    /** The chip's data objects, by tag. */
    public static final Map<Integer, byte[]> chipTags = new LinkedHashMap<>();

    /** The kernel's answers. */
    public static volatile int cvmResult;
    public static volatile int riskResult;
    public static volatile int qpbocResult;
    public static volatile int pinCount;
    public static volatile String certType = "";
    public static volatile String certNo = "";
    public static volatile int scriptResult;

    /** What the kernel was given, and the state of the readers (bits as in CardTypeConstant) and of its log. */
    public static volatile int pinCVR = -1;
    public static volatile byte[] offlinePin;
    public static volatile int openReaders;
    public static volatile int logOut;

    private static int present() {
        return (iccInserted || piccInField) ? 0 : -1;
    }

    private static int open(int reader, boolean on) {
        openReaders = on ? (openReaders | reader) : (openReaders & ~reader);
        return 0;
    }

    public static int GMax3250Open() { return 0; }
    public static int GMax3250Close() { return 0; }
    public static int SleepEnableSuspend(int enable) { return 0; }
    public static int PEDatasInit() { return 0; }

    public static int LogOutEnable(int enable) {
        logOut = enable;
        return 0;
    }

    public static int MagCardOpen() { return open(0x100, true); }
    public static int MagCardClose() { return open(0x100, false); }
    public static int ICCOpen() { return open(0x200, true); }
    public static int ICCClose() { return open(0x200, false); }
    public static int PIccOpen() { return open(0x400, true); }
    public static int PIccClose() { return open(0x400, false); }

    public static int MagCardCheck(byte[] strip) {
        if ((openReaders & 0x100) == 0) {
            return -1;
        }
        strip[0] = (byte) (swipedTracks != null ? 1 : 0);
        return 0;
    }

    public static int MagCardGetTracks(byte[] tracks) {
        byte[] swiped = swipedTracks;
        if ((openReaders & 0x100) == 0 || swiped == null) {
            return -1;
        }
        swipedTracks = null;
        System.arraycopy(swiped, 0, tracks, 0, swiped.length);
        return 0;
    }

    public static int ICCCheck(byte[] iccInfo) {
        if ((openReaders & 0x200) == 0 || !iccInserted) {
            return -1;
        }
        iccInfo[0] = 1;
        return 0;
    }

    public static int PIccCheck() {
        return ((openReaders & 0x400) != 0 && piccInField) ? 0 : -1;
    }

    public static int initTrans(byte cardMode, byte flow, byte ectsi, byte cardisSM, byte t9c, byte forceOnline, byte[] amount) {
        return present();
    }

    public static int CreateAppLists() { return present(); }
    public static int GetManyApps(byte[] apps) { return present() == 0 ? 1 : 0; }
    public static int AppSel(int index) { return present(); }
    public static int ReadApp() { return present(); }
    public static int CardAuth() { return present(); }
    public static int ProcRestric() { return present(); }
    public static int CVMStart() { return cvmResult; }
    public static int CheckPinCnt() { return pinCount; }
    public static int ProcRiskActAnalyse() { return riskResult; }
    public static int QPbocFDDA() { return qpbocResult; }
    public static int GetScriptOK() { return scriptResult; }

    public static int GetCert(byte[] type, byte[] no) {
        System.arraycopy(certType.getBytes(), 0, type, 0, certType.length());
        System.arraycopy(certNo.getBytes(), 0, no, 0, certNo.length());
        return 0;
    }

    public static int SetPinCVR(int flag) {
        pinCVR = flag;
        return present();
    }

    public static int ProcOfflinePlantPin(byte[] pin, int len) {
        offlinePin = Arrays.copyOf(pin, len);
        return present();
    }

    public static int SetRspCodeEmvData(byte[] data, int len) { return present(); }
    public static int SetAuthCodeEmvData(byte[] data, int len) { return present(); }
    public static int SetProcF55(byte[] data, int len) { return present(); }

    /** The value of the tag; its length, or 0 when the chip has no such tag. */
    public static int GetTlv(int tag, byte[] out) {
        byte[] value = chipTags.get(tag);
        if (value == null) {
            return 0;
        }
        System.arraycopy(value, 0, out, 0, value.length);
        return value.length;
    }

    /** Tag, length and value, as a GET DATA command answers; 0 when the chip has no such tag. */
    public static int GetDataCmd(int tag, byte[] out) {
        if (!chipTags.containsKey(tag)) {
            return 0;
        }
        byte[] tlv = tlv(tag);
        System.arraycopy(tlv, 0, out, 0, tlv.length);
        return tlv.length;
    }

    public static int GetF55ForOnlineTx(byte[] out, int[] len) {
        len[0] = allTlvs(out);
        return 0;
    }

    public static int GetF55ForScript(byte[] out, int[] len) {
        len[1] = allTlvs(out);
        return 0;
    }

    private static int allTlvs(byte[] out) {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (Integer tag : chipTags.keySet()) {
            all.writeBytes(tlv(tag));
        }
        System.arraycopy(all.toByteArray(), 0, out, 0, all.size());
        return all.size();
    }

    private static byte[] tlv(int tag) {
        byte[] value = chipTags.get(tag);
        ByteArrayOutputStream tlv = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            tlv.write(tag >> 8);
        }
        tlv.write(tag);
        if (value.length > 0x7F) {
            tlv.write(0x81);
        }
        tlv.write(value.length);
        tlv.writeBytes(value);
        return tlv.toByteArray();
    }
}
