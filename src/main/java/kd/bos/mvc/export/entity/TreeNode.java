package kd.bos.mvc.export.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * Node of a report header tree. The value is a column or a column group; rowspan, colspan and
 * degree (the level, root being 1) are filled by {@link TreeNodeUtil#breadthFirst} for the header
 * cells.
 */
public class TreeNode<T> {

  private T value;
  private TreeNode<T> parent;
  private final List<TreeNode<T>> children = new ArrayList<>(10);
  private boolean root;
  private int rowspan;
  private int colspan;
  private int degree;

  public T getValue() {
    return value;
  }

  public void setValue(T value) {
    this.value = value;
  }

  public TreeNode<T> getParent() {
    return parent;
  }

  public void setParent(TreeNode<T> parent) {
    this.parent = parent;
  }

  public List<TreeNode<T>> getChildren() {
    return children;
  }

  public boolean haveChildren() {
    return !children.isEmpty();
  }

  public boolean isRoot() {
    return root;
  }

  public void setRoot(boolean root) {
    this.root = root;
  }

  public int getRowspan() {
    return rowspan;
  }

  public void setRowspan(int rowspan) {
    this.rowspan = rowspan;
  }

  public int getColspan() {
    return colspan;
  }

  public void setColspan(int colspan) {
    this.colspan = colspan;
  }

  public void setDegree(int degree) {
    this.degree = degree;
  }
}
