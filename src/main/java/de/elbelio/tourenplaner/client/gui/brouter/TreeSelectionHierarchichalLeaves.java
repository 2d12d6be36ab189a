/*
 * Makes tree selection hold leaves only by replacing any newly selected inner node with every leaf
 * beneath it. valueChanged gathers the added non-leaf paths, collects their leaf descendants
 * through addChildren, adds those, and then removes the inner paths. When adding changes nothing,
 * the leaves were all already selected, so they are deselected instead, letting a second click on
 * a folder clear it. The changes it makes fire further events, but those involve only leaves or
 * removals and need no action.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class TreeSelectionHierarchichalLeaves implements TreeSelectionListener {

    private final TreeModel treeModel;
    private final TreeSelectionModel selectionModel;

    public TreeSelectionHierarchichalLeaves(TreeModel treeModel, TreeSelectionModel selectionModel) {
        this.treeModel = treeModel;
        this.selectionModel = selectionModel;
    }

    /**
     * Depth-first, in model order; an inner node without children adds nothing.
     */
    void addChildren(TreePath p, List<TreePath> toAdd) {
        Object node = p.getLastPathComponent();
        int childCount = treeModel.getChildCount(node);
        for (int i = 0; i < childCount; i++) {
            Object child = treeModel.getChild(node, i);
            if (treeModel.isLeaf(child)) {
                toAdd.add(p.pathByAddingChild(child));
            } else {
                addChildren(p.pathByAddingChild(child), toAdd);
            }
        }
    }

    @Override
    public void valueChanged(TreeSelectionEvent e) {
        List<TreePath> toRemove = new ArrayList<>();
        List<TreePath> toAdd = new ArrayList<>();
        for (TreePath p : e.getPaths()) {
            // Deselection events are ignored; only newly added inner nodes are rewritten.
            if (e.isAddedPath(p)) {
                if (!treeModel.isLeaf(p.getLastPathComponent())) {
                    toRemove.add(p);
                    addChildren(p, toAdd);
                }
            }
        }
        if (toAdd.size() > 0) {
            int countBefore = selectionModel.getSelectionCount();
            TreePath[] array = toAdd.toArray(new TreePath[0]);
            selectionModel.addSelectionPaths(array);
            int countAfter = selectionModel.getSelectionCount();
            // An unchanged count means every collected leaf was already selected.
            if (countBefore == countAfter) {
                selectionModel.removeSelectionPaths(array);
            }
        }
        if (toRemove.size() > 0) {
            selectionModel.removeSelectionPaths(toRemove.toArray(new TreePath[0]));
        }
    }
}
