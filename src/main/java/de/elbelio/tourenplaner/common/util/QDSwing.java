/*
 * Small Swing helpers. One listener funnels every kind of document change into one callback, and
 * one shared mouse adapter copies a text component's text to the clipboard. dialogOptionButtons
 * builds option-pane buttons with mnemonic letters chosen without clashes, plus key handling that
 * ignores keys already held when the dialog appeared. TextInputWithFeedback paints a hint over the
 * right end of a text field. postMultipleWithLowPriority and NextOnIteratorInvocation run a
 * sequence of runnables one per event-queue turn, yielding to other pending events.
 * determineOnAwtThread computes a value on the event dispatch thread and blocks the caller until
 * it is ready.
 */
package de.elbelio.tourenplaner.common.util;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import de.elbelio.tourenplaner.client.TPStrings;
import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.AWTEvent;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Component;
import java.awt.Composite;
import java.awt.EventQueue;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InvocationEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Small helpers filling gaps in javax.swing
 */
public class QDSwing {

    private static final Logger LOG = LoggerFactory.getLogger(QDSwing.class);

    /**
     * A Lamba-Aware version of {@link DocumentListener} on all text changes of a swings Text-like components
     */
    abstract static public class TextChangeListener implements DocumentListener {

        /**
         * The DocumentEvent is dropped, so the callback learns only that the text changed, not
         * what changed.
         */
        public static TextChangeListener of(final Runnable onChange) {
            return new TextChangeListener() {
                @Override
                protected void onChange() {
                    onChange.run();
                }
            };
        }

        /**
         * Registers on the component's current Document; if setDocument later installs a new one,
         * this listener stays on the old document.
         */
        public static <T extends JTextComponent> void on(final T compo, final Consumer<T> onChange) {
            compo.getDocument().addDocumentListener(of(() -> onChange.accept(compo)));
        }

        protected abstract void onChange();

        /**
         * The three callbacks are final, so subclasses react only through onChange, which runs
         * once per event of any kind.
         */
        @Override
        public final void insertUpdate(final DocumentEvent e) {
            this.onChange();
        }

        @Override
        public final void removeUpdate(final DocumentEvent e) {
            this.onChange();
        }

        @Override
        public final void changedUpdate(final DocumentEvent e) {
            this.onChange();
        }
    }

    /**
     * A single shared instance; applyTo relies on this identity to detect an earlier registration
     * on the same component.
     */
    public static ClickToCopyAdapter clickToCopy = new ClickToCopyAdapter();

    public static class ClickToCopyAdapter extends MouseAdapter {

        /**
         * Resolved once, when the adapter is constructed, that is when QDSwing initialises the
         * static clickToCopy field.
         */
        final String tooltip = TPStrings.get("GENERIC_CLICK_TO_CLIPBOARD");

        @Override
        public void mouseClicked(final MouseEvent e) {
            // Components that are not text components are ignored. The whole text is copied, not
            // the selection, and the null owner means nothing is notified when other content
            // replaces it.
            final Component component = e.getComponent();
            if (component instanceof JTextComponent) {
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new
                        StringSelection(((JTextComponent) component).getText()), null);
            }
        }

        /**
         * Idempotent: if this adapter is already registered it returns, so a second call cannot
         * copy twice per click. A tooltip the component already has is kept.
         */
        public void applyTo(final JTextComponent component) {
            final MouseListener[] mouseListeners = component.getMouseListeners();
            if (mouseListeners != null && Arrays.stream(mouseListeners).anyMatch(this::equals)) {
                return;
            }

            component.addMouseListener(this);
            if (component.getToolTipText() == null) {
                component.setToolTipText(tooltip);
            }
        }

    }

    /**
     * Labels come from the keys OPTION_YES and OPTION_NO resolved through
     * MenuCreationHelper.getText, so their mnemonics follow the rules of dialogOptionButtons.
     */
    public static Object[] dialogOptionsYesNo() {
        return dialogOptionButtons("OPTION_YES", "OPTION_NO");
    }

    /**
     * Posts only the first invocation; that event reposts itself while the iterator has elements,
     * so the runnables run one per dispatch on the event thread. An empty iterator posts nothing.
     * From then on the iterator is consumed on the event thread, so the caller must not advance
     * it.
     */
    public static void postMultipleWithLowPriority(final Iterator<Runnable> todos) {
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        final EventQueue eventQueue = toolkit.getSystemEventQueue();
        final Iterator<Runnable> iterator = todos;
        if (iterator.hasNext()) {
            eventQueue.postEvent(new NextOnIteratorInvocation(iterator, toolkit, eventQueue));
        }
    }

    /**
     * Turns a subclass's seq() into an unmodifiable Runnable iterator suitable for
     * postMultipleWithLowPriority.
     */
    public static abstract class AbsMultipleRunnables extends UnmodifiableIterator<Runnable> {

        /**
         * Field initialisers run in this class's constructor, before those of a subclass, so seq()
         * sees subclass instance fields still at their default values.
         */
        private final Iterator<Runnable> created = this.seq();

        protected abstract Iterator<Runnable> seq();

        @Override
        public boolean hasNext() {
            return this.created.hasNext();
        }

        @Override
        public Runnable next() {
            return this.created.next();
        }
    }

    /**
     * For a dialog box that shows several
     * <code>JButtons</code>with mnemonics as accellerator keys
     *
     * <ol>
     * <li>Prefers Mnemonics designated by a leading ampersand
     * <li>If that is insufficient, prefers initial characters of words
     * <li>Finally uses any letters of the name if all the rest is exhausted
     * </ol>
     */
    public static Object[] dialogOptionButtons(final String... stringKeysOrStrings) {
        /** results */
        final Object[] buttons = new Object[stringKeysOrStrings.length];
        /** We use RegExps that match an A..Z range as implicit buffers */
        final StringBuilder usedAcellerators = new StringBuilder("[^ ]");
        /** A map with effectively the opposite of usedAccelerators */
        final HashMap<Integer, Integer> vkToIndex = new HashMap<>();
        /** A map that maps indices to accellerators */
        final Integer[] idxToVk = new Integer[stringKeysOrStrings.length];
        /** map idx to current string */
        final String[] idxToName = new String[stringKeysOrStrings.length];
        {
            // Each entry is resolved to display text once; the mnemonic passes below may then
            // strip an ampersand marker from these strings.
            int i = 0;
            for (final String key : stringKeysOrStrings) {
                idxToName[i++] = MenuCreationHelper.getText(key);
            }
        }
        /**
         * adds a
         * <code>KeyHandler</code>to the ancestor
         * <code>JOptionPane</code>that presses, releases and clicks the buttons on their mnemonic keys.
         * Keys already held down when the dialog appears only get their release swallowed.
         */
        final Function<JButton, Void> setupOnce = new Function<JButton, Void>() {

            // Created lazily on the first layout, when the button already sits in its JOptionPane,
            // and shared by the pane and all its buttons.
            KeyAdapter adapter = null;

            @Override
            public Void apply(final JButton but) {
                if (this.adapter == null) {
                    // Precondition: the button must already be inside a JOptionPane when it is
                    // laid out, because the listener is added to that ancestor.
                    final JOptionPane options = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, but);
                    // Snapshot, per button, of whether its mnemonic key was already held down when
                    // the dialog was first laid out, read from the application's global key state.
                    boolean[] idxToHasPressFromBefore = new boolean[stringKeysOrStrings.length];
                    for (int i = 0; i < idxToName.length; i++) {
                        final Integer vk = idxToVk[i];
                        idxToHasPressFromBefore[i] = TourenplanerApp.getApplicationInstance().globalKeyState.isPressed(vk);
                    }

                    this.adapter = new KeyAdapter() {
                        @Override
                        public void keyReleased(final KeyEvent e) {
                            final int keyCode = e.getKeyCode();
                            final Integer index = vkToIndex.get(keyCode);
                            if (index != null) {
                                // The release of a key pressed before the dialog only un-arms and
                                // un-presses the button, so a key held over from earlier does not
                                // click here. Clearing the flag lets the next full press and
                                // release click.
                                if (idxToHasPressFromBefore[index]) {
                                    idxToHasPressFromBefore[index] = false;
                                    final JButton target = (JButton) buttons[index];
                                    target.getModel().setArmed(false);
                                    target.getModel().setPressed(false);
                                } else {
                                    // A release after a press made inside the dialog clicks the
                                    // button, which fires the action listener that sets the pane's
                                    // value.
                                    final JButton target = (JButton) buttons[index];
                                    target.doClick();
                                }
                            }
                        }

                        // Pressing only arms and visibly presses the button; the action waits for
                        // the release.
                        @Override
                        public void keyPressed(final KeyEvent e) {
                            final int keyCode = e.getKeyCode();
                            final Integer index = vkToIndex.get(keyCode);
                            if (index != null) {
                                final JButton target = (JButton) buttons[index];
                                target.getModel().setArmed(true);
                                target.getModel().setPressed(true);
                                return;
                            }
                        }

                    };
                    // Listening on the pane and on every button lets the keys work whichever of
                    // them has focus.
                    options.addKeyListener(this.adapter);
                }
                // Removing before adding keeps exactly one registration per button, because
                // doLayout, and so this method, runs repeatedly.
                but.removeKeyListener(this.adapter);
                but.addKeyListener(this.adapter);
                return null;
            }
        };

        // Six passes from strongest to weakest hint: an ampersand before an uppercase letter, then
        // before any letter, then a word-initial uppercase letter, a word-initial letter of either
        // case, any uppercase letter, and finally any letter. Within a pass, earlier names pick
        // first.
        for (final String regexPrefix : ImmutableList.of("&", "(?i)&", "\\b", "(?i)\\b", "", "(?i)")) {
            for (int i = 0; i < idxToName.length; i++) {
                final String name = idxToName[i];
                if (idxToVk[i] == null) { //not already done

                    // usedAcellerators is a character class such as "[^ Y]"; the lookahead rejects
                    // spaces and letters already taken. Example for "Yes" and "No": the two
                    // ampersand passes find nothing, then the "\b" pass takes Y, the class becomes
                    // "[^ Y]", and N is taken for "No". Letters outside A to Z are never chosen.
                    final Matcher matcher = Pattern.compile(regexPrefix + "(?=" + usedAcellerators + ")([A-Z])").matcher(name);
                    final boolean found = matcher.find();
                    if (found) {
                        final String upperCase = matcher.group(1).toUpperCase();
                        final char accellerator = upperCase.charAt(0);
                        // VK_A to VK_Z are consecutive, so the letter's offset from 'A' gives its
                        // key code.
                        final int vk = accellerator - 'A' + KeyEvent.VK_A;
                        vkToIndex.put(vk, i);
                        idxToVk[i] = vk;
                        // Only the ampersand passes edit the label. Group 1 keeps the letter in
                        // its original case, because a "(?i)" prefix also applies to the
                        // replacement pattern.
                        if (regexPrefix.contains("&")) {
                            idxToName[i] = name.replaceFirst(regexPrefix + "(" + upperCase + ")", "$1");
                        }
                        // pop last ']'
                        usedAcellerators.setLength(usedAcellerators.length() - 1);
                        // Adds the letter to the excluded set so later names cannot reuse it;
                        // under "(?i)" its lowercase form is excluded as well.
                        usedAcellerators.append(upperCase).append("]");
                    }
                }
            }
        }

        for (int i = 0; i < idxToName.length; i++) {
            final String name = idxToName[i];
            // Layout happens only once the button is in the pane's hierarchy, which is why key
            // handling is attached from doLayout and not at construction.
            final JButton but = new JButton(name) {

                @Override
                public void doLayout() {
                    super.doLayout();
                    setupOnce.apply(this);
                }
            };
            final Integer vk = idxToVk[i];
            // A label with no free letter gets no mnemonic and no entry in vkToIndex, so no key
            // triggers it.
            if (vk != null) {
                but.setMnemonic(vk);
            }
            // Sets the pane's value to the button object itself, one of the entries in the
            // returned array, so the dialog closes with this button as its result.
            but.addActionListener(ae -> {
                final JOptionPane options = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, but);
                options.setValue(but);
            });
            buttons[i] = but;
        }
        return buttons;
    }

    /**
     * shows a feedback text right-aligned over a translucent background inside the text field
     */
    public static class TextInputWithFeedback extends JTextField {

        public TextInputWithFeedback(final String s, final int i) {
            super(s, i);
        }

        /**
         * Stores the text but repaints only when it differs from the previous one, as compared
         * through Nullsafe.string.
         */
        public void setFeedback(final String feedback) {
            final boolean changed = !Nullsafe.string(this.feedback).equals(Nullsafe.string(feedback));
            this.feedback = feedback;
            if (changed) {
                this.repaint();
            }
        }

        private String feedback = "";

        @Override
        public void paint(final Graphics g) {
            super.paint(g);
            if (!Nullsafe.hasText(this.feedback)) {
                return;
            }

            final FontMetrics fontMetrics = this.getFontMetrics(this.getFont());
            /** descent is needed to place the baseline above the bottom inset */
            final LineMetrics lineMetrics = fontMetrics.getLineMetrics(this.feedback, g);
            final Rectangle2D stringBounds = fontMetrics.getStringBounds(this.feedback, g);

            final Insets insets = this.getInsets();
            // Left offset that ends the text one pixel before the right inset. Example: width 200,
            // text width 60 and side insets of 5 give hor = 200 - 71 = 129, so the text is drawn
            // from x = 134. The floor of 0 makes overlong text start at the left inset, and the
            // clip cuts it off on the right.
            final int hor = (int) Math.max(0, this.getWidth()
                    - (stringBounds.getWidth()
                    + insets.left
                    + insets.right
                    + 1.0)
            );
            // Baseline placed the descent above the bottom inset: height 30, bottom inset 5 and
            // descent 3 give y = 22.
            final int ver = this.getHeight() - insets.bottom - (int) lineMetrics.getDescent();

            final Color oldcol = g.getColor();
            Composite oldcompo = null;
            if (g instanceof Graphics2D) {
                final Graphics2D g2d = (Graphics2D) g;
                oldcompo = g2d.getComposite();
                // An 80 % opaque patch of background colour dims the typed text behind the hint.
                // In the example above it starts at max(124, 5) = 124, ten pixels left of the
                // hint, and is 200 - 124 - 5 = 71 wide.
                g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.8f));
                g2d.setColor(this.getBackground());
                g2d.fillRect(
                        Math.max(hor - insets.left, insets.left)
                        , insets.top
                        , this.getWidth() - Math.max(hor - insets.left, insets.left) - insets.right
                        , this.getHeight() - insets.top - insets.bottom
                );
                ((Graphics2D) g).setComposite(oldcompo);
                g2d.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING
                        , RenderingHints.VALUE_TEXT_ANTIALIAS_DEFAULT
                );
                // This second setting replaces the first, so text antialiasing is on for this
                // Graphics from here.
                g2d.setRenderingHint(
                        RenderingHints.KEY_TEXT_ANTIALIASING
                        , RenderingHints.VALUE_TEXT_ANTIALIAS_ON
                );
            }
            // The hint is drawn in the colour the Graphics had on entry, not in the background
            // colour used for the patch.
            g.setColor(oldcol);
            // Clipping to the content area keeps long hints off the border; the original clip is
            // restored right after drawing.
            final Shape clip = g.getClip();
            g.setClip(insets.left, insets.top
                    , this.getWidth() - insets.left - insets.right
                    , this.getHeight() - insets.top - insets.bottom
            );
            g.drawString(this.feedback, hor + insets.left, ver);
            g.setClip(clip);

            // Composite and colour are reset so the Graphics leaves this method with the settings
            // it had on entry.
            if (oldcompo != null) {
                ((Graphics2D) g).setComposite(oldcompo);
            }
            g.setColor(oldcol);
        }

    }

    /**
     * One reusable event: each dispatch runs the iterator's next element and then reposts the same
     * instance.
     */
    private static class NextOnIteratorInvocation extends InvocationEvent {

        private final Iterator<Runnable> iterator;
        private final EventQueue eventQueue;
        private final Toolkit toolkit;
        /**
         * The pending event that this one last yielded to; it lets the event give way once to each
         * distinct event at the head of the queue.
         */
        private AWTEvent defferredBecause = null;

        public NextOnIteratorInvocation(final Iterator<Runnable> iterator, final Toolkit toolkit,
                final EventQueue eventQueue) {
            this(iterator, toolkit, eventQueue,
                    () -> {
                        // Rechecked at dispatch time, since the iterator may have run out between
                        // posting and dispatch.
                        if (iterator.hasNext()) {
                            iterator.next().run();
                        }
                    }
            );
        }

        private NextOnIteratorInvocation(final Iterator<Runnable> iterator, final Toolkit toolkit,
                final EventQueue eventQueue, final Runnable runnable) {
            super(toolkit, runnable);
            this.iterator = iterator;
            this.toolkit = toolkit;
            this.eventQueue = eventQueue;
        }

        @Override
        public void dispatch() {
            // peekEvent shows the next queued event without removing it.
            final AWTEvent peek = this.eventQueue.peekEvent();
            /** let other pending events go first, deferring at most once per pending event */
            if (peek != null && peek != this.defferredBecause) {
                QDSwing.LOG.debug("re-post because {} pending should have higher priority than {}", peek, this);
                this.defferredBecause = peek;
                this.eventQueue.postEvent(this);
            } else {
                super.dispatch();
                // Reposting to the tail lets other events run between elements; clearing the
                // marker lets the next element yield again.
                if (this.iterator.hasNext()) {
                    this.defferredBecause = null;
                    this.eventQueue.postEvent(this);
                }
            }
        }
    }

    /**
     * On the event thread the supplier runs directly, since waiting on the latch there would block
     * the very thread that must run it. Otherwise the caller blocks for up to five minutes. The
     * result is null when the supplier throws a RuntimeException, on timeout or on interrupt;
     * after a timeout the task may still run later and its value is dropped.
     */
    public static <T> T determineOnAwtThread(final Supplier<T> supplier) {
        if (SwingUtilities.isEventDispatchThread()) {
            return supplier.get();
        }

        final CountDownLatch latch = new CountDownLatch(1);
        final AtomicReference<T> inbox = new AtomicReference<>();
        SwingUtilities.invokeLater(() -> {
            try {
                final T got = supplier.get();
                inbox.set(got);
            } catch (final RuntimeException e) {
                LOG.error("while posting to swing", e);
            } finally {
                // Counting down in finally releases the waiting caller at once, even when the
                // supplier throws.
                latch.countDown();
            }
        });
        try {
            final boolean notTimedOut = latch.await(5, TimeUnit.MINUTES);
            if (!notTimedOut) {
                // The new exception is not thrown; it only puts the waiting caller's stack trace
                // into the log.
                LOG.error("timed out ", new RuntimeException());
            }
        } catch (final InterruptedException e) {
            LOG.error("while posting to swing", e);
        }
        final T got = inbox.get();
        return got;
    }

}
