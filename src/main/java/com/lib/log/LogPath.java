/*
 * Sets the shared log, error and UROPE directory paths and creates any directory that is missing.
 * Log reads logfile from here, so until createFile runs, Log uses its own default path.
 */
package com.lib.log;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;

public class LogPath
{
    public static String logfile = "";

    public static String errfile = "";

    public static String uropefile = "";

    public static void createFile(Context context, String logPath, String errPath)
    {
        try
        {

            // A null or empty argument selects the built-in default, so callers can pass null to
            // keep it.
            if (TextUtils.isEmpty(logPath))
            {
                logfile = "/storage/sdcard0/pos/acmepos/log/";
            }
            else
            {
                logfile = logPath;
            }

            if (TextUtils.isEmpty(errPath))
            {
                errfile = "/storage/sdcard0/pos/acmepos/err/";

            }
            else
            {
                errfile = errPath;
            }

            uropefile = Environment.getExternalStorageDirectory().getPath() + "/UROPE";
            File files = new File(logfile);

            File errfiles = new File(errfile);
            File uropefiles = new File(uropefile);

            if (!files.exists())
            {
                files.mkdirs();
            }

            if (!errfiles.exists())
            {
                errfiles.mkdirs();
            }

            if (!uropefiles.exists())
            {
                uropefiles.mkdirs();
            }

            String cmd = "chmod 777 " + files.getAbsolutePath();
            String cmd2 = "chmod 777 " + errfiles.getAbsolutePath();

            Runtime.getRuntime().exec(cmd).waitFor();
            Runtime.getRuntime().exec(cmd2).waitFor();
        }
        catch (Exception e)
        {
            // Any exception is printed and swallowed, and fields assigned before it keep their new
            // values.
            e.printStackTrace();
        }
    }
}
