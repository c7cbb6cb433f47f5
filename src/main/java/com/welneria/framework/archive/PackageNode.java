package com.welneria.framework.archive;

import javax.swing.tree.DefaultMutableTreeNode;

/*
 * A node of the package tree, named by one part of a class name: a package, which holds other
 * nodes, or a class, which is a leaf. The tree's root is a package node with an empty name.
 */
public class PackageNode extends DefaultMutableTreeNode {
  public PackageNode(String name, boolean isPackage) {
    super(name, isPackage);
  }
}
