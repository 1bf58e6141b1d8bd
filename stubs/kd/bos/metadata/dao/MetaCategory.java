// Stand-in for the platform (absent here): kinds of stored metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}
