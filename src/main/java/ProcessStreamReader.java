/*
 * Drains a client process's output on its own thread until the process has ended and nothing is
 * left to read. Each line is written to nxclient.log under the user's .nx/temp folder, passed to
 * app.debug and shown on the applet as status 17. The log's path goes into app.logErrorPath, where
 * LogViewer reads it. The applet then gets a final panel: 14 if the user stopped the session, 5 if
 * the exit code was 0, otherwise 13.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;

// Reads what the client prints: shows it on the applet and keeps it in a log file
class ProcessStreamReader extends Thread {
	private InputStream in;
	private Process p;
	private nxapplet nxa;
	private nxapp app;

	public ProcessStreamReader(String name, InputStream in, Process p,
			nxapplet nxa, nxapp app) {
		super(name);
		this.in = in;
		this.p = p;
		this.nxa = nxa;
		this.app = app;
	}

	public void run() {
		boolean stopped = false;
		// Kept when the exit code is non-zero or an exception ends the loop.
		int panel = 13;
		File log = new File(System.getProperty("user.home"), ".nx"
				+ File.separator + "temp" + File.separator + "nxclient.log");
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			PrintWriter out = new PrintWriter(new FileWriter(log), true);
			app.logErrorPath = log.getPath();
			String line;
			// Looping on while the reader is ready keeps output that was buffered before the
			// process died.
			while (p.isAlive() || reader.ready()) {
				// the user stopped the session
				if (nxa.isInterrupted && !stopped) {
					// The flag limits destroy to one call while isInterrupted stays set.
					stopped = true;
					p.destroy();
				}
				// Checking ready first keeps the loop from waiting on an empty stream, so the
				// interrupt flag is polled again after each 100 ms sleep.
				if (reader.ready() && (line = reader.readLine()) != null) {
					out.println(line);
					app.debug(line, nxapp.DEBUG);
					nxa.setPanelStatus(17, line);
				} else {
					Thread.sleep(100);
				}
			}
			out.close();
			if (stopped) {
				panel = 14;
			} else if (p.waitFor() == 0) {
				panel = 5;
			}
		} catch (IOException e) {
			app.debug("IOException in ProcessStreamReader " + e, nxapp.DEBUG);
		} catch (InterruptedException e) {
			app.debug("Interrupted Exception in ProcessStreamReader " + e, nxapp.DEBUG);
		}
		// Also reached after either caught exception.
		app.removeNXSSession();
		nxa.setPanelStatus(panel, "");
	}
}
