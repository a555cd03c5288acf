/*
 * Drives the converter window through its widgets and checks the IIF text it writes, the settings
 * it saves and the dialogs it opens. Native dialogs block the test thread, so a display listener
 * set up once per class counts each dialog and answers it with posted keystrokes, typing the
 * pending answer first when one is set. Each test starts without converter.props and with an empty
 * dialog record, opens a fresh window, fills fields or labels directly, fires Selection on a
 * button or menu item and reads back the result.
 */
package com.quavetia.iifconverter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Runs in target/ (surefire's working directory), where the program keeps converter.props
public class IIFConverterTest {
	
	/**
	 * Every expected output starts with these rows; they end in CRLF, unlike the LF-separated QIF
	 * input.
	 */
	private static final String HEADER = "!TRNS\tTRNSID\tTRNSTYPE\tDATE\tACCNT\tNAME\tAMOUNT\tDOCNUM\tMEMO\r\n!SPL\tSPLID\tACCNT\tAMOUNT\r\n!ENDTRNS\r\n";
	/**
	 * Two records, each ended by "^": a negative amount with number, payee and memo, and a
	 * positive one without a number.
	 */
	private static final String QIF = "!Type:Bank\nD01/02/2026\nT-12.50\nN101\nPSTORE ACME#12\nMOffice paper\n^\nD01/03/2026\nT250.00\nPPAYROLL ACME\nMJanuary\n^\n";
	
	private static Display display;
	// for each dialog shown, whether the output file existed when it opened
	private static List<Boolean> dialogs = new ArrayList<Boolean>();
	/**
	 * Set while a dialog runs its own event loop and cleared when it returns; the Return loop
	 * stops once it is false.
	 */
	private static boolean dialogOpen;
	// typed into the next file dialog before Return
	private static String answer;
	/**
	 * Set by convert() and by the failed-conversion test; while null, every dialog is recorded as
	 * false.
	 */
	private static File output;
	
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	
	private Shell shell;
	private Control[] settings;
	private Button convertButton;
	private Combo typeCombo;
	private Text accountNameText;
	private Text removeText;
	private Button swapPayeeMemoCheck;
	private Button invertTransactionAmountsCheck;
	private Text registrationText;
	private CLabel qifFilePathLabel;
	private CLabel iifFilePathLabel;
	
	// Dialogs are modal: each one that opens is answered with posted keys, Return until it closes
	@BeforeClass
	public static void answerDialogs() {
		display = Display.getDefault();
		display.addListener(SWT.PreExternalEventDispatch, new Listener() {
			public void handleEvent(Event event) {
				// Recorded before any key is sent, so it shows whether the converter had already
				// written its output when this dialog appeared.
				dialogs.add(output != null && output.exists());
				dialogOpen = true;
				// This dialog's number; a later dialog raises the count, which ends this dialog's
				// Return loop.
				final int dialog = dialogs.size();
				// Each answer is consumed by one dialog, so any later dialog only gets Return.
				final String text = answer;
				answer = null;
				if (text != null) {
					display.timerExec(500, new Runnable() {
						public void run() {
							// Ctrl+L at 0.5 s and the typed text at 1 s both come before the first
							// Return at 1.5 s.
							key(SWT.CTRL, 'l');
						}
					});
					display.timerExec(1000, new Runnable() {
						public void run() {
							for (int i=0; i<text.length(); ++i) {
								key(0, text.charAt(i));
							}
						}
					});
				}
				display.timerExec(1500, new Runnable() {
					public void run() {
						// Return is posted every second while this dialog is open and still the
						// newest; for example, dialog 2's loop stops as soon as dialog 3 opens.
						if (dialogOpen && dialog == dialogs.size()) {
							key(0, '\r');
							display.timerExec(1000, this);
						}
					}
				});
			}
		});
		display.addListener(SWT.PostExternalEventDispatch, new Listener() {
			public void handleEvent(Event event) {
				dialogOpen = false;
			}
		});
	}
	
	/**
	 * Posts a full keystroke: modifier down, character down and up, then modifier up; modifier 0
	 * sends the bare character, and '\r' also carries SWT.CR.
	 */
	private static void key(int modifier, char character) {
		Event event = new Event();
		event.keyCode = modifier;
		if (modifier != 0) {
			event.type = SWT.KeyDown;
			display.post(event);
		}
		Event press = new Event();
		press.character = character;
		press.keyCode = character == '\r' ? SWT.CR : 0;
		press.type = SWT.KeyDown;
		display.post(press);
		press.type = SWT.KeyUp;
		display.post(press);
		if (modifier != 0) {
			event.type = SWT.KeyUp;
			display.post(event);
		}
	}
	
	@Before
	public void startClean() {
		// Removing the saved settings keeps values from an earlier test out of this one.
		new File("converter.props").delete();
		dialogs.clear();
		output = null;
	}
	
	@After
	public void closeWindow() {
		if (!shell.isDisposed()) {
			shell.dispose();
		}
	}
	
	// The window as showGUI() builds it; the settings group's children in the order initGUI() makes them
	private void openWindow() {
		shell = new Shell(display);
		IIFConverter converter = new IIFConverter(shell, SWT.NULL);
		shell.setLayout(new FillLayout());
		shell.open();
		// Index 0 of the converter is the settings group and index 1 the Convert button; the
		// indexes below follow the group's creation order, so adding a control there shifts them.
		settings = ((Composite)converter.getChildren()[0]).getChildren();
		convertButton = (Button)converter.getChildren()[1];
		typeCombo = (Combo)settings[1];
		accountNameText = (Text)settings[3];
		removeText = (Text)settings[4];
		swapPayeeMemoCheck = (Button)settings[5];
		invertTransactionAmountsCheck = (Button)settings[6];
		registrationText = (Text)settings[7];
		qifFilePathLabel = (CLabel)settings[8];
		iifFilePathLabel = (CLabel)settings[11];
	}
	
	private static void click(Widget widget) {
		// Runs the Selection listeners on this thread; if one opens a dialog, the call returns
		// only after that dialog is answered and closed.
		widget.notifyListeners(SWT.Selection, new Event());
	}
	
	private String convert(String input) throws IOException {
		File in = folder.newFile();
		Files.write(in.toPath(), input.getBytes());
		// The same name on each call, so a second convert in one test shows that the file is
		// replaced, not appended to.
		output = new File(folder.getRoot(), "out.iif");
		// Setting the labels directly skips the file dialogs, so any dialog counted comes from the
		// conversion itself.
		qifFilePathLabel.setText(in.getPath());
		iifFilePathLabel.setText(output.getPath());
		click(convertButton);
		return new String(Files.readAllBytes(output.toPath()));
	}
	
	private static String trns(String type, String date, String account, String name, String amount, String docnum, String memo, String split) {
		// TRNSID and SPLID stay empty and the split always goes to NoCategory; split is passed
		// separately, e.g. "12.50" for amount "-12.50".
		return "TRNS\t\t" + type + "\t" + date + "\t" + account + "\t" + name + "\t" + amount + "\t" + docnum + "\t" + memo + "\r\nSPL\t\tNoCategory\t" + split + "\r\nENDTRNS\r\n";
	}
	
	private static Properties load(String path) throws IOException {
		Properties props = new Properties();
		FileInputStream in = new FileInputStream(path);
		props.load(in);
		in.close();
		return props;
	}
	
	@Test
	public void startShowsTheWindow() {
		openWindow();
		assertEquals("SimplyConvert IIF Converter 1.4", shell.getText());
		assertArrayEquals(new String[] {"QIF", "Tab Delimited"}, typeCombo.getItems());
		assertEquals("QIF", typeCombo.getText());
		assertEquals("File", shell.getMenuBar().getItem(0).getText());
		Menu file = shell.getMenuBar().getItem(0).getMenu();
		assertEquals("Load Settings From File...", file.getItem(0).getText());
		assertEquals("Save Current Settings...", file.getItem(1).getText());
	}
	
	@Test
	public void fileButtonsShowTheChosenPaths() throws IOException {
		openWindow();
		String in = folder.newFile("bank.qif").getPath();
		// Set before the click, because the dialog opens inside it and takes the answer when it
		// appears.
		answer = in;
		click(settings[0]);
		assertEquals(in, qifFilePathLabel.getText());
		String out = folder.getRoot() + "/new.iif";
		answer = out;
		click(settings[2]);
		assertEquals(out, iifFilePathLabel.getText());
	}
	
	@Test
	public void choosingTabDelimitedShowsTheFormat() {
		openWindow();
		typeCombo.select(1);
		click(typeCombo);
		// Picking Tab Delimited shows one dialog; going back to QIF adds none, so the count stays
		// 1.
		assertEquals(1, dialogs.size());
		typeCombo.select(0);
		click(typeCombo);
		assertEquals(1, dialogs.size());
	}
	
	@Test
	public void convertsQIF() throws IOException {
		openWindow();
		accountNameText.setText("Checking");
		// Strips ACME from payees, e.g. "STORE ACME#12" becomes "STORE #12" and "PAYROLL ACME"
		// becomes "PAYROLL".
		removeText.setText("ACME");
		// The added record has no N or M line, so DOCNUM and MEMO are empty; negative amounts
		// become CHECK and positive ones DEPOSIT.
		String iif = convert(QIF + "D01/04/2026\nT-3.99\nPCOFFEE\n^\n");
		assertEquals(HEADER
				+ trns("CHECK", "01/02/2026", "Checking", "STORE #12", "-12.50", "101", "Office paper", "12.50")
				+ trns("DEPOSIT", "01/03/2026", "Checking", "PAYROLL", "250.00", "", "January", "-250.00")
				+ trns("CHECK", "01/04/2026", "Checking", "COFFEE", "-3.99", "", "", "3.99"), iif);
		assertEquals("Checking", load("converter.props").getProperty("account_name"));
	}
	
	@Test
	public void convertsQIFSwappedAndInverted() throws IOException {
		openWindow();
		swapPayeeMemoCheck.setSelection(true);
		invertTransactionAmountsCheck.setSelection(true);
		// With both set, -12.50 is written as a 12.50 DEPOSIT and payee and memo trade columns;
		// the remove text is empty here, so ACME stays.
		assertEquals(HEADER
				+ trns("DEPOSIT", "01/02/2026", "", "Office paper", "12.50", "101", "STORE ACME#12", "-12.50")
				+ trns("CHECK", "01/03/2026", "", "January", "-250.00", "", "PAYROLL ACME", "250.00"), convert(QIF));
	}
	
	@Test
	public void convertsTabDelimited() throws IOException {
		openWindow();
		// select() fires no Selection event, so the type changes without the format dialog.
		typeCombo.select(1);
		accountNameText.setText("Savings");
		// Columns are date, payee, amount, then an optional memo and number; the two-field row
		// yields no transaction.
		String iif = convert("01/05/2026\tGROCER\t-40.00\n01/06/2026\tREFUND\t15.00\tReturned item\t2001\nskipped\trow\n");
		assertEquals(HEADER
				+ trns("CHECK", "01/05/2026", "Savings", "GROCER", "-40.00", "", "", "40.00")
				+ trns("DEPOSIT", "01/06/2026", "Savings", "REFUND", "15.00", "2001", "Returned item", "-15.00"), iif);
		// CRLF line ends are read the same way, and out.iif holds only this second run.
		assertEquals(HEADER
				+ trns("DEPOSIT", "01/06/2026", "Savings", "REFUND", "15.00", "2001", "Returned item", "-15.00")
				+ trns("CHECK", "01/07/2026", "Savings", "FEE", "-1.00", "", "Monthly", "1.00"), convert("01/06/2026\tREFUND\t15.00\tReturned item\t2001\r\n01/07/2026\tFEE\t-1.00\tMonthly\r\n"));
	}
	
	@Test
	public void evaluationModeWritesFiveTransactionsAfterItsNotice() throws IOException {
		openWindow();
		registrationText.setText("1234-5678");
		String qif = "";
		for (int i=1; i<=7; ++i) {
			qif += "D01/0" + i + "/2026\nT-" + i + ".00\nPSHOP " + i + "\n^\n";
		}
		String iif = convert(qif);
		assertFalse(iif.contains("SHOP 6"));
		// Counts transaction rows: the header's "!TRNS" never matches "\r\nTRNS\t", so 5 rows
		// split into 6 pieces, giving 5.
		assertEquals(5, iif.split("\r\nTRNS\t").length - 1);
		// The notice appears before out.iif exists, and the second dialog appears after it is
		// written.
		assertEquals(Arrays.asList(false, true), dialogs);
	}
	
	@Test
	public void failedConversionLeavesTheWindowWorking() throws IOException {
		openWindow();
		output = new File(folder.getRoot(), "out.iif");
		// This input file is never created, so the conversion fails.
		qifFilePathLabel.setText(folder.getRoot() + "/missing.qif");
		iifFilePathLabel.setText(output.getPath());
		click(convertButton);
		assertFalse(output.exists());
		assertEquals(Arrays.asList(false, false), dialogs);
		assertTrue(convert(QIF).startsWith(HEADER + "TRNS"));
	}
	
	@Test
	public void settingsPersistAcrossWindows() throws IOException {
		openWindow();
		accountNameText.setText("Checking");
		removeText.setText("ACME");
		swapPayeeMemoCheck.setSelection(true);
		registrationText.setText("ABC-123");
		// Closing the window writes converter.props, and the next window reads it back.
		shell.close();
		Properties props = load("converter.props");
		assertEquals("Checking", props.getProperty("account_name"));
		assertEquals("ACME", props.getProperty("remove_text"));
		assertEquals("true", props.getProperty("swap_payee_memo"));
		assertEquals("ABC-123", props.getProperty("registration_code"));
		openWindow();
		assertEquals("Checking", accountNameText.getText());
		assertEquals("ACME", removeText.getText());
		assertTrue(swapPayeeMemoCheck.getSelection());
		assertEquals("ABC-123", registrationText.getText());
	}
	
	@Test
	public void fileMenuSavesAndLoadsSettingsFiles() throws IOException {
		openWindow();
		Menu file = shell.getMenuBar().getItem(0).getMenu();
		accountNameText.setText("Business");
		swapPayeeMemoCheck.setSelection(true);
		String path = folder.getRoot() + "/mine";
		answer = path;
		click(file.getItem(1));
		// Save adds .settings to the typed name, while Load below is given the full file name.
		assertEquals("Business", load(path + ".settings").getProperty("account_name"));
		accountNameText.setText("");
		swapPayeeMemoCheck.setSelection(false);
		answer = path + ".settings";
		click(file.getItem(0));
		assertEquals("Business", accountNameText.getText());
		assertTrue(swapPayeeMemoCheck.getSelection());
	}
	
	// Without an application menu (every platform but macOS) the hook does nothing and the window starts as usual
	@Test
	public void startsThroughTheMacOSBranch() throws IOException {
		new File("converter.props").createNewFile();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		String osName = System.getProperty("os.name");
		// Anything printed to stderr during startup is captured, and it must be empty.
		System.setErr(new PrintStream(printed));
		System.setProperty("os.name", "Mac OS X");
		try {
			openWindow();
		} finally {
			System.setProperty("os.name", osName);
			System.setErr(err);
		}
		assertEquals("", printed.toString());
		assertEquals("SimplyConvert IIF Converter 1.4", shell.getText());
	}
}
