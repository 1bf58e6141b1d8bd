// Stand-in for the platform (absent here): the buttons of a message box.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel,
    YesNo
}
