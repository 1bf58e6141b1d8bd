/*
 * Turns a report's column definitions into a tree of TreeNode objects and derives the row and
 * column spans needed to lay out a multi-row table header. The buildTree overloads create an
 * artificial root and attach columns and column groups beneath it, recursing through the private
 * overload; hidden plain columns can be filtered out, but groups are always kept. getDepth,
 * getNodeLevel and getNodeAllLeaf measure the tree, and breadthFirst combines them to give every
 * non-root node its rowspan, colspan and degree. getNodeLevel follows parent links, so those links
 * must be set first, which buildTree and setChildrenParent do.
 */
package kd.bos.mvc.export.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;

import org.apache.commons.collections4.CollectionUtils;

/** 树结构工具类 */
public class TreeNodeUtil {

  /**
   * 树结构构造，默认不反转列顺序
   *
   * @param columnGroup 头部
   * @param isOnlyVisible 是否仅包含可见列
   * @return 树根节点
   */
  public static TreeNode buildTree(
      final ReportColumnGroup columnGroup, final boolean isOnlyVisible) {
    return buildTree(columnGroup, isOnlyVisible, false);
  }

  /**
   * 树结构构造
   *
   * @param columnGroup 头部
   * @param isOnlyVisible 是否仅包含可见列
   * @param reverse 是否反转列顺序
   * @return 树根节点
   */
  public static TreeNode buildTree(
      final ReportColumnGroup columnGroup, final boolean isOnlyVisible, final boolean reverse) {
    // A null group yields a null root, which callers must handle before measuring.
    if (columnGroup == null) {
      return null;
    }
    // 顶级root
    final TreeNode<AbstractReportColumn> rootNode = new TreeNode<>();
    rootNode.setRoot(true);

    // 组合列本身作为root的唯一子节点
    final TreeNode<AbstractReportColumn> groupNode = new TreeNode<>();
    // The group itself becomes the only level-2 node, so its title forms the top header row and
    // spans all its leaves.
    groupNode.setValue(columnGroup);
    groupNode.setParent(rootNode);
    rootNode.getChildren().add(groupNode);

    // 获取组合列的子列
    final List<AbstractReportColumn> children = columnGroup.getChildren();
    if (reverse) {
      // Collections.reverse reorders the very list object that getChildren returned, not a copy.
      Collections.reverse(children);
    }
    // Only ReportColumn and ReportColumnGroup are handled, and any other subtype is skipped; a
    // hidden ReportColumn under isOnlyVisible fails both tests and is dropped.
    for (final AbstractReportColumn abstractReportColumn : children) {
      // 判断是否需要将当前列加入头
      if ((abstractReportColumn instanceof ReportColumn)
          && (!isOnlyVisible || !((ReportColumn) abstractReportColumn).isHide())) {
        // 当前为ReportColumn，加为header的子列
        final TreeNode<AbstractReportColumn> leaf = new TreeNode<>();
        leaf.setValue(abstractReportColumn);
        leaf.setParent(groupNode);
        groupNode.getChildren().add(leaf);
      } else if (abstractReportColumn instanceof ReportColumnGroup) {
        // 当前为组合列，加为header的子列
        final TreeNode<AbstractReportColumn> leaf = new TreeNode<>();
        leaf.setValue(abstractReportColumn);
        leaf.setParent(groupNode);
        groupNode.getChildren().add(leaf);
        // A group with no children still gets a node, and that node counts as one leaf in
        // getNodeAllLeaf.
        if (CollectionUtils.isNotEmpty(((ReportColumnGroup) abstractReportColumn).getChildren())) {
          final List<AbstractReportColumn> groupChildren =
              ((ReportColumnGroup) abstractReportColumn).getChildren();
          if (reverse) {
            Collections.reverse(groupChildren);
          }
          // This group's children were reversed just above, and the private overload reverses each
          // deeper group's list before recursing, so each level is flipped once.
          buildTree(leaf, ((ReportColumnGroup) abstractReportColumn).getChildren(), isOnlyVisible, reverse);
        }
      }
    }

    return rootNode;
  }

  /**
   * Unlike the group form, top-level columns hang directly under root with no group node, and the
   * order is never reversed; a null or empty list returns null.
   */
  public static TreeNode buildTree(final List<AbstractReportColumn> data, final boolean isOnlyVisible) {
    if (data == null || data.size() <= 0) {
      return null;
    }
    // 顶级root
    final TreeNode<AbstractReportColumn> rootNode = new TreeNode<>();
    rootNode.setRoot(true);

    // 顶级列直接挂在root下
    for (final AbstractReportColumn abstractReportColumn : data) {
      // 判断是否需要将当前列加入头
      if ((abstractReportColumn instanceof ReportColumn)
          && (!isOnlyVisible || !((ReportColumn) abstractReportColumn).isHide())) {
        // 当前为ReportColumn，加为header的子列
        final TreeNode<AbstractReportColumn> leaf = new TreeNode<>();
        leaf.setValue(abstractReportColumn);
        leaf.setParent(rootNode);
        rootNode.getChildren().add(leaf);
      } else if (abstractReportColumn instanceof ReportColumnGroup) {
        // 当前为组合列，加为header的子列
        final TreeNode<AbstractReportColumn> leaf = new TreeNode<>();
        leaf.setValue(abstractReportColumn);
        leaf.setParent(rootNode);
        rootNode.getChildren().add(leaf);
        if (CollectionUtils.isNotEmpty(((ReportColumnGroup) abstractReportColumn).getChildren())) {
          buildTree(leaf, ((ReportColumnGroup) abstractReportColumn).getChildren(), isOnlyVisible, false);
        }
      }
    }

    return rootNode;
  }

  /**
   * Appends one node per kept column under rootNode in list order and recurses only into groups
   * that have children.
   */
  private static void buildTree(
      TreeNode rootNode, final List<AbstractReportColumn> data, final boolean isOnlyVisible, final boolean reverse) {
    for (final AbstractReportColumn abstractReportColumn : data) {
      // 判断是否需要将当前列加入头
      if ((abstractReportColumn instanceof ReportColumn)
          && (!isOnlyVisible || !((ReportColumn) abstractReportColumn).isHide())) {
        // 当前为ReportColumn，加为header的子列
        final TreeNode<AbstractReportColumn> leaf = new TreeNode<>();
        leaf.setValue(abstractReportColumn);
        leaf.setParent(rootNode);
        rootNode.getChildren().add(leaf);
      } else if (abstractReportColumn instanceof ReportColumnGroup) {
        // 当前为组合列，加为header的子列
        final TreeNode<AbstractReportColumn> leaf = new TreeNode<>();
        leaf.setValue(abstractReportColumn);
        leaf.setParent(rootNode);
        rootNode.getChildren().add(leaf);
        if (CollectionUtils.isNotEmpty(((ReportColumnGroup) abstractReportColumn).getChildren())) {
          final List<AbstractReportColumn> groupChildren = ((ReportColumnGroup) abstractReportColumn).getChildren();
          if (reverse) {
            Collections.reverse(groupChildren);
          }
          buildTree(leaf, groupChildren, isOnlyVisible, reverse);
        }
      }
    }
  }

  /**
   * 获得节点下的叶子节点数, node节点下总共有多少个叶子节点。 叶子的父节点需要知道所属的叶子有多少个，用于合并单元格 任意节点下的叶子节点数，等于其所有子节点的叶子节点数相加
   *
   * @param node node节点
   * @return 节点的叶节点数
   */
  public static int getNodeAllLeaf(final TreeNode node) {
    // A childless node counts as one leaf, so a colspan is never below 1.
    if (node.getChildren() == null || node.getChildren().isEmpty()) {
      return 1;
    }
    // 有子节点时，统计子节点的个数
    int colspan = 0;
    final List<TreeNode> children = node.getChildren();
    // Example: children A, a plain column, and B, a group over columns C and D, give 1 + 2 = 3.
    for (final TreeNode treeNode : children) {
      if (treeNode.haveChildren()) {
        colspan += getNodeAllLeaf(treeNode);
      } else {
        colspan++;
      }
    }
    return colspan;
  }

  /**
   * 恢复树中各子节点的parent；没有子节点时将自身的parent置为null
   *
   * @param parent 父级节点
   */
  public static void setChildrenParent(final TreeNode parent) {
    if (parent == null) {
      return;
    }
    if (parent.getChildren() == null || parent.getChildren().isEmpty()) {
      parent.setParent(null);
      return;
    }
    setChildrenParent(parent, parent.getChildren());
  }

  /**
   * 前序遍历树结构，将每个child的parent置为其父级节点
   *
   * @param parent child的父级节点
   * @param children children
   */
  public static void setChildrenParent(final TreeNode parent, final List<TreeNode> children) {
    if (children == null || children.isEmpty()) {
      return;
    }

    // Preorder: each node's parent is set before its own children are visited.
    for (final TreeNode treeNode : children) {
      treeNode.setParent(parent);
      if (treeNode.getChildren() != null && !treeNode.getChildren().isEmpty()) {
        setChildrenParent(treeNode, treeNode.getChildren());
      }
    }
  }

  /**
   * 获得树高度
   *
   * @param root 树根
   * @return 树高度
   */
  public static int getDepth(final TreeNode root) {
    if (root == null) {
      return 0;
    }
    // Example: root, then a group, then a column gives a depth of 3.
    if (root.getChildren() == null || root.getChildren().isEmpty()) {
      return 1;
    }

    int max = 0;
    final List<TreeNode> children = root.getChildren();
    for (final TreeNode treeNode : children) {
      final int depth = getDepth(treeNode);
      if (depth > max) {
        max = depth;
      }
    }
    return max + 1;
  }

  /**
   * 取得树结构节点层级
   * 前提条件：节点的父元素已经存在
   *
   * @param node 节点元素
   * @return 节点层级
   */
  public static int getNodeLevel(final TreeNode node) {
    if (node == null) {
      return 0;
    }
    // The parentless root is level 1, so the top header nodes are level 2; each call walks the
    // whole parent chain.
    if (node.getParent() == null) {
      return 1;
    }
    return (1 + getNodeLevel(node.getParent()));
  }

  /**
   * <pre>
   * 层级遍历（广度优先）：有子节点的节点rowspan为1，没有子节点的节点取当前层级到树底的层数
   * <p>
   * 1. 根节点不加入结果
   * 2. 先设置rowspan，再设置colspan和层级
   * </pre>
   *
   * @param root 根节点
   * @return 层级遍历元素
   */
  public static List<TreeNode> breadthFirst(final TreeNode root) {
    if (root == null) {
      return Collections.emptyList();
    }
    final List<TreeNode> treeNodes = new ArrayList<>(10);
    // The height includes the root, and it is the same figure getNodeLevel uses for the deepest
    // leaves.
    final int treeHeight = getDepth(root);
    final Deque<TreeNode> nodeDeque = new ArrayDeque<>();
    TreeNode node = root;
    nodeDeque.offer(node);

    while (!nodeDeque.isEmpty()) {
      node = nodeDeque.poll();
      final int level = getNodeLevel(node);
      if (node == null) {
        continue;
      }
      if (!node.isRoot()) {
        final int rowspan;
        if (node.getChildren() != null && !node.getChildren().isEmpty()) {
          // 有子节点，只填充 1
          rowspan = 1;
        } else {
          // 设定rowspan
          rowspan = treeHeight - level + 1;
        }
        // Example: with a height of 4, a leaf at level 3 gets 4 - 3 + 1 = 2 rows and so reaches
        // the bottom header row, while a leaf at level 4 gets 1.
        node.setRowspan(rowspan);

        // 读取叶子节点个数
        final int colspan = getNodeAllLeaf(node);
        // A group spans as many columns as it has leaves below it, which matches its width in the
        // bottom header row.
        node.setColspan(colspan);
        // 设置层级并加入结果
        node.setDegree(level);
        // The degree stores the level with the root counted as 1, so the first header row carries
        // degree 2.
        treeNodes.add(node);
      } else {
        // 读取叶子节点个数
        getNodeAllLeaf(node);
      }
      // Children are queued in order, so the result lists nodes level by level and left to right
      // within each level.
      final List<TreeNode> children = node.getChildren();
      if (children != null && !children.isEmpty()) {
        for (final TreeNode child : children) {
          nodeDeque.offer(child);
        }
      }
    }
    // The root itself is never in the result; a null root gives an empty list.
    return treeNodes;
  }
}
