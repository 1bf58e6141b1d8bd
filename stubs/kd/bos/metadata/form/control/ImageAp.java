// Stand-in for the platform (absent here): the design of an image control, turned into an Image control.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;

public class ImageAp {

    private String key;
    private String imageKey;
    private LocaleString width;
    private LocaleString height;
    private boolean clickable;

    public void setKey(String key) {
        this.key = key;
    }

    public void setImageKey(String imageKey) {
        this.imageKey = imageKey;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public Control createControl() {
        Image image = new Image();
        image.setKey(key);
        image.setUrl(imageKey);
        return image;
    }
}
