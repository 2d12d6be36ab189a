/*
 * Shows the BRouter segments as a tree of TileNodes in up to three groups: the focus tiles (of the
 * view or of a tour), the currently loaded tiles, and all other known tiles. Each key appears
 * once, in the first group that contains it. Tiles from the first two groups count as needed, and
 * the missing ones among them are preselected. Opening the window asks every tile for its remote
 * metadata. Each TileNode registers as the tile's UI callback and refreshes its own row when
 * metadata, progress or a result arrives. Download enqueues the selected tiles and resumes the
 * queue; Pause pauses everything in bre.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.downloader.Sidecar;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Zeigt die BRouter-Segmente, die für die Ansicht (bzw. eine Tour) und die geladenen Regionen
 * gebraucht werden, dazu alle schon bekannten, jeweils mit ihrem Stand, und lädt die ausgewählten
 * über {@link BrouterEmbedding} herunter. Die Downloads laufen weiter, wenn der Dialog geschlossen wird.
 */
public class BrouterUpdateDialog extends JDialog implements BrouterEmbedding.BrLoaderUI {
	private static final long serialVersionUID = -1L;

	private final BrouterEmbedding bre;
	private final DefaultTreeModel treeModel;
	private final JTree tree;
	/**
	 * Nodes of the first two groups only, as used for preselection and by updateNecessary.
	 */
	private final List<TileNode> neededNodes = new ArrayList<>();
	/**
	 * Every node in the tree, as used to request remote metadata when the window opens.
	 */
	private final List<TileNode> allNodes = new ArrayList<>();
	/**
	 * The title of the first group depends on whether a tour name was given.
	 */
	private final String groupTitleKey;

	public BrouterUpdateDialog(JFrame owner, BrouterEmbedding bre, String showFromTour) {
		super(owner);
		this.bre = bre;
		setTitle(TPStrings.get("DLG_BROUTER_TITLE"));
		DefaultMutableTreeNode root = new DefaultMutableTreeNode(showFromTour == null
				? TPStrings.get("DLG_BROUTER_SEGMENTS") : TPStrings.get("DLG_BROUTER_SEGMENTS_FOR_TOUR", showFromTour));
		treeModel = new DefaultTreeModel(root);
		groupTitleKey = showFromTour == null ? "DLG_BROUTER_GROUP_VIEW" : "DLG_BROUTER_GROUP_TOUR";
		tree = new JTree(treeModel);
		tree.getSelectionModel().addTreeSelectionListener(new TreeSelectionHierarchichalLeaves(treeModel, tree.getSelectionModel()));
		fillTree();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JScrollPane scrollPane = new JScrollPane(tree);
		scrollPane.setPreferredSize(new Dimension(500, 400));
		getContentPane().add(scrollPane, BorderLayout.CENTER);

		final JButton downloadButton = new JButton(TPStrings.get("DLG_BROUTER_DOWNLOAD"));
		downloadButton.addActionListener(e -> onDownload());
		final JButton pauseButton = new JButton(TPStrings.get("DLG_BROUTER_PAUSE"));
		pauseButton.addActionListener(e -> {
			// The labels come from TileNode.toString at paint time, so a repaint is enough to show
			// the new states.
			bre.pauseAll();
			tree.repaint();
		});
		final JButton closeButton = new JButton(TPStrings.get("DLG_BUTTON_CLOSE"));
		closeButton.addActionListener(e -> dispose());
		JPanel buttonPane = new JPanel();
		buttonPane.add(downloadButton);
		buttonPane.add(pauseButton);
		buttonPane.add(closeButton);
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				// Answers arrive through remoteInfoUpdated and then let toString tell outdated
				// segments from present ones.
				for (TileNode node : allNodes) {
					node.tile.requestRemoteMeta();
				}
			}
		});
	}

	/** baut den Baum aus dem aktuellen Stand der Segmente auf */
	private void fillTree() {
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) treeModel.getRoot();
		// Everything is cleared first, so calling fillTree again from showBrTiles rebuilds the
		// tree instead of adding to it.
		root.removeAllChildren();
		allNodes.clear();
		neededNodes.clear();
		// shown.add returns false for a key already placed, so a tile that is both focused and
		// loaded appears only in the first group.
		Set<String> shown = new HashSet<>();
		addGroup(root, groupTitleKey, bre.getFocusTiles(), shown);
		addGroup(root, "DLG_BROUTER_GROUP_LOADED", bre.getCurrentTiles(), shown);
		// The snapshot is taken before the "other" group is added. Example: focus {A,B}, loaded
		// {B,C}, all {A,B,C,D} gives groups A,B / C / D and needed nodes A,B,C.
		neededNodes.addAll(allNodes);
		addGroup(root, "DLG_BROUTER_GROUP_OTHER", bre.getAllTiles().keySet(), shown);
		treeModel.reload();
		// getRowCount grows as rows expand, so the loop also reaches the rows that earlier
		// expansions made visible.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		// fehlende Segmente sind zum Herunterladen vorausgewählt
		for (TileNode node : neededNodes) {
			if (node.isMissing()) {
				tree.addSelectionPath(new TreePath(node.getPath()));
			}
		}
	}

	/** zeigt den aktuellen Stand der Segmente und holt den Dialog nach vorn */
	@Override
	public void showBrTiles() {
		fillTree();
		toFront();
	}

	private void addGroup(DefaultMutableTreeNode root, String titleKey, Set<String> keys, Set<String> shown) {
		DefaultMutableTreeNode group = new DefaultMutableTreeNode(TPStrings.get(titleKey));
		for (String key : keys) {
			BrouterEmbedding.TileInfo tile = bre.getAllTiles().get(key);
			// Keys with no entry in getAllTiles are skipped.
			if (tile != null && shown.add(key)) {
				TileNode node = new TileNode(tile);
				group.add(node);
				allNodes.add(node);
			}
		}
		// Groups with no tiles are left out of the tree.
		if (group.getChildCount() > 0) {
			root.add(group);
		}
	}

	/** @return true, wenn ein gebrauchtes Segment fehlt und noch nicht geladen wird */
	public boolean updateNecessary() {
		// Returns false when there are no needed nodes.
		return neededNodes.stream().anyMatch(TileNode::isMissing);
	}

	private void onDownload() {
		TreePath[] paths = tree.getSelectionPaths();
		// getSelectionPaths returns null when nothing is selected.
		if (paths == null)
			return;
		for (TreePath path : paths) {
			// Selected group and root nodes are ignored; only segment nodes are enqueued.
			if (path.getLastPathComponent() instanceof TileNode) {
				((TileNode) path.getLastPathComponent()).tile.enqueueDownload();
			}
		}
		// The queue resumes only after all selected tiles are enqueued.
		bre.resumeEnqueued();
		tree.repaint();
	}

	/** Ein Segment im Baum; zeigt seinen Stand und folgt dem Download. */
	private class TileNode extends DefaultMutableTreeNode implements BrouterEmbedding.TilePresentation {
		private static final long serialVersionUID = -1L;
		final BrouterEmbedding.TileInfo tile;

		TileNode(BrouterEmbedding.TileInfo tile) {
			// allowsChildren is false, so each segment node is a leaf.
			super(tile, false);
			this.tile = tile;
			// Registering lets the download and metadata events of this tile reach the node.
			tile.addUiCallback(this);
		}

		/**
		 * A tile counts as missing if it has no finished file and is neither running nor enqueued.
		 */
		boolean isMissing() {
			return tile.downloadable.getFinished() == null && tile.getRunning() == null && !tile.isEnqueued();
		}

		@Override
		public String toString() {
			// The checks run in order, so a running tile shows loading even if it is also
			// outdated. For example, progress 0.42 shows 42. "Outdated" needs remote metadata
			// whose last-modified time is newer than the local data timestamp.
			String state;
			Sidecar remote = tile.getRemoteMeta();
			if (tile.getRunning() != null) {
				state = TPStrings.get("DLG_BROUTER_STATE_LOADING", (int) (tile.progress * 100));
			} else if (tile.isEnqueued()) {
				state = TPStrings.get("DLG_BROUTER_STATE_ENQUEUED");
			} else if (tile.downloadable.getFinished() == null) {
				state = TPStrings.get("DLG_BROUTER_STATE_MISSING");
			} else if (remote != null && remote.getLastModified() > tile.downloadable.getDataTimestamp()) {
				state = TPStrings.get("DLG_BROUTER_STATE_OUTDATED");
			} else {
				state = TPStrings.get("DLG_BROUTER_STATE_PRESENT");
			}
			return tile.key + " " + String.join(", ", tile.regions) + " - " + state;
		}

		private void changed() {
			// invokeLater puts the model update on the event thread, whichever thread the tile
			// calls back on.
			SwingUtilities.invokeLater(() -> treeModel.nodeChanged(this));
		}

		@Override
		public void remoteInfoUpdated() {
			changed();
		}

		@Override
		public void onProgress(double progress, int loadedBytes, int expectedBytes) {
			changed();
		}

		@Override
		public void onResult(int loadedBytes, boolean finished, IOException orException, boolean startedNext) {
			changed();
		}
	}
}
