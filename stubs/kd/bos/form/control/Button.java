// Stand-in for the platform (absent here): a button.
package kd.bos.form.control;

public class Button extends Control {
}
