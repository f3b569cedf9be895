/*
 * Mutable carrier for one card transaction. Card type, timeout, transaction type, PIN flag and key
 * index go in, and response fields 38, 39 and 55 come back as raw bytes, alongside PIN, amount and
 * trace number strings. Every field is public and also has a plain getter and setter, and
 * getTraceNum is the only accessor that filters its value.
 */
package com.lib.card;

import android.text.TextUtils;

public class TransInfo
{
    public int cardType;

    public long timeOut;

    public int transType;

    public boolean hasPwd;

    public int mkIndex;

    public byte[] respField38;

    public byte[] respField39;

    public byte[] respField55;

    /**
     * 密码
     */
    public String pwd;

    /**
     * 金额
     */
    public String amount;

    /**
     * 流水号
     */
    public String TraceNum;

    public void setCardType(int cardType)
    {
        this.cardType = cardType;
    }

    public int getCardType()
    {
        return cardType;
    }

    public void setTimeOut(long timeOut)
    {
        this.timeOut = timeOut;
    }

    public long getTimeOut()
    {
        return timeOut;
    }

    public void setTransType(int transType)
    {
        this.transType = transType;
    }

    public int getTransType()
    {
        return transType;
    }

    public void setHasPwd(boolean hasPwd)
    {
        this.hasPwd = hasPwd;
    }

    public boolean getHasPwd()
    {
        return hasPwd;
    }

    /**
     * setMKIndex/getMKIndex and setMkIndex/getMkIndex (below) read and write the same mkIndex
     * field, so either pair can be used.
     */
    public void setMKIndex(int mkIndex)
    {
        this.mkIndex = mkIndex;
    }

    public int getMKIndex()
    {
        return mkIndex;
    }

    /**
     * The response-field setters keep the caller's array reference rather than a copy, so later
     * changes to that array show through the getters.
     */
    public void setRespField38(byte[] respField38)
    {
        this.respField38 = respField38;
    }

    public byte[] getRespField38()
    {
        return respField38;
    }

    public void setRespField39(byte[] respField39)
    {
        this.respField39 = respField39;
    }

    public byte[] getRespField39()
    {
        return respField39;
    }

    public void setRespField55(byte[] respField55)
    {
        this.respField55 = respField55;
    }

    public byte[] getRespField55()
    {
        return respField55;
    }

   public String getTraceNum()
   {
       // Returns "000000" when TraceNum is null or holds a non-digit, e.g. "12a"; a digit-only
       // value such as "001234" comes back unchanged, with no padding or length check.
       if (TraceNum == null)
       {

           return "000000";

       }
       else
       {
           if (TextUtils.isDigitsOnly(TraceNum))
           {
               return TraceNum;
           }
           else
           {
               return "000000";
           }

       }

   }

   public void setTraceNum(String traceNum)
   {
       this.TraceNum = traceNum;
   }

    public int getMkIndex()
    {
        return mkIndex;
    }

    public void setMkIndex(int mkIndex)
    {
        this.mkIndex = mkIndex;
    }

    public String getPwd()
    {
        return pwd;
    }

    public void setPwd(String pwd)
    {
        this.pwd = pwd;
    }

    public String getAmount()
    {
        return amount;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }
}
