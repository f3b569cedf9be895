/*
 * Holds integer error codes and extends nothing, so it cannot be thrown. The SEERR codes are
 * instance fields and need an object to read, while KEY_ERR is static.
 */
package com.lib.constant;

public class PosException
{
    public final int SEERR_COMMAND_CODE_NOT_EXIST = 0x0001;

    public final int SEERR_COMMAND_CODE_LEN = 0x0002;

    public final int SEERR_COMMAND_SEPARATOR = 0x0003;

    public final int SEERR_COMMAND_SEPARATOR_LEN = 0x0004;

    public final int SEERR_COMMAND_CB = 0x0005;

    public final int SEERR_COMMAND_CRC = 0x0006;

    public final int SEERR_MSG_MAG = 0x0007;

    public final int SEERR_MSG_FORMAT = 0x0008;

    /**
     * 密钥错误
     */
    public static final int KEY_ERR = 0x3E9;

}
