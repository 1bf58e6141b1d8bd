// Stand-in for the platform (absent here): a view shown on a mobile device.
package kd.bos.form;

public interface IMobileView extends IFormView {
}
