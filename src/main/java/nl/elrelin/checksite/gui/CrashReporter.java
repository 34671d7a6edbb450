/*
 * Shows a modal form that asks for a description and an email address, worded either as a crash
 * report or as general feedback depending on causedByError. That flag picks the title, the
 * explanation, the button labels and whether a steps-to-reproduce label appears. The entered text
 * is kept only when the first button is chosen, and getMessage joins the two fields. A static
 * flag, readable through isActive, is raised when an instance is created and lowered when its
 * dialog closes.
 */
package nl.elrelin.checksite.gui;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import nl.elrelin.util.Callback;
import nl.elrelin.util.swing.FormPanel;
import nl.elrelin.util.swing.MultiLabel;
import nl.elrelin.util.swing.Popups;
import nl.elrelin.util.swing.SwingUtils;

public class CrashReporter {

    private boolean causedByError;
    private Preferences prefs;

    private String description;
    private String email;

    /**
     * Shared by all instances: it is set by each constructor and cleared after each dialog closes,
     * whichever button was pressed.
     */
    private static final AtomicBoolean active = new AtomicBoolean(false);

    public CrashReporter(boolean causedByError){
        active.set(true);
        this.causedByError = causedByError;
        prefs = Preferences.getInstance();
        // Starting empty makes getMessage return an empty string when the user declines.
        description = "";
        email = "";
    }

    public boolean showDialog(){
        JTextArea descriptionField = new JTextArea();
        JScrollPane descriptionPane = new JScrollPane(descriptionField);
        SwingUtils.setPreferredHeight(descriptionPane, 100);
        JTextField emailField = new JTextField();

        FormPanel form = createDialogForm(descriptionPane, emailField);

        boolean result = false;

        // Only a return of 0, which matches the first entry of getDialogButtons, keeps the typed
        // values and yields true.
        if(Popups.message(null, getDialogTitle(), form, getDialogButtons()) == 0){
            description = descriptionField.getText();
            email = emailField.getText();
            result = true;
        }

        active.set(false);
        return result;
    }

    private FormPanel createDialogForm(JScrollPane descriptionPane, JTextField emailField){
        FormPanel form = new FormPanel(0, 10);
        form.setPreferredSize(new Dimension(500, 300));
        form.addRow(new MultiLabel(getExplanation(), 500));
        if(causedByError){
            form.addRow(new JLabel(prefs.getString("crashreporter.stepsToReproduce")));
        }
        form.addRow(descriptionPane);
        form.addRow(new JLabel(prefs.getString("crashreporter.email")));
        form.addRow(emailField);
        return form;
    }

    private String getExplanation(){
        if(causedByError){
            return prefs.getString("crashreporter.explanation");
        } else {
            return prefs.getString("gui.feedback.message");
        }
    }

    private String getDialogTitle(){
        if(causedByError){
            return prefs.getString("crashreporter.title");
        } else {
            return prefs.getString("gui.feedback.title");
        }
    }

    private List<String> getDialogButtons(){
        if(causedByError){
            return Arrays.asList(
                    prefs.getString("crashreporter.report"),
                    prefs.getString("crashreporter.dontReport"));
        } else {
            return Arrays.asList(
                    prefs.getString("gui.feedback.send"),
                    "Cancel");
        }
    }

    /**
     * The dialog is modal, so the callback runs only after the user has closed it, with the
     * entered values available, and only when the user chose to report.
     */
    public void showDialogFromSwingThread(final Callback<CrashReporter> callback){
        // Queuing onto the Swing event thread lets this be called from any thread.
        SwingUtilities.invokeLater(new Runnable(){
            public void run(){
                if(showDialog()){
                    callback.call(CrashReporter.this);
                }
            }
        });
    }

    /**
     * The description comes first, then a blank line, then the email, and the result is trimmed.
     * With only an email filled in, the leading newlines are dropped, and with both fields empty
     * the result is "".
     */
    public String getMessage(){
        StringBuilder sb = new StringBuilder();
        sb.append(description);
        sb.append("\n\n");
        sb.append(email);
        return sb.toString().trim();
    }

    public static boolean isActive(){
        return active.get();
    }
}
