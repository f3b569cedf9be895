/*
 * Integer message codes reported by card reading, PIN pad and external device operations. The high
 * byte names the source: 0x01, 0x02 and 0x04 match the MSR, IC and RFID bits of CardTypeConstant,
 * 0x10 is the PIN pad, 0x20 the external devices and 0xFF the reader as a whole. The low byte
 * gives the outcome, e.g. MSG_IC_ERR_SELECTAPP = 0x0200 | 0xE1 = 0x02E1.
 */
package com.lib.card.constant;

/**
 * For IC and RFID, low bytes 0x02 to 0x05 mark steps that succeeded, 0xE1 to 0xE8 mark failures at
 * a given step, and 0xED asks for the card to be removed. Across sources, 0xEE is a timeout and
 * 0xEF a general failure. The plain reader codes 0x0100, 0x0200 and 0x0400 have a zero low byte.
 * Masking any code with 0xFF00 gives its source, and masking with 0xFF gives its outcome.
 */
public class MessageConstant
{
    /**
     * 磁条卡读取成功
     */
    public static final int MSG_READER_MSR = 0x0100;

    /**
     * IC卡操作成功
     */
    public static final int MSG_READER_IC = 0x0200;

    /**
     * RFID卡操作成功
     */
    public static final int MSG_READER_RFID = 0x0400;

    /**
     * 读卡操作超时
     */
    public static final int MSG_READER_ERR_TIMEOUT = 0xFFEE;

    /**
     * 读卡操作失败
     */
    public static final int MSG_READER_ERR_GENERAL = 0xFFEF;

    /**
     * IC卡初始化成功
     */
    public static final int MSG_IC_GET_CARDNO_OK = 0x0200 | 0x02;

    /**
     * IC卡数据读取成功
     */
    public static final int MSG_IC_GET_DATA_OK = 0x0200 | 0x03;

    /**
     * IC卡5-1,选择PSE失败
     */
    public static final int MSG_IC_ERR_SELECTAPP = 0x0200 | 0xE1;

    /**
     * IC卡5-1,应用初始化失败
     */
    public static final int MSG_IC_ERR_APPINIT = 0x0200 | 0xE2;

    /**
     * IC卡5-2,读取应用数据
     */
    public static final int MSG_IC_ERR_READAPPDATA = 0x0200 | 0xE3;

    /**
     * IC卡5-3,脱机数据认证
     */
    public static final int MSG_IC_ERR_OFFDATAAUTH = 0x0200 | 0xE4;

    /**
     * IC卡5-4,处理限制
     */
    public static final int MSG_IC_ERR_RESTRICT = 0x0200 | 0xE5;

    /**
     * IC卡5-5,持卡人验证
     */
    public static final int MSG_IC_ERR_CARDHOLDERAUTH = 0x0200 | 0xE6;

    /**
     * IC卡5-6,终端风险管理
     */
    public static final int MSG_IC_ERR_TRMLRISKMNG = 0x0200 | 0xE7;

    /**
     * IC卡5-7,终端行为分析
     */
    public static final int MSG_IC_ERR_TRMLACTION = 0x0200 | 0xE8;

    //请取卡
    public static final int MSG_IC_ERR_PUSHOUT_CARD = 0x0200 | 0xED;

    /**
     * IC读卡流程异常
     */
    public static final int MSG_IC_ERR_GENERAL = 0x0200 | 0xEF;

    /**
     * RFID卡初始化成功
     */
    public static final int MSG_RFID_GET_CARDNO_OK = 0x0400 | 0x02;

    /**
     * RFID卡数据读取成功
     */
    public static final int MSG_RFID_GET_DATA_OK = 0x0400 | 0x03;

    /**
     * RFID卡余额查询成功
     */
    public static final int MSG_RFID_GET_BALANCE_OK = 0x0400 | 0x04;

    /**
     * RFID卡电子现金消费成功
     */
    public static final int MSG_RFID_EC_SALE_OK = 0x0400 | 0x05;

    /**
     * 处理获取RFID卡数据的预处理流程失败
     */
    public static final int MSG_RFID_ERR_PRE_PROCESS = 0x0400 | 0xE1;

    /**
     * 处理执行RFID交易类型的流程失败
     */
    public static final int MSG_RFID_ERR_NORMAL_PROCESS = 0x0400 | 0xE2;

    /**
     * 请取卡
     */
    public static final int MSG_RFID_ERR_PUSHOUT_CARD = 0x0400 | 0xED;

    /**
     * RFID读卡流程异常
     */
    public static final int MSG_RFID_ERR_GENERAL = 0x0400 | 0xEF;

    /**
     * 密码键盘的数字按键按下
     */
    public static final int MSG_PINPAD_INPUT_NUMBER = 0x1001;

    /**
     * 密码键盘的“确认”键按下
     */
    public static final int MSG_PINPAD_INPUT_ENTER = 0x1002;

    /**
     * 密码键盘的“取消”键按下
     */
    public static final int MSG_PINPAD_INPUT_CANCEL = 0x1003;

    /**
     * 密码键盘输入超时
     */
    public static final int MSG_PINPAD_ERR_TIMEOUT = 0x10EE;

    /**
     * 密码键盘操作失败
     */
    public static final int MSG_PINPAD_ERR_GENERAL = 0x10EF;

    /**
     * 外围设备列表获取成功
     */
    public static final int MSG_EXTPOS_GET_LIST = 0x2001;

    /**
     * 获取指定设备连接信息成功
     */
    public static final int MSG_EXTPOS_GET_CONN_INFO = 0x2002;

    /**
     * 外围设备操作异常
     */
    public static final int MSG_EXTPOS_ERR_GENERAL = 0x20EF;

}
