// Stand-in for the platform (absent here): holds the export types a print run produces.
package kd.bos.print.api;

public class PrintWork {

    public enum EXP_TYPE {
        EXP_XLS("xls"),
        EXP_SCPT("scpt"),
        EXP_CLIENT("client"),
        EXP_CLIENTPREVIEW("clientpreview"),
        EXP_MOBILEPREVIEW("mobilepreview"),
        EXP_ESCPOS_O("escpos_o");

        private final String code;

        EXP_TYPE(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
