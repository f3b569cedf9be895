/*
 * Bit flags that choose which card readers to enable: MSR is 0x100, IC 0x200 and RFID 0x400. Each
 * combined value is their OR, e.g. MSR_IC = 0x100|0x200 = 0x300, and HAND uses its own bit, 0x800.
 */
package com.lib.card.constant;

public class CardTypeConstant
{
    // 只启用磁条卡读卡
    public static final int MSR = 0x00000100;

    // 只启用IC读卡
    public static final int IC = 0x00000200;

    // 只启用RFID读卡
    public static final int RFID = 0x00000400;

    // 同时启用IC、MSR读卡
    public static final int MSR_IC = 0x00000300;

    // 同时启用MSR、RFID读卡
    public static final int MSR_RFID = 0X00000500;

    // 同时启用MSR、IC、RFID读卡
    public static final int MSR_IC_RFID = 0x00000700;

    // 模拟使用手工输入卡号操作
    public static final int HAND = 0x00000800;
}
