/*
 * Lets the user type a license key in a dialog, checks its format locally, activates it through
 * DashboardCommunicator and stores it in the license file only when activation succeeds. It can
 * also show the stored key in a read-only field. Each method reads the shared Preferences instance
 * and reports every outcome through popups.
 */
package nl.elrelin.checksite.gui;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import nl.elrelin.util.swing.Popups;
import nl.elrelin.util.swing.SwingUtils;

public final class Activation {
	
	private static final Logger LOGGER = Logger.getLogger(Activation.class.getName());
	
	private Activation() {
		
	}
	
	public static void enterLicenseKey() {
		Preferences prefs = Preferences.getInstance();
		LicenseInfo license = prefs.getLicense();
		
		JTextField keyField = new JTextField();
		SwingUtils.setPreferredWidth(keyField, 300);
		JPanel keyPanel = new JPanel(new BorderLayout(0, 5));
		keyPanel.add(new JLabel(prefs.getString("gui.activate.enterKey")), BorderLayout.NORTH);
		keyPanel.add(keyField, BorderLayout.CENTER);
		
		if (Popups.confirmMessage(null, "", keyPanel)) {
			String enteredKey = keyField.getText();
			// The format check runs before any activation request, so a malformed key only
			// produces a message that names it.
			if (license.isValidKey(enteredKey)) {
				attemptActivation(enteredKey);
			} else {
				Popups.message(null, prefs.getString("gui.activate.enteredKeyMalformed", enteredKey));
			}
		}
	}
	
	private static void attemptActivation(String enteredKey) {
		Preferences prefs = Preferences.getInstance();
		LicenseInfo license = prefs.getLicense();
		
		try {
			DashboardCommunicator.activateLicenseKey(enteredKey);
			// The key is written only after activateLicenseKey returns without throwing, so a
			// failed activation leaves the stored key as it was.
			license.saveLicenseKey(Preferences.LICENSE_FILE, enteredKey);
			LOGGER.info("Activated with license key");
			Popups.message(null, prefs.getString("gui.activate.success"));
		} catch (IOException e) {
			// A message containing HTTP status 412 is treated as a rejected key and logged at info
			// level; any other IOException is logged as a warning with its stack trace.
			if (e.getMessage().contains("HTTP status 412")) {
				LOGGER.info("Activation failed");
				Popups.message(null, prefs.getString("gui.activate.failure"));
			} else {
				LOGGER.log(Level.WARNING, "Exception during activation attempt", e);
				Popups.message(null, prefs.getString("gui.activate.ioexception"));
			}
		}
	}
	
	public static void showLicenseKey() {
		Preferences prefs = Preferences.getInstance();
		
		JTextField keyField = new JTextField(prefs.getLicense().getLicenseKey());
		keyField.setEnabled(false);
		SwingUtils.setPreferredWidth(keyField, 300);
		JPanel keyPanel = new JPanel(new BorderLayout(0, 5));
		keyPanel.add(new JLabel(prefs.getString("gui.activate.showKey")), BorderLayout.NORTH);
		keyPanel.add(keyField, BorderLayout.CENTER);
		
		Popups.message(null, "", keyPanel);
	}
}
