// Stand-in for the platform (absent here): the answer to a message box (OK answers as Yes; CUSTOM is a link).
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6),
    No(7),
    CUSTOM(8);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
