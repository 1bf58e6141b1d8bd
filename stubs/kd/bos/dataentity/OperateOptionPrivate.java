// Stand-in for the platform (absent here): an OperateOption made by platform code.
package kd.bos.dataentity;

public class OperateOptionPrivate extends OperateOption {
}
