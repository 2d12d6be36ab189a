/*
 * Exercises the embedded BRouter setup, built over a per-test temporary folder with download
 * locations on the local host. One test routes between two nearby points and checks the route's
 * ends, step lengths and total length. The other opens the segment update dialog on the event
 * thread. It checks that reopening reuses the showing dialog, that the dialog lists a newly forced
 * tile, and that a disposed dialog is replaced by a new one.
 */
package de.elbelio.tourenplaner.client.gui.brouter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.elbelio.tourenplaner.common.map.Position3D;
import de.elbelio.tourenplaner.common.util.CoordinateUtils;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrouterFrontendTest {
	@TempDir
	File tmp;

	/**
	 * Segments and profiles go into separate subfolders of the temporary directory, so each test
	 * starts without downloaded data.
	 */
	BrouterEmbedding embedding() {
		return new BrouterEmbedding(new File(tmp, "segments"), "http://localhost/rd5/", new File(tmp, "profiles"), "http://localhost/brf/");
	}

	@Test
	void routeRunsFromStartToEndInShortSteps() {
		BrouterEmbedding bre = embedding();
		Position3D start = new Position3D(11.40, 47.26, 0);
		Position3D end = new Position3D(11.42, 47.27, 0);
		List<Position3D> route = new ArrayList<>();
		Exception[] error = new Exception[1];

		// The callback receives a path or an error; the points are copied into the list and the
		// error is kept for the assertion.
		bre.frontend.calculate(start, end, (path, e) -> {
			if (path != null) path.forEach(route::add);
			error[0] = e;
		});
		// The checks rely on waitForAll returning only after the callback has run.
		bre.frontend.waitForAll();

		assertNull(error[0]);
		// Both ends must match within 1e-5 degrees, roughly a metre.
		assertEquals(start.getX(), route.get(0).getX(), 1e-5);
		assertEquals(start.getY(), route.get(0).getY(), 1e-5);
		assertEquals(end.getX(), route.get(route.size() - 1).getX(), 1e-5);
		assertEquals(end.getY(), route.get(route.size() - 1).getY(), 1e-5);
		// Every step between consecutive points must be at most 101, and the steps must sum to the
		// direct start-to-end distance within 1, so the route is a nearly straight line cut into
		// short pieces.
		double total = 0;
		for (int i = 1; i < route.size(); i++) {
			double step = CoordinateUtils.getRealDistance(route.get(i - 1), route.get(i));
			assertTrue(step <= 101, "step " + step);
			total += step;
		}
		assertEquals(CoordinateUtils.getRealDistance(start, end), total, 1.0);
	}

	/**
	 * Lists the BrouterUpdateDialog windows currently showing, in the order Window.getWindows
	 * returns them.
	 */
	static List<BrouterUpdateDialog> shownDialogs() {
		return Arrays.stream(Window.getWindows()).filter(w -> w instanceof BrouterUpdateDialog && w.isShowing()).map(w -> (BrouterUpdateDialog) w).toList();
	}

	@Test
	void updateDialogIsOpenedOnceAndFollowsTheTiles() throws Exception {
		BrouterEmbedding bre = embedding();
		// showDialog creates Swing windows, so it runs on the event thread; invokeAndWait returns
		// after the call, and the next line expects that dialog to be showing.
		SwingUtilities.invokeAndWait(() -> bre.showDialog(true, null));
		BrouterUpdateDialog dialog = shownDialogs().get(0);
		// The tree is reached through the first content component, a scroll pane, so this cast
		// depends on the dialog's layout; its row count is the baseline for the added tile.
		JTree tree = (JTree) ((JScrollPane) dialog.getContentPane().getComponent(0)).getViewport().getView();
		int rows = tree.getRowCount();

		SwingUtilities.invokeAndWait(() -> {
			try {
				// forceTiles throws checked exceptions, which a Runnable cannot, so they are
				// rethrown unchecked; reopening must then reuse the showing dialog, whose tree
				// gains rows.
				bre.forceTiles("E5_N45");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			bre.showDialog(true, null);
		});
		assertEquals(List.of(dialog), shownDialogs());
		assertTrue(tree.getRowCount() > rows, "das neue Segment steht in der Liste");

		// After disposal, showDialog must build a new dialog rather than show the closed one
		// again; the last step disposes all remaining dialogs so none stay open for other tests.
		SwingUtilities.invokeAndWait(dialog::dispose);
		SwingUtilities.invokeAndWait(() -> bre.showDialog(true, null));
		assertEquals(1, shownDialogs().size());
		assertTrue(shownDialogs().get(0) != dialog, "ein geschlossener Dialog kommt nicht wieder");
		SwingUtilities.invokeAndWait(() -> shownDialogs().forEach(Window::dispose));
	}
}
