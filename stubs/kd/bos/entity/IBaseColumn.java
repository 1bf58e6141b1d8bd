// Stand-in for the platform (absent here): the common type of grid columns.
package kd.bos.entity;

public interface IBaseColumn {
}
