/*
 * Tracks held letter keys and turns global keyboard events into tour-editing actions. Instance
 * registers with the current KeyboardFocusManager when constructed, so it sees key events before
 * the focused component does. isPressed reads the held-key flags that dispatchKeyEvent updates.
 * Pressing Ctrl, Alt or Shift pushes an insert mode onto the UI state and releasing pops it, and
 * Ctrl/Meta with plus or minus zooms. Releasing Home, End or an arrow key moves the current day's
 * selected tour item and repaints the active map panel.
 */
package de.elbelio.tourenplaner.client;

import de.elbelio.tourenplaner.client.gui.IMapPanelInterface;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.Tour;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.util.OsCompatibility;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.TextComponent;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface IGlobalKeyDispatcher {

	/**
	 * Only the key codes of letters A to Z are tracked; any other code gives false.
	 */
	public boolean isPressed(int vk);
	public static class Instance implements IGlobalKeyDispatcher,KeyEventDispatcher {
		private static final Logger LOG = LoggerFactory.getLogger(IGlobalKeyDispatcher.class);
		private final TourenplanerApp tpa;

		public Instance(TourenplanerApp tourenplanerApp) {
			this.tpa = tourenplanerApp;
			KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
		}

		/**
		 * One flag per letter, indexed by key code minus 65 (VK_A); for example VK_C, 67, uses
		 * index 2.
		 */
		private final boolean[] presseds = new boolean[26];

		@Override
		public boolean isPressed(int vk) {
			if (vk >= 65 && vk <= 90) {
				int pressedIdx = vk - 65;
				return presseds[pressedIdx];
			}
			return false;
		}

		@Override
		public boolean dispatchKeyEvent(KeyEvent e) {
			int vk = e.getKeyCode();
			// Any event for a letter other than a press clears its flag, so a release resets it.
			if (vk >= 65 && vk <= 90) {
				int pressedIdx = vk - 65;
				if (e.getID() == KeyEvent.KEY_PRESSED) {
					presseds[pressedIdx] = true;
				} else {
					presseds[pressedIdx] = false;
				}
			}
			int modifiers = e.getModifiersEx();
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				// Ctrl switches to inserting after the current item unless path selection is
				// already active or Alt and Shift are both held, so it does not override a
				// selection started with Alt+Shift.
				if (vk == KeyEvent.VK_CONTROL
						&& tpa.uiState.getButtonInsertMode() != UiState.Insertmode.SELECT_PATH
						&& !(e.isAltDown() && e.isShiftDown())) {
					tpa.uiState.pushInsertmode(UiState.Insertmode.INSERT_AFTER);
					tpa.updateSelmodeButtons();
				} else if (vk == KeyEvent.VK_ALT) {
					// Alt with Shift, pressed in either order (see the Shift branch), selects a
					// path; Alt alone inserts before.
					if ((modifiers & KeyEvent.SHIFT_DOWN_MASK) > 0) {
						tpa.uiState.pushInsertmode(UiState.Insertmode.SELECT_PATH);
						tpa.updateSelmodeButtons();						
					} else {
						tpa.uiState.pushInsertmode(UiState.Insertmode.INSERT_BEFORE);
						tpa.updateSelmodeButtons();
					}
					e.consume();
				} else if (vk == KeyEvent.VK_SHIFT) {
					if ((modifiers & KeyEvent.ALT_DOWN_MASK) > 0) {
						tpa.uiState.pushInsertmode(UiState.Insertmode.SELECT_PATH);
						tpa.updateSelmodeButtons();						
					}
				} else if (vk == KeyEvent.VK_ADD && (modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) > 0) {
					tpa.onZoomPlus(null,null,null);
				} else if (vk == KeyEvent.VK_SUBTRACT && (modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) > 0) {
					tpa.onZoomMinus(null,null,null);
				}
			} else if (e.getID() == KeyEvent.KEY_RELEASED) {
				int keyCode = vk;
				if (keyCode == KeyEvent.VK_CONTROL) {
					tpa.uiState.popInsertmode(UiState.Insertmode.INSERT_AFTER);
					tpa.updateSelmodeButtons();
				} else if (keyCode == KeyEvent.VK_ALT) {
					// Pops both modes an Alt press may have pushed.
					tpa.uiState.popInsertmode(UiState.Insertmode.SELECT_PATH);
					tpa.uiState.popInsertmode(UiState.Insertmode.INSERT_BEFORE);
					tpa.updateSelmodeButtons();
				} else if (keyCode == KeyEvent.VK_SHIFT) {
					tpa.uiState.popInsertmode(UiState.Insertmode.INSERT_BEFORE);
					tpa.updateSelmodeButtons();
				} else if ((keyCode == KeyEvent.VK_HOME || keyCode == KeyEvent.VK_END) && wpNavAllowedJumpEnd(modifiers)) {
					Tour currentTour = tpa.getCurrentTour();
					List<TourItem> tourItems = currentTour.getCurrentday().getTourItems();
					TourItem jumpTo = tourItems.get(keyCode == KeyEvent.VK_HOME?0:tourItems.size()-1);
					// Returns true only when the selection changed; otherwise false lets the event
					// go on to the focused component.
					if(jumpTo != currentTour.getCurrentday().getCur()) {
						currentTour.getCurrentday().setCur(jumpTo);
						IMapPanelInterface panel = tpa.getActiveMapPanel();
						panel.repaintMap();
						return true;
					}
				} else if ((keyCode == KeyEvent.VK_LEFT|| keyCode == KeyEvent.VK_KP_LEFT|| keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_KP_RIGHT) && wpNavAllowedSingleStep(modifiers)) {
					Tour currentTour = tpa.getCurrentTour();
					Day day = currentTour.getCurrentday();
					TourItem jumpTo;

					if (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_KP_LEFT) {
						// Takes the nearest selectable item before or after the current one; null
						// at either end leaves the selection unchanged.
						jumpTo = day.findMatchingClosestBefore(day.getCur(), TourItem.TiMatcher.selectable);
					} else {
						jumpTo = day.findMatchingClosestAfter(day.getCur(), TourItem.TiMatcher.selectable);
					}
					if (jumpTo != null && jumpTo != day.getCur()) {
						currentTour.getCurrentday().setCur(jumpTo);
						IMapPanelInterface panel = tpa.getActiveMapPanel();
						panel.repaintMap();
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Jumping to the first or last item is allowed from any focus owner that is not a text
		 * component, and from a text component only with Ctrl/Meta held, so plain Home and End
		 * still work inside text.
		 */
		private boolean wpNavAllowedJumpEnd(int modifiers) {
			Tour currentTour = tpa.getCurrentTour();
			if(currentTour.getCurrentday().getTourItems().isEmpty()) {
				return false;
			}
			Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (!(focusOwner instanceof TextComponent || focusOwner instanceof JTextComponent) || (modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) != 0) {
				return true;
			}
			return false;
		}

		/**
		 * Single steps are never taken while a text component has focus, even with Ctrl/Meta held;
		 * otherwise they need the map panel to have focus or Ctrl/Meta to be held.
		 */
		private boolean wpNavAllowedSingleStep(int modifiers) {
			Tour currentTour = tpa.getCurrentTour();
			if(currentTour.getCurrentday().getTourItems().isEmpty()) {
				return false;
			}
			Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
			if (focusOwner instanceof TextComponent || focusOwner instanceof JTextComponent) {
				return false;
			}
			if (focusOwner instanceof IMapPanelInterface) {
				return true;
			}
			if ((modifiers & OsCompatibility.KE_CTRLMETA_DOWN_MASK) != 0) {
				return true;
			}
			return false;
		}

	}
}
