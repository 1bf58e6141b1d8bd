// Stand-in for the platform (absent here): kinds of user option parameters.
package kd.bos.param.constant;

public enum UserParaType {
    GRID
}
