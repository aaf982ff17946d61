/*
 * Shows download progress in a modeless Swing dialog while acting as the progress monitor that
 * downloads report to. Setting the task, file or message rebuilds the HTML label, and
 * updateOverride turns byte counts into kilobytes for the bar; both push their changes onto the
 * event dispatch thread and wait for them. The cancel button pauses, asks for confirmation, then
 * either cancels and hides the dialog or resumes. setDone swaps in a "Terminer" button, makes the
 * dialog modal and on top, and may block until it is clicked.
 */
package ca.ralvivio.launcher3.download;

import ca.ralvivio.launcher.util.RelaxSyncProgressMonitor;
import ca.ralvivio.launcher3.config.LauncherLogger;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

public class DownloadProgressDialog extends RelaxSyncProgressMonitor {

	private JDialog dialog;
	private JLabel label;
	private JProgressBar bar;
	private JButton btnCancel;
	private JButton btnClose;
	/**
	 * Volatile because the click handler on the event dispatch thread clears it while the thread
	 * inside setDone polls it. setDone waits for the "Terminer" click only if this was set true
	 * beforehand.
	 */
	private volatile boolean needClosedButton;

	public DownloadProgressDialog() {
		super();
		this.setNeedClosedButton(false);
		this.dialog = new JDialog(null, "Mise-à-jour en cours...", Dialog.ModalityType.MODELESS);

		label = new JLabel();
		bar = new JProgressBar();
		bar.setStringPainted(true);

		btnCancel = new JButton("Annuler");
		btnCancel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				// Pausing first keeps the download from progressing while the question is open.
				// Both "Non" and closing the question without answering lead to the unpause
				// branch.
				setPaused(true);
				int r = JOptionPane.showOptionDialog(dialog,
				        "Êtes-vous certains de vouloir annuler le téléchargement d'alys.  Celui-ci est nécessaire au bon fonctionnement d'alys.",
				        "Question", JOptionPane.YES_NO_OPTION,
				        JOptionPane.QUESTION_MESSAGE, null, new Object[] { "Oui", "Non" }, "Non");

				if(r == JOptionPane.YES_OPTION) {

					setMessage("L'utilisateur à annulé");
					setCanceled();
				} else {

					setPaused(false);
				}
			}
		});
		btnClose = new JButton("Terminer");
		btnClose.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {

				needClosedButton = false;
			}
		});
		btnClose.setVisible(false);

		JPanel panel = new JPanel();
		dialog.setContentPane(panel);
		BorderLayout b = new BorderLayout();
		b.setVgap(2);
		dialog.setLayout(b);
		panel.add(label, BorderLayout.NORTH);
		panel.add(bar, BorderLayout.CENTER);
		panel.add(btnCancel, BorderLayout.SOUTH);
		panel.add(btnClose, BorderLayout.EAST);
		dialog.setSize(500, 150);
		// The window's close button is ignored, so the dialog goes away only through a confirmed
		// cancel or the end of setDone.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	}

	public void setDialogTitleUpdate() {
		dialog.setTitle("Mise-à-jour en cours...");
	}

	public void setDialogTitleInstall() {
		dialog.setTitle("Installation en cours...");
	}

	public JDialog getDialog() {
		return dialog;
	}

	private void updateLabel() {

		String text = "<html>";

		if(getCurrentTask() != null) {

			text += getCurrentTask();
		}
		// The file and message sections always add a line break, even when null, so the label
		// keeps the same three lines.
		if(getCurrentFile() != null) {

			text += "<br>" + getCurrentFile();
		} else {

			text += "<br>";
		}

		if(getMessage() != null) {
			text += "<br><font color='red'>" + getMessage() + "</font>";
		} else {

			text += "<br>";
		}
		text += "<html>";

		final String text2 = text;
		try {

			// Components are changed only on the event dispatch thread; from any other thread,
			// invokeAndWait blocks the caller until the label is set.
			if(SwingUtilities.isEventDispatchThread()) {

				label.setText(text2);
			} else {

				SwingUtilities.invokeAndWait(new Runnable() {

					@Override
					public void run() {

						label.setText(text2);
					}
				});
			}
		} catch(Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void updateOverride() {

		final int total, worked;
		final String barText;

		// Example: 2,048,000 total bytes give 2000 KB. Finished bytes of 512,000 plus 102,400 for
		// the current file give 500 + 100 = 600 KB, so the bar shows 600 of 2000 and "30%". A zero
		// total shows 100%, and an unknown total leaves an empty bar.
		if(getTotalBytes() != null) {

			int currentWorked = 0;
			if(getCurrentFileWorkedBytes() != null) {

				currentWorked = (int) (getCurrentFileWorkedBytes() / 1024);
			}
			total = (int) (getTotalBytes() / 1024);
			worked = (int) ((getWorkedBytes() == null ? 0 : getWorkedBytes()) / 1024) + currentWorked;
			int percent = total == 0 ? 100 : worked * 100 / total;
			barText = percent + "%";
		} else {
			total = 0;
			worked = 0;
			barText = "";
		}				
		
		try {

			if(SwingUtilities.isEventDispatchThread()) {

				bar.setMinimum(0);
				bar.setMaximum(total);
				bar.setValue(worked);
				bar.setString(barText);
				btnCancel.setEnabled(isCancelable());
			} else {

				SwingUtilities.invokeAndWait(new Runnable() {

					@Override
					public void run() {

						bar.setMinimum(0);
						bar.setMaximum(total);
						bar.setValue(worked);
						bar.setString(barText);
						btnCancel.setEnabled(isCancelable());
					}
				});
			}
		} catch(Exception e) {

			e.printStackTrace();
		}
	}

	@Override
	public void setDone() {
		super.setDone();
		try {
			// The final layout is installed before polling starts, so the "Terminer" button is
			// visible and clickable while this thread sleeps.
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {

					dialog.remove(btnCancel);
					btnCancel.setVisible(false);
					dialog.remove(bar);
					dialog.add(btnClose, BorderLayout.SOUTH);
					btnClose.setVisible(true);
					String text = "<html>Pour finaliser la mise-à-jour, fermez toutes les instances d'alys et réouvrez alys.";
					text += "<br/>Téléchargement terminé!</html>";
					label.setText(text);
					dialog.setSize(500, 100);
					dialog.toFront();
					dialog.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
					dialog.setAlwaysOnTop(true);
				}
			});

			// Polls once a second; the thread that called setDone stays here until the button
			// handler clears the flag.
			while(needClosedButton) {

				Thread.sleep(1000);
			}
			SwingUtilities.invokeAndWait(new Runnable() {

				@Override
				public void run() {

					dialog.setVisible(false);
				}
			});
		} catch(Exception e) {

			LauncherLogger.getInstance(null).log(Level.SEVERE, e);
		}
	}

	@Override
	public void setCanceled() {
		super.setCanceled();
		getDialog().setVisible(false);
	}

	@Override
	public void setPaused(boolean b) {
		super.setPaused(b);
	}

	public boolean isNeedClosedButton() {
		return needClosedButton;
	}

	public void setNeedClosedButton(boolean needClosedButton) {
		this.needClosedButton = needClosedButton;
	}

	/**
	 * Each of these setters writes the inherited field directly and then rebuilds the label, so
	 * the text always shows the latest task, file and message.
	 */
	@Override
	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
		updateLabel();
	}

	@Override
	public void setCurrentTask(String currentTask) {
		this.currentTask = currentTask;
		updateLabel();
	}

	@Override
	public void setMessage(String message) {
		this.message = message;
		updateLabel();
	}
}
