package kd.bos.form.operate.printop;

/**
 * Kind of print an operation performs: sent to a printer, or shown as a preview (export included).
 */
public enum PrintTypes {
    Print,
    Preview
}
