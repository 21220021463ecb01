/*
 * Lazily creates and returns one shared PinManager, which holds no state.
 */
package com.jalvito.map;

public class PinManager {
	
	private static PinManager instance;
	
	private PinManager() {
	};
	
	public static PinManager getInstance() {
		if (instance == null) {
			instance = new PinManager();
		}
		return instance;
	}
	
}
