/*
 * Receives the About, Quit and Preferences choices from the application menu.
 */
package com.quavetia.iifconverter;

public interface MacOSXSystemMenuListener {
	
	public void handleAboutEvent();
	
	public void handleQuitEvent();
	
	public void handlePreferencesEvent();
	
}
