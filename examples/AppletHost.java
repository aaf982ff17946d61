/*
 * Example host for LauncherApplet: it does a browser applet host's part, which can't be had here
 * (a frame holding the applet, init(), start()) and no more.
 * Run: java -cp target/OfysLauncher.jar examples/AppletHost.java
 */
import ca.ralvivio.launcher.web.LauncherApplet;

import javax.swing.JFrame;

public class AppletHost {

	public static void main(String[] args) {
		LauncherApplet applet = new LauncherApplet();
		JFrame frame = new JFrame(applet.getAppletInfo());
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.add(applet);
		frame.setSize(400, 120);
		applet.init();
		applet.start();
		frame.setVisible(true);
	}
}
