/*
 * Writes debug lines to logcat and to daily, size-capped text files. printLog takes the directory
 * from LogPath and names the file from today's date plus the shared static fileIndex. It prunes
 * old files before creating a new one, appends a timestamped line, and moves to the next index
 * once the file reaches maxLength.
 */
package com.lib.log;

import android.text.TextUtils;

import com.lib.utils.ByteUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log
{
    /**
     * Size threshold in bytes, checked after each write. Once it is reached, later writes go to
     * the next numbered file, so a file can end one write past it.
     */
    private static int maxLength = 3276750;

    private static int fileIndex = 1;

    /**
     * printLog prunes only when the directory already lists at least maxNum + 2 = 17 entries. It
     * then deletes files dated maxNum days back or earlier.
     */
    private static int maxNum = 15;

    private static String logfile = "/storage/sdcard0//pos/acmepos/log/";

    private static boolean logDebug = true;

    public static String dataFormat(String format)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date();
        return sdf.format(date);
    }

    public static String dataFormat(String format, long currmiss)
    {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        Date date = new Date(currmiss);
        return sdf.format(date);
    }

    public static void setLogDebug(boolean flag)
    {
        logDebug = flag;
    }

    /**
     * Expands len bytes into a 2*len-byte buffer through ByteUtils.bcd2Asc, e.g. len 3 gives six
     * characters, and logs them after the prefix.
     */
    public static void printLogHex(String write_str, byte[] BCD, int len)
    {
        byte[] ASC = new byte[len * 2];
        ByteUtils.bcd2Asc(ASC, BCD, len * 2);
        String str = new String(ASC);
        printLog(write_str + str);
    }

    public static void printLog(String write_str)
    {
        if (!logDebug)
        {
            return;
        }

        // When LogPath.logfile is set, it replaces the default on every call, so a later
        // LogPath.createFile takes effect at once.
        if (!TextUtils.isEmpty(LogPath.logfile))
        {
            logfile = LogPath.logfile;
        }
        android.util.Log.e("posLog", write_str);
        File dir = new File(logfile);

        if (!dir.exists())
        {
            dir.mkdirs();
        }

        File[] files = dir.listFiles();

        if (files != null && files.length > 0)
        { // 文件夹内有文件

            // Only the last entry returned by listFiles is checked. If it was modified on another
            // day, the index restarts at 1 for today's file.
            String lastTime = dataFormat("yyyy-MM-dd", files[files.length - 1].lastModified());

            if (!lastTime.equals(dataFormat("yyyy-MM-dd")))
            {

                fileIndex = 1;
            }
        }

        File file = new File(logfile, dataFormat("yyyy-MM-dd") + "log" + fileIndex + ".txt");

        if (!file.exists())
        {

            try
            {
                if (files != null && files.length >= maxNum + 2)
                {
                    deleteExpiredLog(maxNum);
                }
                file.createNewFile();
            }
            catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }

        // Each entry is "[ timestamp ]", a carriage return, the message, then CR LF. I/O failures
        // below are printed and swallowed rather than passed to the caller.
        String writeString = "[ " + dataFormat("yyyy-MM-dd HH:mm:ss") + " ] " + "\r" + write_str;

        try
        {

            try (FileOutputStream fos = new FileOutputStream(file, true))
            {
                byte[] bytes = (writeString + "\r\n").getBytes();

                fos.write(bytes);
            }

        }
        catch (FileNotFoundException e1)
        {

            e1.printStackTrace();

        }
        catch (IOException e)
        {

            e.printStackTrace();

        }
        catch (Exception e)
        {
            e.printStackTrace();

        }

        if (file.length() >= maxLength)
        {
            fileIndex++;
        }

    }

    public static void deleteExpiredLog(int days)
    {

        if (!TextUtils.isEmpty(LogPath.logfile))
        {
            logfile = LogPath.logfile;
        }

        // For example, days 15 gives a cut-off 1,296,000,000 ms before now.
        long expiredTime = System.currentTimeMillis() - (86400000L * days);

        String expiredDate = dataFormat("yyyy-MM-dd", expiredTime);

        File dir = new File(logfile);

        File[] files = dir.listFiles();

        if (files != null && files.length > 0)
        {

            for (int i = 0; i < files.length; i++)
            {

                String fileName = files[i].getName();

                if (fileName.length() >= 10)
                {

                    String logDate = fileName.substring(0, 10);

                    // The fixed-width yyyy-MM-dd prefix sorts as text in date order, so a plain
                    // string comparison finds files dated on or before the cut-off. Any name of 10
                    // or more characters is compared this way, whatever it contains.
                    if (logDate.compareToIgnoreCase(expiredDate) <= 0)
                    {

                        // 文件名中的日期不晚于过期日期，则删除该文件
                        files[i].delete();

                    }
                }
            }
        }
        else
        {

            return;
        }
    }

}
