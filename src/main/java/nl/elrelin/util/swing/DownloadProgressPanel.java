package nl.elrelin.util.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import nl.elrelin.util.Callback;
import nl.elrelin.util.FormatUtils;
import nl.elrelin.util.LoadUtils;

/**
 * Shows the progress of a download in a dialog. The stream is read on a background thread; once
 * it ends, the dialog closes and the callback receives all the bytes on the Swing event thread.
 */
@SuppressWarnings("serial")
public class DownloadProgressPanel extends JPanel {

	/**
	 * Must be set before the download ends with bytes. On failure it is never called.
	 */
	private Callback<byte[]> callback;
	private JLabel progressLabel;
	private JDialog dialog;
	private boolean finished;
	private byte[] downloaded;

	private static final Logger LOGGER = Logger.getLogger(DownloadProgressPanel.class.getName());

	public DownloadProgressPanel() {
		super(new BorderLayout(0, 10));
		setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		JProgressBar progressBar = new JProgressBar();
		progressBar.setIndeterminate(true);
		progressLabel = new JLabel(FormatUtils.memoryFormat(0, 0));
		add(progressBar, BorderLayout.CENTER);
		add(progressLabel, BorderLayout.SOUTH);
	}

	public void setCallback(Callback<byte[]> callback) {
		this.callback = callback;
	}

	/**
	 * Starts reading the stream on a background thread.
	 */
	public void startDownload(final InputStream stream) throws IOException {
		// This thread closes the stream whether reading ends or fails, so the caller must stop
		// using it after this call.
		new Thread(() -> {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			try {
				int read;
				while ((read = stream.read(chunk)) != -1) {
					buffer.write(chunk, 0, read);
					final long total = buffer.size();
					// Each update carries the size read so far. It runs on the event thread, like
					// every change to the panel.
					SwingUtilities.invokeLater(() -> progressLabel.setText(FormatUtils.memoryFormat(total, 1)));
				}
				final byte[] bytes = buffer.toByteArray();
				SwingUtilities.invokeLater(() -> finish(bytes));
			} catch (IOException e) {
				LOGGER.log(Level.WARNING, "Download failed", e);
				SwingUtilities.invokeLater(() -> finish(null));
			} finally {
				LoadUtils.closeQuietly(stream);
			}
		}).start();
	}

	/**
	 * Shows the progress in a modal dialog until the download ends.
	 */
	public void showInDialogWindow(Component parent, String title) {
		// finish may run before the dialog is shown or while it is open. Either way, the callback
		// gets the bytes exactly once.
		if (finished) {
			// The download ended before the dialog was shown.
			if (downloaded != null) {
				callback.call(downloaded);
			}
			return;
		}
		dialog = new JDialog(JOptionPane.getFrameForComponent(parent), title, true);
		dialog.add(this);
		dialog.pack();
		dialog.setSize(Math.max(dialog.getWidth(), 350), dialog.getHeight());
		dialog.setLocationRelativeTo(parent);
		// The modal dialog blocks here until finish disposes it.
		dialog.setVisible(true);
	}

	/**
	 * Ends the download with its bytes, or with null when it failed.
	 */
	private void finish(byte[] bytes) {
		// The result is kept for showInDialogWindow. Without a dialog yet, calling the callback is
		// left to it.
		finished = true;
		downloaded = bytes;
		if (dialog != null) {
			dialog.dispose();
			if (bytes != null) {
				callback.call(bytes);
			}
		}
	}
}
