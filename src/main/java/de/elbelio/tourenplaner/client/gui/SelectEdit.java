/*
 * Shows a one-row Swing editor for a day's current tour item as a named overlay in the north strip
 * of the active map panel. A single shared instance is created lazily, and the static entry points
 * decide whether to install or remove its panel; represent() copies the day's current item into
 * the widgets. Widget actions write back into the item or the day: the navigation buttons move the
 * day's current item, the check box and name field edit roadbook visibility and name, the icon
 * button opens a marker menu, and promote/demote fix or remove a waypoint under the day's undo
 * recording. Two flags stop represent() and text editing from feeding back into each other.
 */
package de.elbelio.tourenplaner.client.gui;

import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;
import de.elbelio.tourenplaner.common.map.Landmark;
import de.elbelio.tourenplaner.common.tour.Day;
import de.elbelio.tourenplaner.common.tour.TourItem;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerType;
import de.elbelio.tourenplaner.common.tour.TourItemMarkerTypeList;
import de.elbelio.tourenplaner.common.util.FontAwesome;
import de.elbelio.tourenplaner.common.util.Nullsafe;
import de.elbelio.tourenplaner.common.util.QDSwing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Wysiwyg editor-Zeile fuer ein selektiertes Objekt.
 */
public class SelectEdit {
    /**
     * Row installed as the overlay; built in setupUI as one grid row of ten columns.
     */
    private JPanel rootpanel;

    private JButton prevBut;
    private JButton nextBut;
    private JTextField nameEdit;
    private JLabel distance;
    private JCheckBox inRoadbook;
    private JButton iconButton;
    private JButton jumpFirst;
    private JButton jumpLast;
    private JLabel selectableIndicator;
    /**
     * Shared instance used by every static method; stays null until showOnUpdates or showIfHasCur
     * creates it, and until then the static updates return early.
     */
    private static SelectEdit reusable;
    private Day day;
    /**
     * Snapshot taken by represent; curIdx is -1 (from indexOf) when the current item is not in the
     * day's tour item list.
     */
    private TourItem cur;
    /**
     * Landmark of the item last fixed by promote; demote compares by identity, so it only removes
     * the item fixed most recently.
     */
    private Landmark recentlyPromotedLandmark = null;
    private int curIdx;
    /**
     * Text put into the field by the last represent; applyText ignores input equal to it and uses
     * it to decide whether a GPS name only mirrored the old text.
     */
    private String unchangedText;
    /**
     * Set by applyText and cleared on focus gain, so losing focus fires one day.onChange per
     * editing session instead of one per keystroke.
     */
    private boolean textChanged = false;
    /**
     * Set by showOnUpdates and cleared by hide; updateIfMatches shows the panel only while it is
     * true.
     */
    private boolean active;
    /**
     * True while represent writes into the widgets, so the document listener does not treat that
     * setText as user input.
     */
    private boolean representWIP = false;
    /**
     * True while applyText promotes; promote calls represent, which then leaves the field alone
     * instead of overwriting the user's typing from inside the document's own change notification.
     */
    private boolean applyTextWIP = false;

    /**
     * Only marks the row active; nothing is shown until the next updateIfMatches.
     */
    public static void showOnUpdates() {
        if (SelectEdit.reusable == null) {
            reusable = new SelectEdit();
        }
        SelectEdit.reusable.active = true;
    }

    public static void hide() {
        if (reusable == null) {
            return;
        }
        SelectEdit.reusable.active = false;
        // Passing null removes the overlay; updateMap also requests a repaint of the current map
        // panel.
        SelectEdit.updateEditLineVisibility(SelectEdit.updateMap(), null);
    }

    /**
     * Setzt die Anzeige neu. Klappt ein/aus.
     *
     * @param day kann null sein. hat nur Darstellungsfunktion
     */
    public static void showIfHasCur(Day day) {
        final TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
        // No application instance, as when the row is run through main: nothing to show on.
        if (tpa == null) {
            return;
        }
        final IMapPanelInterface mappanel = tpa.getActiveMapPanel();

        if (day == null) {
            SelectEdit.updateEditLineVisibility(mappanel, null);
            return;
        }

        final TourItem cur = day.getCur();
        JComponent newState;
        // Shown when the item is selectable or has a positive distance; the negated comparison
        // also lets NaN through. Example: distance 0.0 and not selectable hides the row, 3.2 km
        // shows it.
        if (cur != null && (cur.isSelectable() || !(cur.getDistance() <= 0.0))) {
            if (reusable == null) {
                reusable = new SelectEdit();
            }
            reusable.represent(day);
            newState = reusable.rootpanel;
        } else {
            newState = null;
        }
        updateEditLineVisibility(mappanel, newState);
    }

    /**
     * Installs the overlay under the class's simple name, or removes it when overlay is null.
     * While the UI state reports a key insert of cur, showing is suppressed but removing still
     * happens.
     */
    private static void updateEditLineVisibility(IMapPanelInterface mappanel, JComponent overlay) {
        if (mappanel == null) {
            return;
        }
        final MapOverlay overlays = mappanel.overlays();
        if (overlay != null && mappanel.getTpa().uiState.isJustAKeyInsertCur()) {
            return;
        }
        overlays.north()
                .updateNamed(SelectEdit.class.getSimpleName(), overlay);
    }

    public static void updateIfMatches(Day day) {
        // Nothing to update before the shared instance exists, and non-interactive days never
        // drive the row.
        if (reusable == null || !day.isInteractive()) {
            return;
        }
        // anderer Tag derselben Tour: nicht umschalten
        if (reusable.day != day && reusable.day != null && day.tour == reusable.day.tour) {
            return;
        }

        reusable.represent(day);
        final TourItem cur = day.getCur();
        // Shown only while active and with a current item that is not an off-day item; otherwise
        // the overlay is removed.
        final JPanel panelToShow =
                (reusable.active && cur != null && !cur.isOffDay()) ? reusable.rootpanel : null;
        final IMapPanelInterface mappanel = TourenplanerApp.getApplicationInstance().getActiveMapPanel();
        updateEditLineVisibility(mappanel, panelToShow);
    }

    /**
     * One-way sync from day.getCur() into the widgets; called by the static updates and after
     * every action here that changes the day.
     */
    private void represent(Day onDay) {
        representWIP = true;
        day = onDay;
        cur = day.getCur();
        curIdx = day.getTourItems().indexOf(cur);
        // With curIdx -1 neither flag is set unless the list is empty; then size()-1 is also -1,
        // isLast is true, and next/last are disabled.
        final boolean isFirst = curIdx == 0;
        final boolean isLast = curIdx == day.getTourItems().size() - 1;
        prevBut.setEnabled(!isFirst);
        jumpFirst.setEnabled(!isFirst);
        nextBut.setEnabled(!isLast);
        jumpLast.setEnabled(!isLast);

        // Pattern ###,##0.0 with grouping: a distance of 1234.56 shows as 1,234.6 in an English
        // locale, and a climb of 850.4 as 850; separators follow the default locale.
        final String distanceString =
                cur == null ? "" : fmtDistance.format(cur.getDistance()) + " km, " + fmtAltitude.format(cur.getTotalclimb()) + " Hm";
        distance.setText(distanceString);

        final boolean showInRoadbook = cur != null && cur.isShowInRoadbook();
        if (cur != null && cur.isSelectable()) {
            selectableIndicator.setIcon(centralBulletGreen);
        } else {
            selectableIndicator.setIcon(centralBulletGray);
        }
        // Fallback chain for the field text: roadbook name, then the landmark name for non-custom
        // landmarks, then the distance string; for a null cur all three are empty.
        String withFallbacks = Nullsafe.string(cur == null ? null : cur.getRoadbookName());

        if (withFallbacks.isEmpty() & cur != null && !cur.getLandmark().isCustom()) {
            withFallbacks = Nullsafe.string(cur.getLandmark().getName());
        }
        if (withFallbacks.isEmpty()) {
            withFallbacks = distanceString;
        }
        this.unchangedText = withFallbacks; // oder gpsName/customName???
        // The field now mirrors the item, so there is no pending change.
        this.textChanged = false;

        // Start and end are always in the roadbook: the check box is forced on and locked, and the
        // name stays editable. For an empty list with a null cur, isLast is true, so this branch
        // wins.
        if (isFirst || isLast) {
            // keine toggle/edit moeglichkeit
            inRoadbook.setSelected(true);
            inRoadbook.setEnabled(false);
            nameEdit.setEnabled(true);
        } else if (curIdx < 0) {
            // TBD TBI -- off tour? add here point indicator
            inRoadbook.setEnabled(false);
            inRoadbook.setSelected(false);
            nameEdit.setEnabled(false);
        } else {
            // on day tour: toggle, on/off
            inRoadbook.setEnabled(true);
            if (showInRoadbook) {
                inRoadbook.setSelected(true);
                nameEdit.setEnabled(true);
            } else {
                inRoadbook.setSelected(false);
                nameEdit.setEnabled(false);
            }
        }
        // Skipped during applyText's promote so the text being typed stays in place.
        if (!applyTextWIP) {
            nameEdit.setText(Nullsafe.string(withFallbacks));
        }

        // Uses the item's own marker; otherwise the day's start item gets the START marker and its
        // end item the ZIEL marker, checked only for a non-empty list.
        TourItemMarkerType marker = cur == null ? null : cur.getMarkerType();
        if (marker == null && !day.getTourItems().isEmpty()) {
            if (cur == day.getStart()) {
                marker = TourItemMarkerTypeList.getTourItemMarkerType(
                        TourItemMarkerTypeList.ItemMarkerType.START);
            } else if (cur == day.getEnd()) {
                marker = TourItemMarkerTypeList.getTourItemMarkerType(
                        TourItemMarkerTypeList.ItemMarkerType.ZIEL);
            }
        }

        // A marker with a symbol shows its roadbookAndTcx icon; otherwise the button falls back to
        // the same font glyph the constructor sets.
        if (marker != null && Nullsafe.hasText(marker.symbol)) {
            iconButton.setText("");
            iconButton.setIcon(marker.roadbookAndTcx);
        } else {
            iconButton.setIcon(null);
            iconButton.setText("\uf03e");
        }
        representWIP = false;
    }

    private static final DecimalFormat fmtDistance = new DecimalFormat("###,##0.0");
    private static final DecimalFormat fmtAltitude = new DecimalFormat("###,##0");

    /**
     * Selektiere den vorherigen markierbaren Wegpunkt, wenn diff < 0, oder den naechsten
     *
     * @param diff gibt richtung und stepsize an: vorheriger ( < 0 ) oder naechster ( > 0 ), neg infinity oder inf: start/ende
     */
    void moveSelection(int diff) {
        TourItem matching;
        // A step of ±1 searches from base toward an open bound (-1 or MAX_VALUE) for the next
        // selectable item. Any other value jumps: positive to the last item, negative to the day
        // start. Math.abs(Integer.MIN_VALUE) overflows to MIN_VALUE, not 1, so the jump-first
        // value also takes the jump path.
        if (Math.abs(diff) == 1) {
            int base = curIdx;
            int directionEnd = (diff < 0) ? -1 : Integer.MAX_VALUE;
            // For a disconnected item on the day, the search starts from its pathIndex when moving
            // back and from pathIndex - 1 when moving forward.
            if (cur.isDisconnected() && !cur.isOffDay()) {
                if (diff < 0) {
                    base = cur.asDisconnected().pathIndex;
                } else {
                    base = cur.asDisconnected().pathIndex - 1;
                }
            }
            matching = day.findMatching(base, directionEnd, TourItem::isSelectable);
        } else if (diff > 0) {
            matching = day.getTourItems().get(day.getTourItems().size() - 1);
        } else {
            matching = day.getStart();
        }
        // No match leaves the selection unchanged; otherwise the map pans toward the target before
        // it becomes the day's current item.
        if (matching != null) {
            final IMapPanelInterface mappanel = IMapPanelInterface.current();
            mappanel.panIf(matching.getLandmark()
                    .getPosition(), 0.75);
            day.setCur(matching); // auto-promotion wanted?
        }
    }

    SelectEdit() {
        // Builds the designer layout, then replaces its placeholder texts and fonts with 12 pt
        // icon-font glyphs.
        setupUI();
        Font symbols = FontAwesome.regular(12);
        jumpFirst.setFont(symbols);
        jumpFirst.setText("\uf049");
        jumpLast.setFont(symbols);
        jumpLast.setText("\uf050");
        prevBut.setFont(symbols);
        prevBut.setText("\uf048");
        nextBut.setFont(symbols);
        nextBut.setText("\uf051");
        iconButton.setFont(symbols);
        iconButton.setText("\uf03e");

        // Clicking the indicator fixes a non-selectable item or removes a selectable one; demote
        // does nothing unless that item was the one promoted last.
        selectableIndicator.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (cur == null) {
                    return;
                }
                if (!cur.isSelectable()) {
                    promote();
                } else {
                    demote();
                }
                super.mouseClicked(e);
            }
        });
        jumpFirst.addActionListener(e -> SelectEdit.this.moveSelection(Integer.MIN_VALUE));
        jumpLast.addActionListener(e -> SelectEdit.this.moveSelection(Integer.MAX_VALUE));
        prevBut.addActionListener(e -> SelectEdit.this.moveSelection(-1));
        nextBut.addActionListener(e -> SelectEdit.this.moveSelection(+1));
        // Writes the check box state into the item. Switching it on also fixes the item and, when
        // it has no roadbook name yet, focuses and selects the field so typing replaces the
        // fallback text.
        inRoadbook.addActionListener(e -> {
            cur.setShowInRoadbook(inRoadbook.isSelected());
            if (!cur.isShowInRoadbook()) {
                nameEdit.setEnabled(false);
            } else {
                promote();
                nameEdit.setEnabled(true);
                if (!Nullsafe.hasText(cur.getRoadbookName())) {
                    nameEdit.requestFocusInWindow();
                    nameEdit.selectAll();
                }
            }
        });
        nameEdit.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Clicking the field of an item not shown in the roadbook switches it on,
                // refreshes the row, then enables and focuses the field for typing.
                if (!cur.isShowInRoadbook()) {
                    cur.setShowInRoadbook(true);
                    represent(day);
                    nameEdit.setEnabled(true);
                    nameEdit.requestFocusInWindow();
                    nameEdit.selectAll();
                }
            }
        });
        // Every document change is applied at once unless it came from represent.
        nameEdit.getDocument()
                .addDocumentListener(QDSwing.TextChangeListener.of(() -> {
                    if (representWIP) {
                        return;
                    }
                    applyText(cur);
                }));
        nameEdit.setToolTipText(TPStrings.get("MENU_SELECTEDIT_TOOLTIP"));
        nameEdit.addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                textChanged = false;
            }

            @Override
            public void focusLost(FocusEvent e) {
                if (textChanged) {
                    // The day is notified once per focus session, and only after an actual edit.
                    day.onChange(); // TBD TBI why only if changed, sonst nicht?
                    textChanged = false;
                }
            }
        });
        iconButton.addActionListener(this::iconButtonAction);
    }

    /**
     * Ignores input equal to the represented text. A non-selectable item is fixed first, but only
     * for non-blank input. Input equal to the landmark name clears the roadbook and GPS names;
     * other input is passed to setRoadbookName, which reports whether it was accepted. The custom
     * name is cleared in that case either way.
     */
    private void applyText(TourItem item) {
        String newInput = nameEdit.getText();
        if (newInput == null || newInput.equals(unchangedText)) {
            return;
        }

        if (!cur.isSelectable()) {
            if (newInput.trim()
                    .isEmpty()) {
                return;
            }
            applyTextWIP = true;
            try {
                promote();
            } finally {
                applyTextWIP = false;
            }
            // Promote's represent re-reads day.getCur(), which may be a different object than the
            // item passed in, so the fixed item is the one edited.
            item = cur;
        }

        if (newInput.equals(item.getLandmark()
                .getName())) {
            item.setRoadbookName(null);
            item.setGPSName(null);
        } else {
            boolean parsed = item.setRoadbookName(newInput);
            if (parsed) {
                day.setModified();
                final String oldGpsName = Nullsafe.string(item.getGPSName());
                // A GPS name that only mirrored the old text, or its 10-character cut, is dropped;
                // a distinct one is kept. Example: old text "Marktplatz Nord" and GPS name
                // "Marktplatz" means the GPS name is cleared, while GPS name "Rast" is kept.
                if (!oldGpsName.isEmpty()
                        && (oldGpsName.equals(unchangedText) || oldGpsName.equals(namesRbn2Gps(unchangedText)))) {
                    item.setGPSName(null);
                } else {
                    item.setGPSName(oldGpsName.isEmpty() ? null : oldGpsName);
                }
            }
            item.setCustomName(null);
        }
        textChanged = true;
    }

    /**
     * Cuts a name to its first 10 characters; null and shorter strings come back unchanged.
     */
    private static String namesRbn2Gps(String rbn) {
        if (rbn == null) {
            return null;
        }
        if (rbn.length() > 10) {
            return rbn.substring(0, 10);
        }
        return rbn;
    }

    // gecachte icons, nicht aendern!
    private static final Icon centralBulletGreen = paddedIcon("bullet_ball_green.png");
    /**
     * Built once when the class loads: green marks selectable items and the fix entry, gray the
     * rest, and the delete icon labels the remove entry.
     */
    private static final Icon centralBulletGray = paddedIcon("bullet_ball_grey.png");
    private static final Icon centralBDelete = paddedIcon("delete.png");

    /**
     * Scales the icon to 16x16 and draws it on a transparent 34x16 canvas at x = (16+2)/2 = 9,
     * leaving 9 pixels free on each side.
     */
    private static Icon paddedIcon(String symbol) {
        // --- create a new image ------------------------------------------
        int height = 16;
        int padding = 2;
        ImageIcon resized = TourenplanerApp.getImageIconResized(symbol, height, height);
        BufferedImage bufferedImage = new BufferedImage(height + padding + height, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = bufferedImage.createGraphics();
        resized.paintIcon(null, g, (height + padding) / 2, 0);
        g.dispose();
        return new ImageIcon(bufferedImage);
    }

    /**
     * Rebuilds the popup on every click. The first entries depend on whether the item is
     * selectable (remove it under undo, or fix it); then follows one radio entry per marker type,
     * checked when its id matches the item's marker.
     */
    private void iconButtonAction(ActionEvent e) {
        JPopupMenu popupMenu = new JPopupMenu();
        Integer lastfamily = null;
        if (cur.isSelectable()) {
            JMenuItem item = new JMenuItem(TPStrings.get("MENU_TOURITEM_REMOVE"), centralBDelete);
            item.addActionListener(actionEvent -> {
                day.undo.observeDelta(
                        () -> day.deleteTourItem(cur, TourenplanerApp.getApplicationInstance().uiState));
                represent(day);
            });
            popupMenu.add(item);
            if (cur.getMarkerType() != null) {
                JMenuItem item2 = new JMenuItem(TPStrings.get("MENU_TOURITEM_REMOVE_SYMBOL"), centralBulletGreen);
                item2.addActionListener(actionEvent -> {
                    cur.setMarkerType(null);
                    cur.setGPSMarkerType(null);
                    updateShowInRoadbook();
                });
            }

            popupMenu.addSeparator();
        } else {
            JMenuItem item = new JMenuItem(TPStrings.get("BUTTON_TOOLTIP_FIXITEM"), centralBulletGreen);
            item.addActionListener(actionEvent -> {
                promote();
                represent(day);
            });
            popupMenu.add(item);
            popupMenu.addSeparator();
        }

        for (TourItemMarkerType marker : TourItemMarkerTypeList.getMarkerTypeList()) {
            // A separator goes in wherever the family changes; families 1, 1, 2 get one separator
            // before the third entry.
            if (lastfamily != null && !lastfamily.equals(marker.family)) {
                popupMenu.addSeparator();
            }
            lastfamily = marker.family;

            JRadioButtonMenuItem item = new JRadioButtonMenuItem(marker.name, marker.roadbookAndTcx);
            popupMenu.add(item);
            // cur.markerType, falls !=null
            if (cur.getMarkerType() != null && marker.id.equals(cur.getMarkerType().id)) {
                item.setSelected(true);
            }
            item.addActionListener(actionEvent -> {
                // Choosing the marker already set, while its GPS symbol still matches, clears
                // both; any other choice fixes the item first and sets both. updateShowInRoadbook
                // then derives visibility and refreshes the row.
                if (cur.getMarkerType() == marker && Nullsafe.string(cur.getGPSMarkerType())
                        .equals(Nullsafe.string(marker.symbolTCX))) {
                    cur.setMarkerType(null);
                    cur.setGPSMarkerType(null);
                } else {
                    promote();
                    cur.setMarkerType(marker);
                    cur.setGPSMarkerType(marker.symbolTCX);
                }
                updateShowInRoadbook();
            });
        }
        popupMenu.show(iconButton, iconButton.getX(), iconButton.getY() + 8);
    }

    /**
     * No-op for an already selectable item. The fix is recorded as one undo delta and uses the
     * best-fit item of a disconnected item when it has one.
     */
    private void promote() {
        if (cur.isSelectable()) {
            return;
        }

        day.undo.observeDelta(() -> {
            if (!cur.isDisconnected() || cur.asDisconnected().bestfit == null) {
                day.fixWaypoint(cur);
            } else {
                day.fixWaypoint(cur.asDisconnected().bestfit);
            }
        });
        represent(day);
        // After represent, cur is the day's current item after fixing, so the remembered landmark
        // is that of the fixed item.
        recentlyPromotedLandmark = cur.getLandmark();
    }

    /**
     * Entfernt den zuletzt fixierten Wegpunkt wieder. Gibt false zurueck, falls es ein anderer war.
     */
    private boolean demote() {
        // Returns false without changes unless the item is selectable and carries the landmark
        // promote recorded. Otherwise it deletes the item under undo and re-selects the same
        // object.
        if (!cur.isSelectable()) {
            return false;
        }
        if (cur.getLandmark() != recentlyPromotedLandmark) {
            return false;
        }
        final IMapPanelInterface mappanel = IMapPanelInterface.current();
        day.undo.observeDelta(() -> {
            day.deleteTourItem(cur, mappanel.getTpa().uiState);
            day.setCur(cur);
        });
        represent(day);
        return true;
    }

    /**
     * Setzt showInRoadbook anhand von Roadbook-Name und Symbol.
     */
    private void updateShowInRoadbook() {
        // A non-selectable item is never in the roadbook; a selectable one is exactly when it has
        // roadbook name text or a marker. Then the row refreshes and the day is notified.
        if (!cur.isSelectable()) {
            cur.setShowInRoadbook(false);
        } else {
            final boolean hasRoadbookContent = Nullsafe.hasText(cur.getRoadbookName()) || cur.getMarkerType() != null;
            cur.setShowInRoadbook(hasRoadbookContent);
        }
        represent(day);
        day.onChange();
    }

    private static IMapPanelInterface updateMap() {
        // Repaints the current map panel and returns it so hide can pass it straight on.
        final IMapPanelInterface mappanel = IMapPanelInterface.current();
        mappanel.requestRepaint();
        return mappanel;
    }

    public static void main(String[] args) {
        // Shows the row alone in a dialog with the constructor's defaults, without any day.
        JDialog dialog = new JDialog();
        SelectEdit edit = new SelectEdit();
        dialog.setContentPane(edit.rootpanel);
        dialog.pack();
        dialog.setVisible(true);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer.
     *
     * @noinspection ALL
     */
    private void setupUI() {
        // Column order: 0 check box, 1 selectable indicator, 2 icon button, 3 name field, 4 jump
        // first, 5 previous, 6 next, 7 jump last, 8 distance label, 9 spacer. The fixed texts set
        // here are placeholders that the constructor and represent overwrite.
        rootpanel = new JPanel();
        rootpanel.setLayout(new GridLayoutManager(1, 10, new Insets(0, 0, 0, 0), -1, -1));
        rootpanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createLineBorder(new Color(-855310)), null,
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        prevBut = new JButton();
        prevBut.setText("<");
        prevBut.setToolTipText("Vorheriger Kontrollpunkt (Pfeil links)");
        rootpanel.add(prevBut, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null,
                0, false));
        nextBut = new JButton();
        nextBut.setText(">");
        nextBut.setToolTipText("N\u00e4chster Kontrollpunkt (Pfeil rechts)");
        rootpanel.add(nextBut, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(10, -1), null,
                0, false));
        nameEdit = new JTextField();
        rootpanel.add(nameEdit, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        inRoadbook = new JCheckBox();
        inRoadbook.setText("");
        inRoadbook.setToolTipText("Im Roadbook anzeigen");
        rootpanel.add(inRoadbook, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        rootpanel.add(spacer1, new GridConstraints(0, 9, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_CAN_SHRINK,
                null, new Dimension(10, -1), null, 0, false));
        iconButton = new JButton();
        iconButton.setIconTextGap(0);
        iconButton.setInheritsPopupMenu(false);
        iconButton.setText("[?]");
        iconButton.setToolTipText("Roadbook/GPS Symbol");
        rootpanel.add(iconButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_FIXED,
                GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW,
                new Dimension(70, 30), null, null, 0, false));
        distance = new JLabel();
        distance.setHorizontalAlignment(4);
        distance.setHorizontalTextPosition(4);
        distance.setText("500km");
        rootpanel.add(distance,
                new GridConstraints(0, 8, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED,
                        new Dimension(130, -1), new Dimension(130, -1), null, 1, false));
        jumpFirst = new JButton();
        final Font jumpFirstFont = UIManager.getFont("ProgressBar.font");
        if (jumpFirstFont != null) {
            jumpFirst.setFont(jumpFirstFont);
        }
        jumpFirst.setText("<<");
        jumpFirst.setToolTipText("Start (Pos1)");
        rootpanel.add(jumpFirst, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                new Dimension(10, -1), null, 0, false));
        jumpLast = new JButton();
        final Font jumpLastFont = UIManager.getFont("ProgressBar.font");
        if (jumpLastFont != null) {
            jumpLast.setFont(jumpLastFont);
        }
        jumpLast.setText(">>");
        jumpLast.setToolTipText("Ziel (Ende)");
        rootpanel.add(jumpLast, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER,
                GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null,
                new Dimension(10, -1), null, 0, false));
        selectableIndicator = new JLabel();
        selectableIndicator.setEnabled(true);
        selectableIndicator.setText("");
        rootpanel.add(selectableIndicator,
                new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE,
                        GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, new Dimension(16, 16), null,
                        null, 0, false));
    }

}
