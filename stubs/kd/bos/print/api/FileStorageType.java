// Stand-in for the platform (absent here): where print files are kept and for how long.
package kd.bos.print.api;

public enum FileStorageType {
    TEMP_FILE("temp", 7200);

    private final String code;
    private final int timeout;

    FileStorageType(String code, int timeout) {
        this.code = code;
        this.timeout = timeout;
    }

    public String getCode() {
        return code;
    }

    /** Seconds a file is kept. */
    public int getTimeout() {
        return timeout;
    }
}
