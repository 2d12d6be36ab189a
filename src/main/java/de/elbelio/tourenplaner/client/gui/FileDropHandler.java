/*
 * Lets a single file be dropped onto the application window: the constructor installs the handler
 * on the app, canImport accepts any transfer that offers a file list, and importData hands one
 * dropped file's path to the app. A COPY drop is passed on as an add; any other drop is passed on
 * as not an add, and only after checkSaveTour returns true. Anything else falls back to
 * TransferHandler's default import.
 */
package de.elbelio.tourenplaner.client.gui;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.TransferHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileDropHandler extends TransferHandler {

	private static final Logger LOG = LoggerFactory.getLogger(FileDropHandler.class);
	final TourenplanerApp tpa;

	public FileDropHandler(TourenplanerApp tpa) {
		this.tpa = tpa;
		tpa.setTransferHandler(this);
	}

	@Override
	public boolean canImport(TransferSupport support) {
		if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			return false;
		}
		return true;
	}

	@Override
	public boolean importData(TransferSupport support) {
		if (!support.isDrop())
			return false; // not a drop

		// Fetch the Transferable and its data
		List<File> files;
		try {
			// Unchecked cast; a wrong element type surfaces later as the caught
			// ClassCastException.
			files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
			if (files.size() == 1) {
				int dropAction = support.getDropAction();
                LOG.debug("dropACtion = {} for {}", dropAction, files.get(0).getAbsoluteFile());
				// COPY is the constant inherited from TransferHandler.
				boolean isAdd = dropAction == COPY;
				if (!isAdd && !tpa.checkSaveTour())
					return false;
				tpa.openDndFile(isAdd, files.get(0).getAbsolutePath());
				return true;
			}
		} catch (UnsupportedFlavorException | IOException | ClassCastException e) {
			e.printStackTrace();
		}
		// Reached for zero or several files and after a caught exception.
		return super.importData(support);

	}
}
