// Stand-in for the platform (absent here): a message a print extension asks the view to show.
package kd.bos.print.api.facade.param;

public class ShowMsg {
    private final ShowMsgEnum type;
    private final String msg;

    public ShowMsg(ShowMsgEnum type, String msg) {
        this.type = type;
        this.msg = msg;
    }

    public ShowMsgEnum getType() {
        return type;
    }

    public String getMsg() {
        return msg;
    }
}
