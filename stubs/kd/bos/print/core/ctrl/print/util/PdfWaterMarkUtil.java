// Stand-in for the platform (absent here): the licence here is temporary, so exported PDFs carry a watermark.
package kd.bos.print.core.ctrl.print.util;

import kd.bos.form.watermark.WaterMark;

public class PdfWaterMarkUtil {

    /** The licence is temporary; nothing turns this off. */
    public static boolean checkIsTempLicense() {
        return true;
    }

    public static WaterMark getWaterMark(String formId) {
        WaterMark waterMark = new WaterMark();
        waterMark.setText("TEMPORARY LICENCE");
        return waterMark;
    }
}
