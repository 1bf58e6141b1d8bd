// Stand-in for the platform (absent here): how a mobile list form is opened.
package kd.bos.list;

public class MobileListShowParameter extends ListShowParameter {
}
