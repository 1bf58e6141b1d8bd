// Stand-in for the platform (absent here): shows print page images in the client's picture viewer.
package kd.bos.print.business.designer.plugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;

public class PrintResultPlugin {

    public static void showPictureView(IFormView view, String[] srcs, int index) {
        Map<String, Object> param = new HashMap<>(2);
        param.put("urls", Arrays.asList(srcs));
        param.put("index", index);
        view.getService(IClientViewProxy.class).addAction("previewImages", param);
    }
}
