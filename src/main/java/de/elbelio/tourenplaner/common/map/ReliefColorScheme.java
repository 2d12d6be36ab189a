/*
 * Supplies ColorScheme with seven fixed rows, each a height from 0 to 3000 followed by three
 * colour components, and a minimum height of 8.
 */
package de.elbelio.tourenplaner.common.map;

import de.elbelio.tourenplaner.common.util.ColorScheme;

public class ReliefColorScheme extends ColorScheme {

	@Override
	protected short[][] getHeightSteps() {
		short[][] heightSteps = { 
				{0,153,255,153},
				{100,204,255,204},
				{200,255,255,204},
				{500,255,255,153},
				{1000,204,204,0},
				{2000,153,153,0},
				{3000,102,102,0}
		};
		return heightSteps;
	}

	@Override
	protected double getMinHeight() {
		return 8;
	}

}
