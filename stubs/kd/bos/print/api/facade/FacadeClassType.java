// Stand-in for the platform (absent here): kinds of extension classes the print module looks up.
package kd.bos.print.api.facade;

public enum FacadeClassType {
    PRINT_SERVICE
}
