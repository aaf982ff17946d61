/*
 * A one-button applet starts the launcher with arguments from an Args instance on a separate
 * non-daemon thread, then flushes the log handler and destroys the applet. init puts a LogHandler
 * on the root logger at INFO level and builds the button. start resets the expiry clock and
 * re-enables the button. A press more than an hour after the last init or start shows an expiry
 * dialog instead of launching.
 */
package ca.ralvivio.launcher.web;

import ca.ralvivio.launcher.util.LogHandler;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LauncherApplet extends JApplet {

	private static final long serialVersionUID = 1L;
	
	private static final String appletInfo = "Lanceur Ofys,  Logiciels Exemple inc., \u00a9 Tout droits r\u00e9serv\u00e9s.";
	/**
	 * Time of the last init or start, from which isAppletUpToDate measures the one-hour limit.
	 */
	private 			long 	initTime;
	private 			JButton btnLaunch;
	private 	static final String LANCER_OFYS = "Lancer Ofys";
	private 	static final String VEUILLEZ_RECHARGER_LA_PAGE = "Veuillez recharger la page";

	private LogHandler logHandler;
	
	
	@Override
	public void init() {
		System.out.println("CLASS LOADER: " + getClass().getClassLoader().toString());
		
		initTime = System.currentTimeMillis();
		Logger root = Logger.getLogger("");
		root.setLevel(Level.INFO);
		logHandler = new LogHandler("http://www.launcher.example/");
		root.addHandler(logHandler);
	
		btnLaunch = new JButton(LANCER_OFYS);
		add(btnLaunch);
		setSize(125, 50);
		
		final Args args = new Args();
		btnLaunch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (isAppletUpToDate()){
					Thread t = new Thread(new Runnable(){
						@Override
						public void run() {
							LauncherCaller.mains(args.toArgs());
							logHandler.flush();
							destroy();
						}
					}, "launcher");
					t.setDaemon(false);
					t.start();
					// Disabled so that the same page cannot start a second launch thread; only
					// start enables it again.
					btnLaunch.setEnabled(false);
					btnLaunch.setText(VEUILLEZ_RECHARGER_LA_PAGE);
				}
			}
		});
	}


	private boolean isAppletUpToDate() {
		final long current  = System.currentTimeMillis();
		final long maxTime  = TimeUnit.HOURS.toMillis(1);
		// Example: a press 61 minutes after start gives 3,660,000 ms, which is above 3,600,000, so
		// the dialog appears and nothing launches.
		if (current - initTime > maxTime){
			JOptionPane.showMessageDialog(LauncherApplet.this, "Cet applet a expir\u00e9. Veuillez recharger la page.");
			return false;
		}
		return true;
	}


	@Override
	public String getAppletInfo() {
		return appletInfo;
	}
	@Override
	public void start() {
		super.start();
		// Resetting the clock here gives each restart of the applet a fresh hour.
		initTime = System.currentTimeMillis();
		logHandler.flush();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				btnLaunch.setText(LANCER_OFYS);
				btnLaunch.setEnabled(true);
			}
		});
	}
	
	@Override
	public void destroy() {
		System.out.println("DESTROY!");
		logHandler.flush();
		super.destroy();
	}
}
