// Stand-in for the platform (absent here): the kind of a message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
