// Stand-in for the platform (absent here): an image shown from a URL.
package kd.bos.form.control;

public class Image extends Control {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
