// Stand-in for the platform (absent here): how a form is shown.
package kd.bos.form;

public enum ShowType {
    Modal,
    MainNewTabPage
}
