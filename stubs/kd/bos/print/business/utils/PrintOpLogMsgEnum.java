// Stand-in for the platform (absent here): kinds of print operation log lines.
package kd.bos.print.business.utils;

public enum PrintOpLogMsgEnum {
    PRINT_SUCEESS
}
