// Stand-in for the platform (absent here): a label showing a text.
package kd.bos.form.control;

public class Label extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show(text);
    }
}
