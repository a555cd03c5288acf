package com.quavetia.iifconverter;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

public class MacOSXSystemMenuHandler {
	
	private MacOSXSystemMenuListener listener;
	
	public void setListener(MacOSXSystemMenuListener listener) {
		this.listener = listener;
	}
	
	// display: whose application menu is hooked, null for Display.getDefault();
	// the flags enable the About, Preferences, Hide and Quit items of that menu
	public void initialize(Display display, boolean aboutEnabled, boolean preferencesEnabled, boolean hideEnabled, boolean quitEnabled) {
		if (display == null) {
			display = Display.getDefault();
		}
		Menu systemMenu = display.getSystemMenu();
		if (systemMenu == null) {
			return;
		}
		MenuItem[] items = systemMenu.getItems();
		for (int i=0; i<items.length; ++i) {
			final int id = items[i].getID();
			if (id == SWT.ID_ABOUT) {
				items[i].setEnabled(aboutEnabled);
			} else if (id == SWT.ID_PREFERENCES) {
				items[i].setEnabled(preferencesEnabled);
			} else if (id == SWT.ID_QUIT) {
				items[i].setEnabled(quitEnabled);
			} else {
				if (id == SWT.ID_HIDE) {
					items[i].setEnabled(hideEnabled);
				}
				continue;
			}
			// the listener is looked up when the item is chosen, so one set after initialize still gets the event
			items[i].addListener(SWT.Selection, new Listener() {
				public void handleEvent(Event event) {
					if (listener == null) {
						return;
					}
					if (id == SWT.ID_ABOUT) {
						listener.handleAboutEvent();
					} else if (id == SWT.ID_PREFERENCES) {
						listener.handlePreferencesEvent();
					} else {
						listener.handleQuitEvent();
					}
				}
			});
		}
	}
	
}
