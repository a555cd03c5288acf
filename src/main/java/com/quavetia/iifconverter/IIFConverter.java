/*
 * An SWT window that converts a QIF or tab-delimited transaction file into an IIF file and keeps
 * its form settings in a properties file. showGUI opens a shell and builds the composite. The
 * constructor runs initGUI, which lays out the widgets and the File menu, then calls postInitGUI
 * to fill the type list, load saved settings and save them again when the window closes. The
 * chosen paths and options live only in the widgets, and convertButtonWidgetSelected reads them
 * there. It parses the input into one Hashtable per transaction, writes the IIF blocks, stops
 * after five when the registration code fails, and then saves settings.
 */
package com.quavetia.iifconverter;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The composite must be created with a Shell as an ancestor, because initGUI installs a menu bar
 * on getShell() and postInitGUI sets the shell title and adds close and quit handlers.
 */
public class IIFConverter extends org.eclipse.swt.widgets.Composite {
	
	private String appName = "SimplyConvert IIF Converter";
	private String version = "1.4";
	/**
	 * A relative path, so the default settings file is read and written in the process's current
	 * working directory.
	 */
	private String propsPath = "converter.props";
	/**
	 * isCodeValid compares the digit sum of the entered registration code against this value.
	 */
	private int licenseKey = 90;
	
	private MenuItem loadSettingsMenuItem;
	private MenuItem saveSettingsMenuItem;
	private Menu fileMenu;
	private MenuItem fileMenuItem;
	private Menu menuBar;
	private Text registrationText;
	private CLabel registrationLabel;
	private Button convertButton;
	private Combo typeCombo;
	private CLabel typeLabel;
	private Button swapPayeeMemoCheck;
	private Text removeText;
	private CLabel removeTextLabel;
	private CLabel iifFileLabel;
	private Button getIIFFilePathButton;
	private CLabel iifFilePathLabel;
	private Button invertTransactionAmountsCheck;
	private Text accountNameText;
	private CLabel accountNameLabel;
	private Button getQIFFilePathButton;
	private CLabel qifFilePathLabel;
	private CLabel qifFileLabel;
	private Group converterGroup;

	public IIFConverter(org.eclipse.swt.widgets.Composite parent, int style) {
		super(parent, style);
		// Every widget field is assigned inside initGUI, so the handlers and settings methods rely
		// on this call having finished without an exception.
		initGUI();
	}
	
	/**
	 * Builds all widgets first, then gives each one FormData, then sets each container's
	 * FormLayout. A failure at any step is only printed, which can leave later widget fields null.
	 * In most FormAttachment(n, 1000, offset) values, n is 0 (the left or top edge) or 1000 (the
	 * right or bottom edge), and offset is in pixels from that edge.
	 */
	public void initGUI() {
		try {
			
			preInitGUI();
			
			// Creation order sets the default tab and z-order inside the group, so the input
			// controls come before the labels.
			converterGroup = new Group(this, SWT.NULL);
			// The browse buttons are TOGGLE buttons, so their selection handlers reset the pressed
			// state after the dialog closes.
			getQIFFilePathButton = new Button(converterGroup, SWT.TOGGLE | SWT.CENTER);
			typeCombo = new Combo(converterGroup, SWT.BORDER | SWT.READ_ONLY);
			getIIFFilePathButton = new Button(converterGroup, SWT.TOGGLE | SWT.CENTER);
			accountNameText = new Text(converterGroup, SWT.BORDER);
			removeText = new Text(converterGroup, SWT.BORDER);
			swapPayeeMemoCheck = new Button(converterGroup, SWT.CHECK | SWT.LEFT);
			invertTransactionAmountsCheck = new Button(converterGroup, SWT.CHECK | SWT.LEFT);
			registrationText = new Text(converterGroup, SWT.BORDER);
			qifFilePathLabel = new CLabel(converterGroup, SWT.BORDER);
			qifFileLabel = new CLabel(converterGroup, SWT.RIGHT);
			accountNameLabel = new CLabel(converterGroup, SWT.RIGHT);
			iifFilePathLabel = new CLabel(converterGroup, SWT.BORDER);
			iifFileLabel = new CLabel(converterGroup, SWT.RIGHT);
			removeTextLabel = new CLabel(converterGroup, SWT.RIGHT);
			typeLabel = new CLabel(converterGroup, SWT.RIGHT);
			registrationLabel = new CLabel(converterGroup, SWT.RIGHT);
			// The Convert button sits on this composite, not in the group, so it stays below the
			// group in the 35-pixel band that the group's bottom offset leaves free.
			convertButton = new Button(this, SWT.PUSH | SWT.CENTER);
			
			this.setSize(new org.eclipse.swt.graphics.Point(560,285));
			
			FormData converterGroupLData = new FormData();
			converterGroupLData.height = 178;
			converterGroupLData.width = 542;
			// The group is inset 5 pixels on three sides and 35 pixels at the bottom, where the
			// Convert button goes.
			converterGroupLData.left = new FormAttachment(0, 1000, 5);
			converterGroupLData.right = new FormAttachment(1000, 1000, -5);
			converterGroupLData.top = new FormAttachment(0, 1000, 5);
			converterGroupLData.bottom = new FormAttachment(1000, 1000, -35);
			converterGroup.setLayoutData(converterGroupLData);
			converterGroup.setText("IIF Converter Settings:");
			converterGroup.setSize(new org.eclipse.swt.graphics.Point(542,203));
			
			FormData getQIFFilePathButtonLData = new FormData();
			getQIFFilePathButtonLData.height = 20;
			getQIFFilePathButtonLData.width = 35;
			// Right edge minus 36 to right edge minus 1 gives the 35-pixel button width. The path
			// label beside it ends at minus 41, leaving a 5-pixel gap.
			getQIFFilePathButtonLData.left = new FormAttachment(1000, 1000, -36);
			getQIFFilePathButtonLData.right = new FormAttachment(1000, 1000, -1);
			getQIFFilePathButtonLData.top = new FormAttachment(0, 1000, 4);
			getQIFFilePathButtonLData.bottom = new FormAttachment(0, 1000, 24);
			getQIFFilePathButton.setLayoutData(getQIFFilePathButtonLData);
			getQIFFilePathButton.setText("...");
			getQIFFilePathButton.setSize(new org.eclipse.swt.graphics.Point(35,20));
			getQIFFilePathButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					getQIFFilePathButtonWidgetSelected(evt);
				}
			});
			
			FormData typeComboLData = new FormData();
			typeComboLData.height = 22;
			typeComboLData.width = 190;
			// Unlike its neighbours, the combo is placed by fractions of the group's client area.
			// For a width near 542, 334/1000 gives about 181, the x where the other input fields
			// begin, and 147/1000 of a height near 200 gives about 29, matching the type label's
			// top.
			typeComboLData.left = new FormAttachment(334, 1000, 0);
			typeComboLData.right = new FormAttachment(685, 1000, 0);
			typeComboLData.top = new FormAttachment(147, 1000, 0);
			typeComboLData.bottom = new FormAttachment(272, 1000, 0);
			typeCombo.setLayoutData(typeComboLData);
			typeCombo.setSize(new org.eclipse.swt.graphics.Point(190,25));
			typeCombo.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					typeComboWidgetSelected(evt);
				}
			});
			
			FormData getIIFFilePathButtonLData = new FormData();
			getIIFFilePathButtonLData.height = 20;
			getIIFFilePathButtonLData.width = 35;
			getIIFFilePathButtonLData.left = new FormAttachment(1000, 1000, -36);
			getIIFFilePathButtonLData.right = new FormAttachment(1000, 1000, -1);
			getIIFFilePathButtonLData.top = new FormAttachment(0, 1000, 64);
			getIIFFilePathButtonLData.bottom = new FormAttachment(0, 1000, 84);
			getIIFFilePathButton.setLayoutData(getIIFFilePathButtonLData);
			getIIFFilePathButton.setText("...");
			getIIFFilePathButton.setSize(new org.eclipse.swt.graphics.Point(35,20));
			getIIFFilePathButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					getIIFFilePathButtonWidgetSelected(evt);
				}
			});
			
			FormData accountNameTextLData = new FormData();
			accountNameTextLData.height = 16;
			accountNameTextLData.width = 316;
			accountNameTextLData.left = new FormAttachment(0, 1000, 181);
			accountNameTextLData.right = new FormAttachment(1000, 1000, -41);
			accountNameTextLData.top = new FormAttachment(0, 1000, 89);
			accountNameTextLData.bottom = new FormAttachment(0, 1000, 109);
			accountNameText.setLayoutData(accountNameTextLData);
			accountNameText.setSize(new org.eclipse.swt.graphics.Point(316,16));
			
			FormData removeTextLData = new FormData();
			removeTextLData.height = 16;
			removeTextLData.width = 316;
			removeTextLData.left = new FormAttachment(0, 1000, 181);
			removeTextLData.right = new FormAttachment(1000, 1000, -41);
			removeTextLData.top = new FormAttachment(0, 1000, 114);
			removeTextLData.bottom = new FormAttachment(0, 1000, 134);
			removeText.setLayoutData(removeTextLData);
			removeText.setSize(new org.eclipse.swt.graphics.Point(316,16));
			
			FormData swapPayeeMemoCheckLData = new FormData();
			swapPayeeMemoCheckLData.height = 20;
			swapPayeeMemoCheckLData.width = 230;
			swapPayeeMemoCheckLData.left = new FormAttachment(0, 1000, 196);
			swapPayeeMemoCheckLData.right = new FormAttachment(0, 1000, 426);
			swapPayeeMemoCheckLData.top = new FormAttachment(0, 1000, 139);
			swapPayeeMemoCheckLData.bottom = new FormAttachment(0, 1000, 159);
			swapPayeeMemoCheck.setLayoutData(swapPayeeMemoCheckLData);
			swapPayeeMemoCheck.setText("Swap Payee and Memo Fields");
			swapPayeeMemoCheck.setSize(new org.eclipse.swt.graphics.Point(230,20));
			
			FormData registrationTextLData = new FormData();
			registrationTextLData.height = 16;
			registrationTextLData.width = 316;
			registrationTextLData.left = new FormAttachment(0, 1000, 181);
			registrationTextLData.right = new FormAttachment(1000, 1000, -41);
			// Only top, left and right are attached here, so the field's height comes from the
			// FormData height and not from a bottom attachment.
			registrationTextLData.top = new FormAttachment(0, 1000, 204);
			registrationText.setLayoutData(registrationTextLData);
			
			FormData qifFilePathLabelLData = new FormData();
			qifFilePathLabelLData.height = 20;
			qifFilePathLabelLData.width = 320;
			qifFilePathLabelLData.left = new FormAttachment(0, 1000, 181);
			qifFilePathLabelLData.right = new FormAttachment(1000, 1000, -41);
			qifFilePathLabelLData.top = new FormAttachment(0, 1000, 4);
			qifFilePathLabelLData.bottom = new FormAttachment(0, 1000, 24);
			qifFilePathLabel.setLayoutData(qifFilePathLabelLData);
			qifFilePathLabel.setSize(new org.eclipse.swt.graphics.Point(320,20));
			
			FormData qifFileLabelLData = new FormData();
			qifFileLabelLData.height = 20;
			qifFileLabelLData.width = 180;
			qifFileLabelLData.left = new FormAttachment(0, 1000, 1);
			qifFileLabelLData.right = new FormAttachment(0, 1000, 181);
			qifFileLabelLData.top = new FormAttachment(0, 1000, 4);
			qifFileLabelLData.bottom = new FormAttachment(0, 1000, 24);
			qifFileLabel.setLayoutData(qifFileLabelLData);
			qifFileLabel.setText("Input File (QIF or Tab Delimited):");
			qifFileLabel.setSize(new org.eclipse.swt.graphics.Point(180,20));
			
			FormData accountNameLabelLData = new FormData();
			accountNameLabelLData.height = 20;
			accountNameLabelLData.width = 180;
			accountNameLabelLData.left = new FormAttachment(0, 1000, 1);
			accountNameLabelLData.right = new FormAttachment(0, 1000, 181);
			accountNameLabelLData.top = new FormAttachment(0, 1000, 89);
			accountNameLabelLData.bottom = new FormAttachment(0, 1000, 109);
			accountNameLabel.setLayoutData(accountNameLabelLData);
			accountNameLabel.setText("Account Name:");
			accountNameLabel.setSize(new org.eclipse.swt.graphics.Point(180,20));
			
			FormData iifFilePathLabelLData = new FormData();
			iifFilePathLabelLData.height = 20;
			iifFilePathLabelLData.width = 320;
			iifFilePathLabelLData.left = new FormAttachment(0, 1000, 181);
			iifFilePathLabelLData.right = new FormAttachment(1000, 1000, -41);
			iifFilePathLabelLData.top = new FormAttachment(0, 1000, 64);
			iifFilePathLabelLData.bottom = new FormAttachment(0, 1000, 84);
			iifFilePathLabel.setLayoutData(iifFilePathLabelLData);
			iifFilePathLabel.setSize(new org.eclipse.swt.graphics.Point(320,20));
			
			FormData iifFileLabelLData = new FormData();
			iifFileLabelLData.height = 20;
			iifFileLabelLData.width = 180;
			iifFileLabelLData.left = new FormAttachment(0, 1000, 1);
			iifFileLabelLData.right = new FormAttachment(0, 1000, 181);
			iifFileLabelLData.top = new FormAttachment(0, 1000, 64);
			iifFileLabelLData.bottom = new FormAttachment(0, 1000, 84);
			iifFileLabel.setLayoutData(iifFileLabelLData);
			iifFileLabel.setText("IIF (Output) File:");
			iifFileLabel.setSize(new org.eclipse.swt.graphics.Point(180,20));
			
			FormData removeTextLabelLData = new FormData();
			removeTextLabelLData.height = 20;
			removeTextLabelLData.width = 180;
			removeTextLabelLData.left = new FormAttachment(0, 1000, 1);
			removeTextLabelLData.right = new FormAttachment(0, 1000, 181);
			removeTextLabelLData.top = new FormAttachment(0, 1000, 114);
			removeTextLabelLData.bottom = new FormAttachment(0, 1000, 134);
			removeTextLabel.setLayoutData(removeTextLabelLData);
			removeTextLabel.setText("Remove Text From Payee:");
			removeTextLabel.setSize(new org.eclipse.swt.graphics.Point(180,20));
			
			FormData typeLabelLData = new FormData();
			typeLabelLData.height = 20;
			typeLabelLData.width = 125;
			typeLabelLData.left = new FormAttachment(0, 1000, 56);
			typeLabelLData.right = new FormAttachment(0, 1000, 181);
			typeLabelLData.top = new FormAttachment(0, 1000, 29);
			typeLabelLData.bottom = new FormAttachment(0, 1000, 49);
			typeLabel.setLayoutData(typeLabelLData);
			typeLabel.setText("Input File Type:");
			typeLabel.setSize(new org.eclipse.swt.graphics.Point(125,20));
			
			FormData registrationLabelLData = new FormData();
			registrationLabelLData.height = 20;
			registrationLabelLData.width = 180;
			registrationLabelLData.left = new FormAttachment(0, 1000, 1);
			registrationLabelLData.top = new FormAttachment(0, 1000, 204);
			registrationLabel.setLayoutData(registrationLabelLData);
			registrationLabel.setText("Registration Code:");
			
			invertTransactionAmountsCheck.setText("Invert Transaction Amounts");
			// The constructor already sets width 230 and height 20. Only left and top are
			// attached, so the check box keeps that size.
			FormData invertTransactionAmountsCheckLData = new FormData(230,20);
			invertTransactionAmountsCheckLData.width = 230;
			invertTransactionAmountsCheckLData.height = 20;
			invertTransactionAmountsCheckLData.left =  new FormAttachment(0, 1000, 196);
			invertTransactionAmountsCheckLData.top =  new FormAttachment(0, 1000, 164);
			invertTransactionAmountsCheck.setLayoutData(invertTransactionAmountsCheckLData);
			invertTransactionAmountsCheck.setSize(new org.eclipse.swt.graphics.Point(230,20));
			
			// The group's layout is set after all the children have FormData, and layout() then
			// positions them at once.
			FormLayout converterGroupLayout = new FormLayout();
			converterGroup.setLayout(converterGroupLayout);
			converterGroupLayout.marginWidth = 0;
			converterGroupLayout.marginHeight = 0;
			converterGroupLayout.spacing = 0;
			converterGroup.layout();
			
			FormData convertButtonLData = new FormData();
			convertButtonLData.height = 21;
			convertButtonLData.width = 101;
			convertButtonLData.left = new FormAttachment(1000, 1000, -110);
			convertButtonLData.right = new FormAttachment(1000, 1000, -5);
			convertButtonLData.top = new FormAttachment(1000, 1000, -30);
			convertButtonLData.bottom = new FormAttachment(1000, 1000, -5);
			convertButton.setLayoutData(convertButtonLData);
			convertButton.setText("Convert");
			convertButton.setSize(new org.eclipse.swt.graphics.Point(101,21));
			convertButton.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					convertButtonWidgetSelected(evt);
				}
			});
			
			// The composite gets its own FormLayout so the group and the Convert button follow
			// resizes of the shell.
			FormLayout thisLayout = new FormLayout();
			this.setLayout(thisLayout);
			thisLayout.marginWidth = 0;
			thisLayout.marginHeight = 0;
			thisLayout.spacing = 0;
			this.layout();
			
			// The menu bar belongs to the shell, not to this composite, and replaces any bar the
			// shell already had.
			menuBar = new Menu(this.getShell(),SWT.BAR);
			fileMenuItem = new MenuItem(menuBar, SWT.CASCADE);
			fileMenu = new Menu(fileMenuItem);
			loadSettingsMenuItem = new MenuItem(fileMenu, SWT.PUSH);
			saveSettingsMenuItem = new MenuItem(fileMenu, SWT.PUSH);
			this.getShell().setMenuBar(menuBar);
			fileMenuItem.setText("File");
			fileMenuItem.setMenu(fileMenu);
			loadSettingsMenuItem.setText("Load Settings From File...");
			loadSettingsMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					loadSettingsMenuItemWidgetSelected(evt);
				}
			});
			saveSettingsMenuItem.setText("Save Current Settings...");
			saveSettingsMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent evt) {
					saveSettingsMenuItemWidgetSelected(evt);
				}
			});
			
			// Runs last because it fills and reads widgets that must already exist.
			postInitGUI();
			
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}
	
	/**
	 * Empty hook, called before any widget is created.
	 */
	public void preInitGUI() 
	{}
	
	/**
	 * Sets up widget contents, loads the settings file, and hooks shell close and the macOS quit
	 * event.
	 */
	public void postInitGUI() {
		typeCombo.add("QIF");
		typeCombo.add("Tab Delimited");
		// The items are added before loadSettings, because setText on a READ_ONLY combo only takes
		// effect when the text matches an existing item.
		typeCombo.select(0);
		qifFilePathLabel.setText("");
		iifFilePathLabel.setText("");
		// Loads from propsPath. If the file is missing, a stack trace is printed and the defaults
		// set above stay.
		loadSettings();
		// Persist the current settings whenever the window is closed
		this.getShell().addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				saveSettings();
				// doit stays true, so the close always goes ahead after saving, even if the save
				// failed.
				event.doit = true;
			}
		});
		this.getShell().setText(appName + " " + version);
		// A case-insensitive substring test on os.name. A missing property falls back to "" and
		// skips the branch.
		if (System.getProperty("os.name", "").toUpperCase().indexOf("MAC") != -1) {
			final Shell thisShell = this.getShell();
			MacOSXSystemMenuHandler menuHandler =
				new MacOSXSystemMenuHandler();
			menuHandler.initialize(null, false, false, false, true);
			menuHandler.setListener(new MacOSXSystemMenuListener() {
				@Override
				public void handleAboutEvent() {
				}
				@Override
				public void handleQuitEvent() {
				    // Closing the shell raises SWT.Close, so quitting from the macOS menu also
				    // runs the settings save registered above.
				    thisShell.close();
				}
				@Override
				public void handlePreferencesEvent() {
				}
			});
		}
	}
	
	public static void main(String[] args) {
	    showGUI();
	}
	
	/**
	 * Runs the whole program. It creates the shell and the composite, then pumps events until the
	 * shell is disposed, sleeping when no event is waiting.
	 */
	public static void showGUI() {
		try {
		    Display display = Display.getDefault();
		    Shell shell = new Shell(display);
		    new IIFConverter(shell, SWT.NULL);
		    shell.setLayout(new FillLayout());
		    // computeTrim turns the wanted 560 by 285 client area into the outer shell size, so
		    // the composite gets the same size that initGUI sets.
		    Rectangle shellBounds = shell.computeTrim(0, 0, 560, 285);
		    shell.setSize(shellBounds.width, shellBounds.height);
		    shell.open();
		    while (!shell.isDisposed()) {
		        if (!display.readAndDispatch()) {
		            display.sleep();
		        }
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
	}

	void loadSettings() {
		loadSettings(propsPath);
	}
	
	/**
	 * Reads a properties file and copies six keys into the widgets, using a default for any key
	 * that is absent. An unreadable file leaves the widgets unchanged. Two errors are not caught:
	 * a malformed escape in the file, and a null path.
	 */
	void loadSettings(String path) {
		try {
			FileInputStream fis = new FileInputStream(path);
			Properties props = new Properties();
			props.load(fis);
			fis.close();
			accountNameText.setText(props.getProperty("account_name", ""));
			removeText.setText(props.getProperty("remove_text", ""));
			// Only the exact lowercase string "true" selects the box. "TRUE" or "yes" clear it.
			swapPayeeMemoCheck.setSelection(props.getProperty("swap_payee_memo", "false").equals("true"));
			invertTransactionAmountsCheck.setSelection(props.getProperty("invert_transaction_amounts", "false").equals("true"));
			// A type that is neither "QIF" nor "Tab Delimited" is ignored by the read-only combo,
			// so the earlier selection stays.
			typeCombo.setText(props.getProperty("type", "QIF"));
			registrationText.setText(props.getProperty("registration_code", ""));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	void saveSettings() {
		saveSettings(propsPath);
	}
	
	/**
	 * Writes the current widget values under the same six keys that loadSettings reads. Text
	 * fields are trimmed, and booleans are stored as "true" or "false". The file is overwritten,
	 * and an I/O failure is only printed.
	 */
	void saveSettings(String path) {
		Properties prop = new Properties();
		prop.setProperty("account_name", accountNameText.getText().trim());
		prop.setProperty("remove_text", removeText.getText().trim());
		prop.setProperty("swap_payee_memo", swapPayeeMemoCheck.getSelection() ? "true" : "false");
		prop.setProperty("invert_transaction_amounts", invertTransactionAmountsCheck.getSelection() ? "true" : "false");
		prop.setProperty("type", typeCombo.getText());
		prop.setProperty("registration_code", registrationText.getText().trim());
			
		try {
			// If prop.store throws, close() is skipped and the stream stays open.
			FileOutputStream fos = new FileOutputStream(path);
			prop.store(fos, "");
			fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// A code is valid when the sum of its digits equals the license key
	public boolean isCodeValid(final String code) {
		// Non-digit characters are skipped. For example, "A1-2-3" sums to 6. A null code throws a
		// NullPointerException at trim.
		String tmpCode = code.trim();
		char[] ch = tmpCode.toCharArray();
		int count = 0;
		for (int i=0; i<ch.length; ++i) {
			if (Character.isDigit(ch[i])) {
				count += Integer.parseInt(Character.toString(ch[i]));
			}
		}
		if (count == licenseKey) {
			return true;
		}
		return false;
	}
	
	/**
	 * Runs the whole conversion. It checks the code, reads the input file, parses it into records,
	 * writes the IIF file and reports the result in a message box. Settings are saved at the end
	 * on both the success and failure paths.
	 */
	protected void convertButtonWidgetSelected(SelectionEvent evt) 
	{
		// An invalid code only shows a warning and does not stop the conversion. The five-record
		// limit is applied later, when the records are written.
		boolean validCode = isCodeValid(registrationText.getText());
		if (!validCode) {
			MessageBox box = new MessageBox(this.getShell(), SWT.OK);
			box.setText("Evaluation ...");
			box.setMessage("The current registration code is not valid or you are using this application in Evaluation Mode.  Only the first five transactions will be imported into the IIF file.  In order to import all transactions please enter a valid registration code.");
			box.open();
		}
		try {
			// The input path comes from the label text set by the browse button. If nothing was
			// chosen, the path is "" and opening it fails, which goes to the FileNotFoundException
			// box.
			FileReader reader = new FileReader(qifFilePathLabel.getText());
			StringBuffer bfr = new StringBuffer("");
			while (true) {
				int ch = reader.read();
				if (ch != -1) {
					bfr.append((char)ch);
				} else break;
			}
			reader.close();
			ArrayList recordList = new ArrayList();
			String data = bfr.toString();
			if (typeCombo.getText().equals("QIF")) {
				// QIF records end with a caret, so the text is split on it. Text after the last
				// caret, usually a newline, becomes a record with no recognised fields and is
				// dropped.
				String[] records = data.split("\\^");
				for (int i=0; i<records.length; ++i) {
					Hashtable fieldHash = new Hashtable();
					// Splitting on \n and trimming each line also strips a trailing \r, so CRLF
					// files parse the same way.
					String[] fields = records[i].split("\n");
					for (int j=0; j<fields.length; ++j) {
						String field = fields[j].trim();
						if (!field.equals("")) {
							// The first letter of each line picks the field, and the rest is the
							// value. For example, "T-12.50" stores AMOUNT "-12.50". A repeated
							// letter overwrites the earlier value. Lines starting with any other
							// letter, such as "!Type:Bank", add nothing.
							if (field.startsWith("D")) {
								fieldHash.put("DATE",field.substring(1).trim());
							}
							if (field.startsWith("T")) {
								fieldHash.put("AMOUNT",field.substring(1).trim());
							}
							if (field.startsWith("N")) {
								fieldHash.put("DOCNUM",field.substring(1).trim());
							}
							// When swapping, a P line fills MEMO and an M line fills NAME.
							// Otherwise it is the reverse.
							if (swapPayeeMemoCheck.getSelection()) {
								if (field.startsWith("P")) {
									fieldHash.put("MEMO",field.substring(1).trim());
								}
								if (field.startsWith("M")) {
									fieldHash.put("NAME",field.substring(1).trim());
								}
							} else {
								if (field.startsWith("M")) {
									fieldHash.put("MEMO",field.substring(1).trim());
								}
								if (field.startsWith("P")) {
									fieldHash.put("NAME",field.substring(1).trim());
								}
							}
						}
					}
					// Only records that gained at least one recognised field are kept, which drops
					// header-only and blank records.
					if (fieldHash.keySet().size() > 0) {
						recordList.add(fieldHash);
					}
				}
			} else if (typeCombo.getText().equals("Tab Delimited")) {
				String[] records = data.split("\n");
				for (int i=0; i<records.length; ++i) {
					Hashtable fieldHash = new Hashtable();
					String[] fields = records[i].split("\t");
					// Lines with fewer than three tab-separated columns, such as blank lines, are
					// skipped. The fourth and fifth columns are optional and default to "".
					if (fields.length >= 3) {
						fieldHash.put("DATE",fields[0].trim());
						fieldHash.put("NAME",fields[1].trim());
						fieldHash.put("AMOUNT",fields[2].trim());
						fieldHash.put("MEMO",(fields.length >= 4) ? fields[3].trim() : "");
						fieldHash.put("DOCNUM",(fields.length >= 5) ? fields[4].trim() : "");
						recordList.add(fieldHash);
					}
				}
			}
			// A remove text that is blank after trimming turns off removal completely.
			String removeString = removeText.getText().trim();
			boolean removeStuff = !removeString.equals("");
			boolean invertAmount = invertTransactionAmountsCheck.getSelection();
			// The output path comes from the IIF label. FileWriter creates or overwrites the file,
			// and the header is written even if no records were parsed.
			FileWriter writer = new FileWriter(iifFilePathLabel.getText());
			// The header rows declare the column order used by each TRNS and SPL line below.
			// ENDTRNS closes each transaction block.
			writer.write("!TRNS\tTRNSID\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\tDOCNUM\tMEMO\r\n" + 
					"!SPL\tSPLID\tACCNT\tAMOUNT\r\n" +
					"!ENDTRNS\r\n");
			// pos counts every record, written or not, so in evaluation mode only indexes 0 to 4
			// are written.
			int pos = 0;
			for (Iterator it = recordList.iterator(); it.hasNext(); ) {
				Hashtable hash = (Hashtable)it.next();
				String name = (String)hash.get("NAME");
				String amount = (String)hash.get("AMOUNT");
				String docnum = (String)hash.get("DOCNUM");
				String memo = (String)hash.get("MEMO");
				String date = (String)hash.get("DATE");
				// Any field a record lacks becomes "", so every TRNS line has the same number of
				// tab-separated columns.
				if (name == null) {
					name = "";
				}
				if (amount == null) {
					amount = "";
				}
				if (docnum == null) {
					docnum = "";
				}
				if (memo == null) {
					memo = "";
				}
				if (date == null) {
					date = "";
				}
				// revAmount is the amount with its sign flipped by text. For example, "-12.50"
				// gives "12.50" and type CHECK, and "30" gives "-30" and type DEPOSIT. An empty
				// amount gives "-". Inverting swaps the two types.
				String revAmount = amount;
				String trxType = "";
				if (revAmount.startsWith("-")) {
					revAmount = revAmount.substring(1);
					trxType = invertAmount ? "DEPOSIT" : "CHECK";
				} else {
					revAmount = "-"+revAmount;
					trxType = invertAmount ? "CHECK" : "DEPOSIT";
				}
				// replace removes every literal occurrence, not a pattern. For example, removing
				// "POS " from "POS COFFEE" leaves "COFFEE", which is then trimmed when written.
				if (removeStuff) {
					name = name.replace(removeString, "");
				}
				// Evaluation mode only writes the first five transactions
				if (validCode || (pos < 5)) {
					// The TRNS line and the SPL line carry opposite signs, so each block balances.
					// Without inversion, "-12.50" writes TRNS -12.50 and SPL 12.50. With
					// inversion, it writes TRNS 12.50 and SPL -12.50. The ID columns are left
					// empty, and the split account is always NoCategory.
					writer.write("TRNS\t\t"+trxType+"\t"+date+"\t"+accountNameText.getText().trim() + "\t" + name.trim() + "\t" + (invertAmount ? revAmount : amount) + "\t" + docnum + "\t" + memo +
								"\r\n" +
								"SPL\t\tNoCategory\t"+(invertAmount ? amount : revAmount) + "\r\n" +
								"ENDTRNS\r\n");
				}
				++pos;
			}
			writer.close();
			MessageBox box = new MessageBox(this.getShell(), SWT.OK);
			box.setText("Conversion successful...");
			box.setMessage("The conversion was successful.");
			box.open();
		} catch (FileNotFoundException e) {
			MessageBox box = new MessageBox(this.getShell(), SWT.OK);
			box.setText("Conversion failed...");
			box.setMessage("The conversion failed because of the following error:\n\n"+e.getMessage());
			box.open();
		} catch (IOException e) {
			MessageBox box = new MessageBox(this.getShell(), SWT.OK);
			box.setText("Conversion failed...");
			box.setMessage("The conversion failed because of the following error:\n\n"+e.getMessage());
			box.open();
		}
		// Saving here keeps the default settings file up to date after every attempt, not only
		// when the window closes.
		saveSettings();
	}
	
	/**
	 * Chooses the output path. A cancelled dialog returns null and keeps the previous path.
	 */
	protected void getIIFFilePathButtonWidgetSelected(SelectionEvent evt) {
		// Clears the toggle state so the button does not stay pressed after being clicked.
		getIIFFilePathButton.setSelection(false);
		FileDialog dialog = new FileDialog(this.getShell(), SWT.SAVE);
		String path = dialog.open();
		if (path != null) {
			iifFilePathLabel.setText(path);
		}
	}
	
	/**
	 * Chooses the input path in the same way as the output button, but with an Open dialog.
	 */
	protected void getQIFFilePathButtonWidgetSelected(SelectionEvent evt) {
		getQIFFilePathButton.setSelection(false);
		FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN);
		String path = dialog.open();
		if (path != null) {
			qifFilePathLabel.setText(path);
		}
	}

	/**
	 * Only shows the required column order when tab-delimited is picked. Parsing later follows the
	 * combo text alone.
	 */
	protected void typeComboWidgetSelected(SelectionEvent evt) {
		if (typeCombo.getText().equals("Tab Delimited")) {
			String msg = "IIF Converter requires that the tab delimited file contain these columns in the following order: \n\n\tDATE (required)\n\tNAME (required)\n\tAMOUNT (required)\n\tMEMO (optional)\n\tDOCNUM (optional)\n\nDo not add a header row to the file.  " +
					"Please note that if your tab delimited file does not follow this format, the resulting IIF file may be corrupt or contain invalid information.";
			MessageBox box = new MessageBox(this.getShell(), SWT.OK);
			box.setText("Tab Delimited File Format...");
			box.setMessage(msg);
			box.open();
		}
	}

	protected void saveSettingsMenuItemWidgetSelected(SelectionEvent evt) {
		FileDialog dialog = new FileDialog(this.getShell(), SWT.SAVE);
		dialog.setText("Save Settings...");
		String path = dialog.open();
		if (path == null) {
			return;
		} else {
			// The check ignores case, so "a.SETTINGS" is kept as it is and "work" becomes
			// "work.settings".
			if (!path.toUpperCase().endsWith(".SETTINGS")) {
				path = path + ".settings";
			}
			saveSettings(path);
		}
	}
	
	/**
	 * Loads from any chosen file without checking its extension. A cancelled dialog changes
	 * nothing.
	 */
	protected void loadSettingsMenuItemWidgetSelected(SelectionEvent evt) {
		FileDialog dialog = new FileDialog(this.getShell(), SWT.OPEN);
		dialog.setText("Load Settings...");
		String path = dialog.open();
		if (path == null) {
			return;
		} else {
			loadSettings(path);
		}
	}
	
}
