package com.lib.utils;

import android.content.Context;
import android.device.SEManager;
import android.os.Handler;

public class PinPadUtil {

    protected Handler mHandler = null;

    protected Context mContext = null;

    /**
     * Always returns true; the handler and context are stored for subclasses.
     */
    public boolean init(Handler handler, Context context) {
        boolean ret = true;
        this.mHandler = handler;
        this.mContext = context;

        SEUtil.init();
        return ret;
    }

    public void close() {
        SEUtil.close();
    }

    /**
     *    调用此函数发起一次密码键盘的密码输入请求。
     * @param cardNo 卡号
     * @param mkIndex 密钥索引
     * @param algMode 当前未使用
     * @param timeOut 超时时间
     * @param acceptLength 可接受的PIN长度
     * @param amtAndCard 显示的金额和卡号信息
     * @param soundFlag 当前未使用
     * @param pedInputListener 输入结果回调
     * @return 卡号为空、超时时间不大于0或安全模块拒绝请求时返回false，否则返回true
     */
    public boolean startInputPwd(String cardNo, int mkIndex, int algMode, long timeOut, String acceptLength, String amtAndCard, boolean soundFlag, SEManager.PedInputListener pedInputListener){

        if (cardNo == null || timeOut <= 0) return false;
        // The PIN result arrives through pedInputListener, so a true return means only that the
        // request was accepted.
        return SEUtil.getPinBlock(mkIndex,cardNo,timeOut,pedInputListener,acceptLength,amtAndCard) == 0;

    }

}
