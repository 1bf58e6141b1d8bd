// Stand-in for the platform (absent here): the storage kind and keep time set on a print run.
package kd.bos.print.core.execute;

public class PFileStorageType {
    private final String code;
    private final int timeout;

    public PFileStorageType(String code, int timeout) {
        this.code = code;
        this.timeout = timeout;
    }
}
