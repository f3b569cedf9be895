/*
 * Nested constant groups: DeskeyModel gives byte codes 0x01 to 0x05 for key kinds, and KeyMode
 * gives int codes for direction and check length.
 */
package com.lib.constant;

public class DatasStruct
{
    public final class DeskeyModel
    {
        public final static byte ENCRPTKEY = 0x01;
        public final static byte PINKEY    = 0x02;
        public final static byte MACKEY   = 0x03;
        public final static byte MASTKEY   = 0x04;
        public final static byte TLK   = 0X05;

    }

    public final class KeyMode
    {
        public final static int Encrypt = 0x01;
        public final static int Decrypt = 0x00;
        /**
         * 0x01 is both Encrypt and Check4Bytes, so a bare value does not show which group it
         * belongs to.
         */
        public final static int Check4Bytes = 0x01;
        public final static int Check2Bytes = 0x02;
        public final static int NoCheck = 0x03;

    }
}
