// Stand-in for the platform (absent here): how a message from a print extension is shown.
package kd.bos.print.api.facade.param;

public enum ShowMsgEnum {
    SUCCESS, ERROR
}
