// Stand-in for the platform (absent here): the kind of a confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
