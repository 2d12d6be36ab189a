/*
 * Reference-counts busy periods against one application frame. Each hourglassify call raises a
 * shared counter, and the first call switches the frame cursor to the wait cursor. Each done or
 * close lowers the counter, and the cursor returns to the default once it reaches zero. Cursor
 * changes run directly on the Swing event thread and are otherwise queued with invokeLater. The
 * static hourglassCursor entry finds the manager through the running application and returns a
 * do-nothing handle when there is none.
 */
package de.elbelio.tourenplaner.common.util;

import de.elbelio.tourenplaner.client.TourenplanerApp;

import java.awt.Cursor;
import java.awt.Frame;
import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.SwingUtilities;

public class HourglassReset implements Closeable {
	public final static Cursor hourglassCursor = new Cursor(Cursor.WAIT_CURSOR);
	public final static Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	
	
	public static class Manager
	{
		public Manager(Frame frame)
		{
			this.frame = frame;
		}

		final private Frame frame;
		/**
		 * Number of open busy periods, shared by every handle of this manager and decremented from
		 * done on any thread.
		 */
		AtomicInteger hourglassCount = new AtomicInteger(0);
		private final HourglassReset actuallyReset = new HourglassReset(this);
		public HourglassReset hourglassify()
		{
			int pending = hourglassCount.incrementAndGet();
			// Only the step from 0 to 1 changes the cursor; for example, two overlapping tasks
			// give 1 and then 2, and only the first sets the hourglass.
			if (pending < 2)
			{
				if(SwingUtilities.isEventDispatchThread())
				{
					setHourglass();
				}
				else
				{
					SwingUtilities.invokeLater(this::setHourglass);
				}
			}
			// Every call returns the same handle instance, so each call must be matched by exactly
			// one done or close.
			return actuallyReset;
		}

		private void setHourglass() {
			frame.setCursor(hourglassCursor);
		}
	}
	private final HourglassReset.Manager collector;
	private HourglassReset(Manager backTo)
	{
		collector = backTo;
	}
	
	public void done()
	{
		int pending = collector.hourglassCount.decrementAndGet();
		// Reaches 0 only once every hourglassify has been matched, and only then is the default
		// cursor restored.
		if (pending <= 0)
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				setDefault();
			}
			else
			{
				SwingUtilities.invokeLater(this::setDefault);
			}
		}
	}

	private void setDefault() {
		collector.frame.setCursor(defaultCursor);
	}
	
	public static final HourglassReset noop = new HourglassReset(null) {
		@Override
		public void done() {
			//noop
		}

	};

	/**
	 * changes default cursor to the hourglass if necessary.
	 * @return a handle to actually reset the cursor back. Intended
	 * for use with try-with-resources for readability.
	 */
	public static HourglassReset hourglassCursor() {
		TourenplanerApp tpa = TourenplanerApp.getApplicationInstance();
		if (tpa == null)
			return noop;
		return tpa.cursorManager.hourglassify();
	}

	@Override
	public void close() throws IOException {
		done();
	}
}
