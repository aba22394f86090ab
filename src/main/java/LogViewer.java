import java.awt.Frame;
import java.awt.TextArea;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

// Window that shows the log of the last client session
class LogViewer extends Frame {
	TextArea text;

	public LogViewer(nxapp app) {
		super("Log");
		String log;
		try {
			// Reads the whole file in the platform default charset; a missing or unreadable file
			// shows the error text instead.
			log = new String(Files.readAllBytes(Paths.get(app.logErrorPath)));
		} catch (IOException e) {
			log = "The log can't be read: " + e.getMessage();
		}
		text = new TextArea(log, 20, 70);
		text.setEditable(false);
		add(text);
		pack();

		// close on the window's close box
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				dispose();
			}
		});
	}
}
