package de.elbelio.tourenplaner.common.util;

/**
 * This boolean-wrapping class remembers whether any "true" value has been passed through it.
 */

public class BoolWatcher {

	private boolean seenTrue,seenFalse,seenAny;
	
	public BoolWatcher() {
		seenTrue=false;
		seenFalse=false;
		seenAny=false;
	}
	
	/**
	 * Returns its argument unchanged, so a condition can be wrapped inline while being recorded.
	 */
	public boolean watch(boolean in) {
		seenAny=true;
		seenTrue|=in;
		seenFalse|= !in;
		return in;
	}
	
	public boolean anyTrue() { return seenTrue; }

}
