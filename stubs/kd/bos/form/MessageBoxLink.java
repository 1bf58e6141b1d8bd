// Stand-in for the platform (absent here): a link inside a message text (#{index}).
package kd.bos.form;

public class MessageBoxLink {

    private int index;
    private String text;
    private String url;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return text + (url == null ? "" : " <" + url + ">");
    }
}
