/*
 * Applet that takes the user through fetching, unpacking and launching a client plugin, driven by
 * one integer, panelStatus, that selects which of nineteen panels (0 to 18) is shown. init loads
 * background, message and button images named by applet parameters, then asks nxapp to check the
 * OS, client and plugin, and picks the first panel. Button clicks arrive in showInterface, which
 * moves between panels. Entering panel 1 lets the worker thread created by start() run the
 * download and extraction through nxapp and turn its result code into a completion or error panel.
 * Each repaint goes through update, where statusButton picks the visible buttons, message image
 * and background for the current panel before they are drawn into an off-screen buffer.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Runnable, so the same object is both the applet and the body of the download thread; the two
 * threads share panelStatus, downloadingStage, isInterrupted and offset through plain field
 * access.
 */
public class nxapplet extends Applet implements Runnable {
	/**
	 * Each button is paired with a three-image array that loadButtons fills from the ...Over,
	 * plain and ...Active parameters, in that order.
	 */
	RolloverButton download;
	Image[] statusButtonDownload;
	RolloverButton cancel;
	Image[] statusButtonCancel;
	RolloverButton run;
	Image[] statusButtonRun;
	RolloverButton next;
	Image[] statusButtonContinue;
	RolloverButton detail;
	Image[] statusButtonDetail;

	/**
	 * Where the worker goes in run(): stage_downloading first, then stage_extracting;
	 * initComponents sets it to stage_downloading.
	 */
	private int downloadingStage;
	public static final int stage_downloading = 0;
	public static final int stage_extracting = 1;

	/**
	 * Raised by a Cancel click on panels 1 or 17 and cleared by Continue on panels 13 or 14; the
	 * applet itself is passed to the nxapp download and extraction calls.
	 */
	public boolean isInterrupted;

	/**
	 * run() keeps looping only while this still refers to the running thread, so setting it to
	 * null (in run() or destroy()) ends the loop after its current pass.
	 */
	Thread runner = null;

	// panel's messages
	private Image[] strMessage;
	/**
	 * Message image for the current panel, chosen by statusButton from strMessage or strError;
	 * panels 17 and 18 don't use it because showText draws strClientMessage there.
	 */
	private Image strMessageShow;
	/**
	 * Free text set through setPanelStatus and drawn line by line by showText on panels 17 and 18.
	 */
	private String strClientMessage;

	// error panel's messages
	private Image[] strError;

	// background messages
	private Image[] images;
	/**
	 * Background of the current panel, picked by statusButton and drawn by showImages, so
	 * statusButton must run first on each repaint.
	 */
	private Image imgPanels;

	/**
	 * Replaced by each loader method; every image gets its own ID and is waited on before the next
	 * one is requested.
	 */
	private MediaTracker tracker;
	/**
	 * True only when backgrounds, texts and buttons all loaded; otherwise update draws just a
	 * network-problem line.
	 */
	private boolean loaded;

	/**
	 * Off-screen 400x300 image matching the applet bounds; all drawing goes through b_graph, and
	 * update copies the finished frame to the screen in one call.
	 */
	private Image buffervirtuale;
	private Graphics b_graph;
	/**
	 * Progress percentage read by showProgressBar; it is public and not written in this class.
	 */
	public int offset;
	private String typeFont;
	/**
	 * Selects the panel, as the case labels in showImages and statusButton name them: 0 welcome, 1
	 * downloading, 2 stopped, 3 update offer, 4 download done, 5 update done, 6 session started, 7
	 * to 16 error panels, 17 stoplist, 18 client not executed. It stays 0 until initComponents
	 * picks a panel.
	 */
	private int panelStatus;

	nxapp nxapp;
	/**
	 * Map of OS names and session or default-client settings, filled from applet parameters by
	 * loadOsParameter and handed to nxapp.NXAppInit.
	 */
	private Hashtable osNamesTmp;

	// start method....
	public void start() {
		// Only one worker runs at a time; once run() has cleared runner after an attempt, a later
		// start() creates a fresh thread.
		if (runner == null) {
			runner = new Thread(this);
			runner.start();
		}
	}

	// run method....
	public void run() {
		Thread mythread = Thread.currentThread();
		// -1 is the success code of the nxapp calls, so it also means that nothing has failed yet.
		int downloadingNumber = -1;
		// Until panelStatus becomes 1, each pass only repaints, so this loop is what picks up a
		// Download click made in showInterface.
		while (runner == mythread) {
			if (panelStatus == 1) {
				runner.setPriority(Thread.MAX_PRIORITY);
				nxapp.debug("Method run() started...", nxapp.DEBUG);

				// download first, then extract what was downloaded
				switch (downloadingStage) {

				// Here we are downloading file from remote server
				case stage_downloading:
					nxapp.debug("downloadingStage = stage_connecting;",
							nxapp.TEST);

					// Any result other than -1 skips extraction and goes straight to the result
					// switch below; for example 1 reports a network problem.
					downloadingNumber = nxapp.readWebJar(this);

					if (downloadingNumber != -1) {
						break;
					}

					// In questa fase si decomprime lo zip della mucca in un
					// determinato percorso.
					downloadingStage = stage_extracting;

				// No break above: after a successful download, control falls through into this
				// case, and the stored stage records that the download finished.
				case stage_extracting:
					nxapp.debug("downloadingStage = stage_extracting;",
							nxapp.TEST);

					// LZMA extraction is tried first; only when it reports -1 does the plain
					// extraction also run, and its code becomes the result.
					downloadingNumber = nxapp.extractingLzmaFile(this);
					
					if ( downloadingNumber == -1 ) {
						downloadingNumber = nxapp.extractingFile(this);
					}			
				}

				// Codes from the nxapp calls: -1 success, 0 directory could not be created, 1
				// network problem, 2 user interruption; any other value changes no panel.
				switch (downloadingNumber) {

				// Downloading complete
				case -1:
					nxapp.createNxVersion();
					nxapp.debug("Creating version file...", nxapp.DEBUG);
					// versionError is read only after createNxVersion has run. On success the
					// panel switches to 4 before the old directory is replaced by the download
					// directory; otherwise the partial install is removed and panel 9 is shown.
					if (!nxapp.versionError) {
						panelStatus = 4;
						nxapp.removeOriginalDir();
						nxapp.renameDownloadDir();
						nxapp.debug("Downloading Completed...", nxapp.DEBUG);

					} else {
						nxapp.debug("An error occours during downloading...",
								nxapp.WARNING);
						nxapp.removeInstallDirectory();
						panelStatus = 9;
					}
					break;
				case 0:
					nxapp.debug("Unable to create directory.", nxapp.TEST);
					nxapp.removeInstallDirectory();
					panelStatus = 9;
					break;
				// Network problem during downloading
				case 1:
					nxapp
							.debug(
									"Network problem during downloading.\nRetry later.",
									nxapp.TEST);
					nxapp.removeInstallDirectory();
					panelStatus = 8;
					break;

				// Downloading interrupted by the user
				case 2:
					nxapp.debug("Downloading interrupted by the user",
							nxapp.TEST);
					nxapp.removeInstallDirectory();
					panelStatus = 2;
					break;

				default:
					break;
				}
				// Clearing runner ends the loop after the repaint below, whatever the result, so
				// each thread makes one attempt.
				runner = null;
			}
			repaint();
		}
	}

	public void init() {
		try {
			// ExceptionInInitializerError is the only error caught; anything else thrown while
			// loading reaches the applet host.
			initComponents();

		} catch (ExceptionInInitializerError e) {
			// catch any exceptions...
			System.out.println("???????Errore nell'inizializzazione");
		}
	}

	public void destroy() {
		// Clearing runner makes the worker's loop condition fail on its next check; the thread is
		// not interrupted or joined.
		if (isActive() && runner != null) {
			runner = null;
		}
		System.runFinalization();
	}

	// showInterface method...
	public void showInterface(String strActionCommand) {
		// Click on Download button in the initial panel.
		if (panelStatus == 0 & strActionCommand == "Download") {
			// paths first: the runner starts when it sees panel 1
			nxapp.setClientPath();
			// Commands are compared with ==; the clicked() overrides in loadButtons pass string
			// literals, which Java interns, so the same constants match here.
			panelStatus = 1;
			// Each matched branch clears the command so that no later check in this call acts on
			// the same click. For example, Cancel on panel 3 moves to panel 5, and without the
			// clear the redirect check below, which accepts Cancel on panel 5, would also fire.
			strActionCommand = "";
		}

		// Click on cancel button when downloading.
		if ((panelStatus == 1 || panelStatus == 17) & strActionCommand == "Cancel") {
			// Only the flag is raised; the panel number is not changed here.
			isInterrupted = true;
			strActionCommand = "";
		}

		// Click on Download button in the update panel.
		if (panelStatus == 3 & strActionCommand == "Download") {
			// paths first: the runner starts when it sees panel 1
			nxapp.setClientPath();
			panelStatus = 1;
			strActionCommand = "";
		}

		// Click on cancel button when asking for an update.
		if (panelStatus == 3 & strActionCommand == "Cancel") {
			panelStatus = 5;
			strActionCommand = "";
		}

		// Click on Run button in the Download completed panel.
		if (panelStatus == 4 & strActionCommand == "Run") {
			// runNxClient may switch to panel 6 or 18 depending on nxapp's result.
			runNxClient();
			strActionCommand = "";
		}

		// Click on Continue button in the Update completed panel.
		if (panelStatus == 5 & strActionCommand == "Continue") {
			runNxClient();
			strActionCommand = "";
		}

		// Click on Continue button in the network connection error panel or
		// plugin connection error panel
		if ((panelStatus == 13 || panelStatus == 14)
				& strActionCommand == "Continue") {
			// Network or plugin connection errors fall back to panel 5 and the interruption flag
			// is reset. The panel 5 Continue check comes earlier in this method, so this click
			// doesn't also launch the client.
			panelStatus = 5;
			isInterrupted = false;
			strActionCommand = "";
		}

		// Click on Details button in the network connection error panel
		if (panelStatus == 13) {
			if (strActionCommand == "Detail") {
				// Details opens a LogViewer over the nxapp instance; the panel stays 13.
				new LogViewer(nxapp).show();
			}
		}

		// Click on Continue button in the error panel, if there is a
		// RedirectUrl setted.
		if ((panelStatus == 15) & strActionCommand == "Continue"
				|| ((panelStatus == 16) | (panelStatus == 14)
				| (panelStatus == 13) | (panelStatus == 7)
				| (panelStatus == 10) | (panelStatus == 6)
				| (panelStatus == 8) | (panelStatus == 9) | (panelStatus == 2)
				| (panelStatus == 5) | (panelStatus == 18))
				& strActionCommand == "Cancel") {
			// Reached by Continue on panel 15 or by Cancel on any listed panel; & binds tighter
			// than ||, so each panel test pairs with its own command. Any failure, including an
			// absent RedirectUrl parameter, is swallowed and the panel is left as it was.
			try {
				URL url = new URL(getParameter("RedirectUrl"));
				getAppletContext().showDocument(url, "_self");
			} catch (Exception ex) {
			}
			strActionCommand = "";
		}

		// Click on Continue button in the error panel, when there is an
		// Update Error .
		if (((panelStatus == 11) | (panelStatus == 12))
				& strActionCommand == "Continue") {
			panelStatus = 5;
			strActionCommand = "";
		}
		// Repaints even when no branch matched, so each click refreshes buttons and texts.
		repaint();
	}

	/**
	 * Pairs a panel with the text that showText draws for panels 17 and 18; other panels ignore
	 * the text.
	 */
	public void setPanelStatus(int panelStatus, String strMessage) {
		this.panelStatus = panelStatus;
		this.strClientMessage = strMessage;

		repaint();
	}

	public void runNxClient() {
		// Result 3 shows panel 6 and result 4 shows panel 18 with a fixed message; other results
		// leave the panel as it is. Case 3 relies on the caller's repaint.
		int i = nxapp.runNxClient(this);
		switch (i) {
		case 3:
			panelStatus = 6;
			break;
		case 4:
			setPanelStatus(18, "The session can't be started");
			break;
		default:
			break;
		}
	}

	public void showImages() {
		// Only the position differs per panel; imgPanels itself was chosen by statusButton earlier
		// in the same update. A status outside 0 to 18 draws no background. The ninth background,
		// images[8], is then drawn as the logo on every panel.
		switch (panelStatus) {

		// WelcomePanel
		case 0:
			b_graph.drawImage(imgPanels, 61, 46, this);
			break;

		// DownloadingPanel
		case 1:
			b_graph.drawImage(imgPanels, 61, 46, this);
			break;

		// Stopped Panel
		case 2:
			b_graph.drawImage(imgPanels, 58, 64, this);
			break;

		// UpdatePanel
		case 3:
			b_graph.drawImage(imgPanels, 61, 46, this);
			break;

		// DownloadCompletedPanel
		case 4:
			b_graph.drawImage(imgPanels, 51, 65, this);
			break;

		// UpdateCompletedPanel
		case 5:
			b_graph.drawImage(imgPanels, 51, 65, this);
			break;

		// SessionStartedPanel
		case 6:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// OsNotSupportedErrorPanel
		case 7:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// ConnectionErrorPanel
		case 8:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// OtherErrorPanel
		case 9:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// PluginConnectionError
		case 10:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// ErrorCheckingPluginVerPanel (don't check the existance of the plugin)
		case 11:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// ErrorCheckingPluginVerPanel(don't ger the version from the local
		// plugin)
		case 12:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// NetworkConnectionError
		case 13:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// PluginConnectionError
		case 14:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// PluginNotSupportedPanel
		case 15:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// ClientErrorPanel
		case 16:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;

		// StoplistPanel
		case 17:
			b_graph.drawImage(imgPanels, 61, 46, this);
			break;
			
		// NxclientExecutionKo
		case 18:
			b_graph.drawImage(imgPanels, 41, 60, this);
			break;
		}

		// Show logo
		b_graph.drawImage(images[8], 12, 206, this);
	}

	// Progress bar (red)
	public void showProgressBar() {
		// The outline is 191 by 14 at (180,150); blocks are 8 pixels wide on a 10-pixel pitch,
		// starting at x=182.
		b_graph.setColor(new Color(224, 0, 0));
		b_graph.drawRect(180, 150, 191, 14);

		int width = 8;
		int space = 2;
		int counter = 0;
		// Twenty blocks stand for 100 percent, using integer math: offset 50 gives 20*50/100-1 =
		// 9, so blocks 0 to 9 (ten blocks) are filled; any offset below 5 gives -1 and no block.
		int value = (20 * offset / 100) - 1;

		if (value >= 0) {
			for (counter = 0; counter <= value; counter++) {
				b_graph.fillRect(182 + counter * (width + space), 152, width,
						11);
			}
		}
		b_graph.setColor(Color.black);
	}

	// Show text
	public void showText() {
		// Panels 17 and 18 carry free text instead of a message image; stringToParagraph splits it
		// into lines drawn 18 pixels apart, starting at y=26.
		if ((panelStatus == 17) || (panelStatus == 18)) {
			Vector<String> strVector = stringConverter
					.stringToParagraph(strClientMessage);
			for (int count = 0; count < strVector.size(); count++) {
				b_graph.drawString(strVector.get(count), 170, 26 + (count * 18));
			}
		} else {
			// strMessageShow was set by statusButton earlier in this repaint.
			b_graph.drawImage(strMessageShow, 170, 20, this);
		}
	}

	// status button method... (Show/Hide and Active/Deactive buttons)
	public void statusButton() {
		// Buttons share two slots, (320,260) on the right and (240,260) on the left, and the null
		// layout lets setLocation place them directly. For panels 0 to 5 the message and
		// background indexes equal the panel number. Error panels take strError images and
		// background 6, panel 15 takes background 7, and panel 17 reuses the downloading
		// background.
		switch (panelStatus) {

		// WelcomePanel
		case 0:
			cancel.setVisible(false);
			run.setVisible(false);
			next.setVisible(false);
			detail.setVisible(false);
			download.setVisible(true);
			download.setLocation(320, 260);
			strMessageShow = strMessage[0];
			imgPanels = images[0];
			break;

		// DownloadingPanel
		case 1:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			strMessageShow = strMessage[1];
			imgPanels = images[1];
			break;

		// Stopped Panel
		case 2:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			strMessageShow = strMessage[2];
			imgPanels = images[2];
			break;

		// UpdatePanel
		case 3:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(true);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			download.setLocation(240, 260);
			strMessageShow = strMessage[3];
			imgPanels = images[3];
			break;

		// DownloadCompletedPanel
		case 4:
			cancel.setVisible(false);
			run.setVisible(true);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			run.setLocation(320, 260);
			strMessageShow = strMessage[4];
			imgPanels = images[4];
			break;

		// UpdateCompletedPanel
		case 5:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(true);
			download.setVisible(false);
			next.setLocation(240, 260);
			cancel.setLocation(320, 260);
			detail.setVisible(false);
			strMessageShow = strMessage[5];
			imgPanels = images[5];
			break;

		// SessionStartedPanel
		case 6:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			// The session-started panel takes its message from the error images.
			strMessageShow = strError[4];
			imgPanels = images[6];
			break;

		// OsNotSupportedErrorPanel
		case 7:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			cancel.setLocation(320, 260);
			detail.setVisible(false);
			strMessageShow = strError[1];
			imgPanels = images[6];
			break;

		// ConnectionErrorPanel
		case 8:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			strMessageShow = strError[0];
			imgPanels = images[6];
			break;

		// OtherErrorPanel
		case 9:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			strMessageShow = strError[3];
			imgPanels = images[6];
			break;

		// PluginConnectionError
		case 10:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			strMessageShow = strError[2];
			imgPanels = images[6];
			break;

		// ErrorCheckingPluginVerPanel (don't check the existance of the plugin)
		case 11:
			cancel.setVisible(false);
			run.setVisible(false);
			next.setVisible(true);
			download.setVisible(false);
			detail.setVisible(false);
			next.setLocation(320, 260);
			strMessageShow = strError[1];
			imgPanels = images[6];
			break;

		// ErrorCheckingPluginVerPanel(don't ger the version from the local
		// plugin)
		case 12:
			cancel.setVisible(false);
			run.setVisible(false);
			next.setVisible(true);
			download.setVisible(false);
			detail.setVisible(false);
			next.setLocation(320, 260);
			strMessageShow = strError[2];
			imgPanels = images[6];
			break;

		// NetworkConnectionError
		case 13:
			cancel.setVisible(false);
			run.setVisible(false);
			next.setVisible(true);
			download.setVisible(false);
			detail.setVisible(true);
			next.setLocation(320, 260);
			detail.setLocation(240, 260);
			strMessageShow = strError[5];
			imgPanels = images[6];
			break;

		// PluginConnectionError
		case 14:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(true);
			download.setVisible(false);
			detail.setVisible(false);
			next.setLocation(240, 260);
			cancel.setLocation(320, 260);
			strMessageShow = strError[6];
			imgPanels = images[6];
			break;

		// PluginNotSupportedPanel
		case 15:
			cancel.setVisible(false);
			run.setVisible(false);
			next.setVisible(true);
			download.setVisible(false);
			detail.setVisible(false);
			next.setLocation(320, 260);
			strMessageShow = strError[7];
			imgPanels = images[7];
			break;

		// ClientErrorPanel
		case 16:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			strMessageShow = strError[8];
			imgPanels = images[6];
			break;

		// StoplistPanel
		case 17:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			detail.setVisible(false);
			cancel.setLocation(320, 260);
			// No message image is chosen: showText draws strClientMessage for this panel.
			imgPanels = images[1];
			break;

		// NxclientNotExecutedPanel
		case 18:
			cancel.setVisible(true);
			run.setVisible(false);
			next.setVisible(false);
			download.setVisible(false);
			cancel.setLocation(320, 260);
			// Like panel 17, the text comes from strClientMessage instead of an image.
			imgPanels = images[6];
			break;
		}
	}

	public void paint(Graphics g) {
		// paint goes through update so that both paths draw through the buffer.
		update(g);
	}

	public void update(Graphics g) {
		if (loaded) {
			// The white box and red side strip are redrawn first. Then statusButton chooses the
			// buttons, message and background that showText and showImages read, and the progress
			// bar is added only while downloading (panels 1 and 17).
			b_graph.setColor(Color.white);
			b_graph.fillRect(10, 10, 379, 234);

			b_graph.setColor(new Color(224, 0, 0));
			b_graph.fillRect(12, 12, 150, 230);
			b_graph.setColor(Color.black);
			statusButton();
			showText();
			showImages();
			if (panelStatus == 1 || panelStatus == 17) {
				showProgressBar();
			}
		} else {
			// Before loading succeeds, only this line is written into the buffer over its previous
			// content.
			b_graph.drawString(
					"Network problem during loading the applet...", 60, 170);
			nxapp.debug("Loading applet images..." + loaded, nxapp.DEBUG);
		}
		g.drawImage(buffervirtuale, 0, 0, this);
	}

	// Load images method.... load backgrounds
	public boolean loadImages() {
		int imageNum;
		boolean flag = false;

		nxapp.debug("Loading backgrounds...", nxapp.DEBUG);
		// This local array holds the nine file names from Background1 to Background9 and shadows
		// the strMessage field, which this method leaves untouched; each name is appended to
		// BackgroundsUrl.
		String strMessage[] = { getParameter("Background1"),
				getParameter("Background2"), getParameter("Background3"),
				getParameter("Background4"), getParameter("Background5"),
				getParameter("Background6"), getParameter("Background7"),
				getParameter("Background8"), getParameter("Background9") };
		// backgrounds
		images = new Image[9];
		tracker = new MediaTracker(this);
		for (imageNum = 0; imageNum < images.length; imageNum++) {
			try {
				images[imageNum] = getImage(new URL(getParameter("BackgroundsUrl")
						+ strMessage[imageNum]));
				tracker.addImage(images[imageNum], imageNum);
				// Waiting on each ID makes loading sequential; it blocks until that image finishes
				// or fails.
				tracker.waitForID(imageNum);
				flag = true;
				// An image that failed to load reports -1 for both width and height; the first
				// such image stops the loop and the method returns false.
				if ((images[imageNum].getWidth(this) == -1)
						&& (images[imageNum].getHeight(this) == -1)) {
					flag = false;
					break;
				}
			} catch (MalformedURLException e) {
				// A malformed URL only prints a line; the loop goes on, and flag keeps the
				// previous image's value.
				System.out.println("Malformed url...");
			} catch (InterruptedException e) {
			}
		}
		return flag;
	}

	// Load text method.... load status and error messages
	public boolean loadText() {
		int imageNum;
		boolean flag = false;
		nxapp.debug("Loading strings...", nxapp.DEBUG);

		// Load status messages
		String[] strMessage = { getParameter("String1"),
				getParameter("String2"), getParameter("String3"),
				getParameter("String4"), getParameter("String5"),
				getParameter("String6") };
		// text
		this.strMessage = new Image[6];
		tracker = new MediaTracker(this);
		for (imageNum = 0; imageNum < this.strMessage.length; imageNum++) {
			try {
				// The this. prefix reaches the field; the bare name is the local list of file
				// names from String1 to String6, appended to StringsUrl.
				this.strMessage[imageNum] = getImage(new URL(getParameter("StringsUrl")
						+ strMessage[imageNum]));
				tracker.addImage(this.strMessage[imageNum], imageNum);
				tracker.waitForID(imageNum);
				flag = true;
				if ((this.strMessage[imageNum].getWidth(this) == -1)
						&& (this.strMessage[imageNum].getHeight(this) == -1)) {
					flag = false;
					break;
				}
			} catch (MalformedURLException e) {
				System.out.println("Malformed url...");
			} catch (InterruptedException e) {
			}
		}

		// a status message that did not load fails the loading
		if (!flag) {
			return false;
		}

		// Load errors messages

		String[] strError = { getParameter("Error1"), getParameter("Error2"),
				getParameter("Error3"), getParameter("Error4"),
				getParameter("Error5"), getParameter("Error6"),
				getParameter("Error7"), getParameter("Error8"),
				getParameter("Error9") };
		// errors
		this.strError = new Image[9];
		// Nine error images from Error1 to Error9 under ErrorsUrl follow the same rule. Their
		// result alone becomes the return value, since a status failure has already returned
		// false.
		tracker = new MediaTracker(this);
		for (imageNum = 0; imageNum < this.strError.length; imageNum++) {
			try {
				this.strError[imageNum] = getImage(new URL(getParameter("ErrorsUrl")
						+ strError[imageNum]));
				tracker.addImage(this.strError[imageNum], imageNum);
				tracker.waitForID(imageNum);
				flag = true;
				if ((this.strError[imageNum].getWidth(this) == -1)
						&& (this.strError[imageNum].getHeight(this) == -1)) {
					flag = false;
					break;
				}
			} catch (MalformedURLException e) {
				System.out.println("Malformed url...");
			} catch (InterruptedException e) {
			}
		}

		return flag;
	}

	// Load button method
	public boolean loadButtons() {
		nxapp.debug("Loading buttons...", nxapp.DEBUG);

		// Load "Download" button

		statusButtonDownload = new Image[3];
		// Each button's three images are requested from ButtonsUrl plus the file name, with no
		// MediaTracker wait.
		String[] strStatusButtonDownload = { getParameter("DownloadOver"),
				getParameter("Download"), getParameter("DownloadActive") };

		for (int imageNum = 0; imageNum < 3; imageNum++) {
			try {
				statusButtonDownload[imageNum] = getImage(new URL(getParameter("ButtonsUrl")
						+ strStatusButtonDownload[imageNum]));
			} catch (MalformedURLException e) {
				System.out.println("Malformed url...");
			}
		}

		// The anonymous subclass routes the click into showInterface with the command string that
		// method compares against.
		download = new RolloverButton(statusButtonDownload) {
			public void clicked() {
				showInterface("Download");
			}
		};
		// statusLoading is read straight after construction, and the five values are combined into
		// the result.
		boolean flag1 = download.statusLoading;
		// Buttons start hidden; statusButton shows and positions them per panel.
		download.setVisible(false);
		download.setEnabled(true);
		add(download);

		// Load "Cancel" button

		statusButtonCancel = new Image[3];
		String[] strStatusButtonCancel = { getParameter("CancelOver"),
				getParameter("Cancel"), getParameter("CancelActive") };

		for (int imageNum = 0; imageNum < 3; imageNum++) {
			try {
				statusButtonCancel[imageNum] = getImage(new URL(getParameter("ButtonsUrl")
						+ strStatusButtonCancel[imageNum]));
			} catch (MalformedURLException e) {
				System.out.println("Malformed url...");
			}
		}

		cancel = new RolloverButton(statusButtonCancel) {
			public void clicked() {
				showInterface("Cancel");
			}
		};
		boolean flag2 = cancel.statusLoading;
		cancel.setVisible(false);
		cancel.setEnabled(true);
		add(cancel);

		// Load "Run" button

		statusButtonRun = new Image[3];
		String[] strStatusButtonRun = { getParameter("RunOver"),
				getParameter("Run"), getParameter("RunActive") };

		for (int imageNum = 0; imageNum < 3; imageNum++) {
			try {
				statusButtonRun[imageNum] = getImage(new URL(getParameter("ButtonsUrl")
						+ strStatusButtonRun[imageNum]));
			} catch (MalformedURLException e) {
				System.out.println("Malformed url...");
			}
		}

		run = new RolloverButton(statusButtonRun) {
			public void clicked() {
				showInterface("Run");
			}
		};
		boolean flag3 = run.statusLoading;
		run.setVisible(false);
		run.setEnabled(true);
		add(run);

		// Load "Continue" button
		statusButtonContinue = new Image[3];
		String[] strStatusButtonContinue = { getParameter("ContinueOver"),
				getParameter("Continue"), getParameter("ContinueActive") };

		for (int imageNum = 0; imageNum < 3; imageNum++) {
			try {
				statusButtonContinue[imageNum] = getImage(new URL(getParameter("ButtonsUrl")
						+ strStatusButtonContinue[imageNum]));
			} catch (MalformedURLException e) {
				System.out.println("Malformed url...");
			}
		}

		next = new RolloverButton(statusButtonContinue) {
			public void clicked() {
				showInterface("Continue");
			}
		};
		boolean flag4 = next.statusLoading;
		next.setVisible(false);
		next.setEnabled(true);
		add(next);

		// Load "Details" button
		statusButtonDetail = new Image[3];
		String[] strStatusButtonDetail = { getParameter("DetailsOver"),
				getParameter("Details"), getParameter("DetailsActive") };

		for (int imageNum = 0; imageNum < 3; imageNum++) {
			try {
				statusButtonDetail[imageNum] = getImage(new URL(getParameter("ButtonsUrl")
						+ strStatusButtonDetail[imageNum]));
			} catch (MalformedURLException e) {
				System.out.println("Malformed url...");
			}
		}

		detail = new RolloverButton(statusButtonDetail) {
			public void clicked() {
				showInterface("Detail");
			}
		};
		boolean flag5 = detail.statusLoading;
		detail.setVisible(false);
		detail.setEnabled(true);
		add(detail);

		return flag1 && flag2 && flag3 && flag4 && flag5;
	}

	// Initialising the applet
	private void initComponents() {

		// Initialising downloading stage
		downloadingStage = stage_downloading;

		// Initialising user stop
		isInterrupted = false;

		// Inizializzo la classe
		nxapp = new nxapp();
		nxapp.debug("Applet started...", nxapp.DEBUG);
		nxapp.debug("isInterrupted..." + isInterrupted, nxapp.DEBUG);

		// create buffer from the image
		// (first: the host may paint the applet while it is initialised)
		buffervirtuale = createImage(400, 300);
		b_graph = buffervirtuale.getGraphics();

		// initialise the applet
		setBackground(new Color(236, 235, 229));
		// Bounds match the 400x300 buffer, and the null layout lets statusButton place buttons by
		// coordinates.
		setBounds(0, 0, 400, 300);
		setLayout(null);

		// impostare il carattere da utilizzare
		typeFont = "Helvetica";

		// Load the components (images, buttons)
		loaded = loadImages() && loadText() && loadButtons();

		// loaded was computed with &&, so a failed background load skips texts and buttons and
		// leaves the button fields null, which is why loadOsParameter checks download. The empty
		// table created here is what loadOsParameter fills; it returns null on failure after
		// showing panel 18.
		osNamesTmp = new Hashtable<String, String>();
		osNamesTmp = loadOsParameter();
		if (osNamesTmp == null) {
			return; // panel 18 stays
		}

		// Check for OS supported, Client and plugin versions.
		if (!nxapp.NXAppInit(osNamesTmp)) {
			// NXAppInit returning false shows the client error panel; otherwise isToDownloaded,
			// pluginConnectionError, findPlugin and isToUpdate select the panel.
			panelStatus = 16; // ClientErrorPanel
		} else if (nxapp != null && nxapp.isToDownloaded) {
			// The plugin must be downloaded because it was not found or there
			// was a problem getting its version.

			if (!nxapp.pluginConnectionError) {
				// When the plugin must be downloaded: a connection error gives panel 10; otherwise
				// findPlugin true offers the download on panel 0, and false gives panel 7.
				if (nxapp.findPlugin) {
					// plugin was not found.
					nxapp.debug("Plugin not installed", nxapp.DEBUG);
					panelStatus = 0;
				} else {
					panelStatus = 7; // OsNotSupportedPanel
				}
			} else {
				panelStatus = 10; // PluginConnectionError
			}

		} else {

			// Everything loaded ok. It could happen that the plugin does not
			// exixts
			// but also when it is impossible to get its version.
			nxapp.debug("Plugin installed", nxapp.DEBUG);
			// Installed path: a found plugin with no connection error goes to panel 5, or to 3
			// when an update is due; a connection error gives 12 and a missing plugin gives 11.
			// These tests cover every flag combination, so a panel is always set.
			if (nxapp.findPlugin && !nxapp.pluginConnectionError) {
				if (!nxapp.isToUpdate) {
					panelStatus = 5;
				} else if (nxapp.isToUpdate) {
					panelStatus = 3;
				}
			} else if (nxapp.pluginConnectionError) {
				// A problem has occurred checking the plugin version from the
				// client side (probably the path is wrong,
				// the plugin has been removed IMHO.)
				panelStatus = 12; // ErrorCheckingPluginVerPanel (don't ger the
				// version from the local plugin)
			} else if (!nxapp.findPlugin) {
				// A problem has occurred checking the plugin version from the
				// correct folder (probably the path is wrong
				// or the plugin has been removed or .nxpl folde don't exists).
				panelStatus = 11; // ErrorCheckingPluginVerPanel (don't check
				// the existance of the plugin)
			}
		}
	}

	/**
	 * Hashtable rejects null values with a NullPointerException, so any missing applet parameter
	 * lands in the catch and the whole map is dropped. All four Windows names share the Windows
	 * parameter.
	 */
	public Hashtable loadOsParameter() {
		try {
			osNamesTmp.put("Linux", getParameter("Linux"));
			osNamesTmp.put("Windows XP", getParameter("Windows"));
			osNamesTmp.put("Windows 98", getParameter("Windows"));
			osNamesTmp.put("Windows NT", getParameter("Windows"));
			osNamesTmp.put("Windows 2000", getParameter("Windows"));
			osNamesTmp.put("Mac OS X", getParameter("MacOS"));
			osNamesTmp.put("Solaris", getParameter("Solaris"));
			osNamesTmp.put("session", getParameter("SessionUrl"));
			osNamesTmp.put("Session Name", getParameter("SessionName"));
			osNamesTmp.put("DefaultClientLinux",
					getParameter("DefaultPluginLinuxUrl"));
			osNamesTmp.put("DefaultClientLinuxVersion",
					getParameter("DefaultPluginLinuxVersion"));
			osNamesTmp.put("DefaultClientWindows",
					getParameter("DefaultPluginWindowsUrl"));
			osNamesTmp.put("DefaultClientWindowsVersion",
					getParameter("DefaultPluginWindowsVersion"));
			osNamesTmp.put("DefaultClientMacOS",
					getParameter("DefaultPluginMacOSUrl"));
			osNamesTmp.put("DefaultClientMacOSVersion",
					getParameter("DefaultPluginMacOSVersion"));
			osNamesTmp.put("DefaultClientSolaris",
					getParameter("DefaultPluginSolarisUrl"));
			osNamesTmp.put("DefaultClientSolarisVersion",
					getParameter("DefaultPluginSolarisVersion"));
		} catch (NullPointerException e) {
			System.out.println("Your OS is not supported.");
			if (download != null) { // no buttons when the images did not load
				download.setEnabled(false);
			}
			// setPanelStatus shows panel 18 with this text and repaints; initComponents then stops
			// on the null result.
			setPanelStatus(18, "A problem occours during loading the nxapplet");
			osNamesTmp = null;

		} catch (Exception e) {
			System.out.println("Your OS is not supported.");
			if (download != null) { // no buttons when the images did not load
				download.setEnabled(false);
			}
			// Any other failure is handled the same way as a missing parameter.
			setPanelStatus(18, "A problem occours during loading the nxapplet");
			osNamesTmp = null;

		}
		// Returns the filled shared field, or null after a failure.
		return osNamesTmp;
	}

}
