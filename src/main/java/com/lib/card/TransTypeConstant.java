/*
 * Integer codes for card transaction types, in a package-private class, so only classes in
 * com.lib.card can read them.
 */
package com.lib.card;

/**
 * Several codes share a value: EC_SALE_OFFLINE and PREAUTH_COMPLETE are both 0x42, IC_SALE_OFFLINE
 * and PREAUTH_SETTLEMENT are both 0x43, and EC_CASH_BALANCE and PREAUTH_COMPLETE_VOID are both
 * 0x44. A switch cannot list both codes of a pair as separate cases, and a stored code alone does
 * not say which one was meant. EC_ASSIGN_LOAD is the only code wider than one byte.
 */
class TransTypeConstant
{
    // 余额查询
    protected static final int BALANCE = 0x00;

    // 消费
    protected static final int SALE = 0x10;

    // 消费撤销
    protected static final int VOID = 0x11;

    // 退货
    protected static final int REFUND = 0x12;

    // 分期
    protected static final int INSTALLMENT = 0x20;

    // 分期撤销
    protected static final int INSTALLMENT_VOID = 0x21;

    // 预授权
    protected static final int PREAUTH = 0x40;

    // 预授权撤销
    protected static final int PREAUTH_CANCEL = 0x41;

    // 预授权完成
    protected static final int PREAUTH_COMPLETE = 0x42;

    // 预授权完成通知
    protected static final int PREAUTH_SETTLEMENT = 0x43;

    // 预授权完成撤销
    protected static final int PREAUTH_COMPLETE_VOID = 0x44;

    // 电子现金消费(联机)
    protected static final int EC_SALE_ONLINE = 0x80;

    // 电子现金查询余额（联机）
    protected static final int EC_BALANCE_ONLINE = 0x86;

    // PBOC复合命令
    protected static final int EC_PREAUTH_ONLINE = 0x87;
    
    // PBOC复合命令
    protected static final int EC_VOID_ONLINE = 0x88;
    
    // PBOC复合命令
    protected static final int EC_REFUND_ONLINE = 0x89;
    
    // 电子现金分期
    protected static final int EC_INSTALLMENT_ONLINE = 0x90;

    // 电子现金消费(脱机)
    protected static final int EC_SALE_OFFLINE = 0x42;

    // 电子现金现金余额查询
    protected static final int EC_CASH_BALANCE = 0x44;

    // 电子现金脱机现金充值/圈存 用户标签指定的应用与默认应用相同的情况下使用
    protected static final int EC_CASH_LOAD = 0x83;

    // 电子现金指定账户圈存
    protected static final int EC_ASSIGN_LOAD = 0x7D9;

    // 电子现金非指定账户圈存
    protected static final int EC_UNASSIGN_LOAD = 0x85;

    // IC卡脱机销售
    protected static final int IC_SALE_OFFLINE = 0x43;

    // IC余额查询
    protected static final int IC_CASH_BALANCE = 0x45;

}
