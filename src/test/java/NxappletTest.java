/*
 * Runs the applet in a frame with a host object and checks which panel it reaches for each install
 * state of the client and each user action. Before each test a temporary folder gets a site with
 * the images, the session file and an LZMA-packed jar holding the client script. user.home is
 * pointed into that folder. Parameters come from the param tags of web/nxapplet.jnlp, with the
 * localhost address swapped for the site folder. Tests press buttons with click(), read the
 * private panelStatus by reflection and poll with waitFor while work runs in the background.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

// The applet in a small host: the page's parameters from web/nxapplet.jnlp, served from a folder
class NxappletTest {
	/**
	 * JUnit creates a fresh folder for each test, so each test starts with no installed client.
	 */
	@TempDir
	Path dir;
	Path site;
	Path client;
	String version;
	/**
	 * Host reads this map live, so a change made here affects only applets opened afterward.
	 */
	Map<String, String> params = new HashMap<String, String>();
	/**
	 * URLs the applet asked the host to show, recorded instead of opened.
	 */
	List<URL> shown = new ArrayList<URL>();
	List<Frame> frames = new ArrayList<Frame>();

	@BeforeEach
	void layOut() throws Exception {
		site = Files.createDirectories(dir.resolve("site"));
		client = dir.resolve("home/.nx/plugin/Linux");
		// Puts .nx/plugin and .nx/temp under the temporary home; the assertions expect the install
		// in client.
		System.setProperty("user.home", dir.resolve("home").toString());
		// Non-greedy groups let several param tags on one line match separately.
		Matcher m = Pattern.compile("<param name=\"(.*?)\" value=\"(.*?)\"/>")
				.matcher(new String(Files.readAllBytes(Paths.get("web/nxapplet.jnlp"))));
		while (m.find()) {
			params.put(m.group(1), m.group(2).replace("http://localhost:8000/", site.toUri().toString()));
		}
		// The version the site offers: install(version) gives a current client, install("1.0.0-1")
		// an older one.
		version = params.get("DefaultPluginLinuxVersion");
		for (Path image : Files.newDirectoryStream(Paths.get("web"), "*.png")) {
			Files.copy(image, site.resolve(image.getFileName()));
		}
		Files.copy(Paths.get("stubs/session.nxs"), site.resolve("session.nxs"));
		// The download for the applet: a jar with a bin/ folder entry and bin/nxclient, compressed
		// as raw LZMA.
		lzma(jar("bin/nxclient", nxclient(version)), site.resolve("nxplugin-" + version + ".zip"));
	}

	@AfterEach
	void close() {
		// The applet is the only component open() adds to each frame.
		for (Frame f : frames) {
			((Applet) f.getComponent(0)).stop();
			((Applet) f.getComponent(0)).destroy();
			f.dispose();
		}
		// Also disposes frames the applet opened, such as LogViewer windows.
		for (Frame f : Frame.getFrames()) {
			f.dispose();
		}
	}

	@Test
	void startDecision() throws Exception {
		// With no client the first panel is 0; each later step adds to the state left by the one
		// before.
		assertEquals(0, panel(open()));
		install("1.0.0-1");
		assertEquals(3, panel(open()));
		install(version);
		assertEquals(5, panel(open()));
		// A download URL that can't be fetched gives 11 even with a current client installed.
		params.put("DefaultPluginLinuxUrl", site.resolve("missing.zip").toUri().toString());
		assertEquals(11, panel(open()));
		delete(client);
		assertEquals(7, panel(open()));
		params.remove("SessionUrl");
		nxapplet a = open();
		assertEquals(18, panel(a));
		assertEquals("A problem occours during loading the nxapplet", field(a, "strClientMessage"));
	}

	@Test
	void install() throws Exception {
		nxapplet a = open();
		// The install runs in the background after the click returns, so waitFor polls for panel
		// 4.
		click(a.download);
		waitFor(a, 4);
		assertTrue(Files.isExecutable(client.resolve("bin/nxclient")));
		assertEquals(version, new String(Files.readAllBytes(client.resolve("VERSION"))).trim());
		assertEquals(2, client.toFile().list().length, "only bin and VERSION stay");
	}

	@Test
	void cancelDownload() throws Exception {
		nxapplet a = open();
		// Cancel before the runner starts: the download stops at its first read
		Thread runner = a.runner;
		a.runner = null;
		runner.join();
		click(a.download);
		click(a.cancel);
		a.start();
		// Panel 2 with no client folder is what a cancelled download is expected to leave.
		waitFor(a, 2);
		assertFalse(Files.exists(client));
	}

	@Test
	void badArchive() throws Exception {
		// not LZMA
		Files.write(site.resolve("nxplugin-" + version + ".zip"), jar("bin/nxclient", nxclient(version)));
		nxapplet a = open();
		click(a.download);
		waitFor(a, 9);
		assertFalse(Files.exists(client));
		// an entry that points outside the install folder
		lzma(jar("../escaped", nxclient(version)), site.resolve("nxplugin-" + version + ".zip"));
		a = open();
		click(a.download);
		waitFor(a, 9);
		assertFalse(Files.exists(client));
		// An entry named ../escaped, resolved against client, would land at this sibling path.
		assertFalse(Files.exists(client.resolveSibling("escaped")));
	}

	@Test
	void update() throws Exception {
		install("1.0.0-1");
		// A file from the old install must be gone after the update.
		Files.write(client.resolve("old-file"), new byte[0]);
		nxapplet a = open();
		assertEquals(3, panel(a));
		click(a.download);
		waitFor(a, 4);
		assertEquals(version, new String(Files.readAllBytes(client.resolve("VERSION"))).trim());
		assertFalse(Files.exists(client.resolve("old-file")));
		// No folder named Linux-install may be left next to the install.
		assertFalse(Files.exists(client.resolveSibling("Linux-install")));
		assertEquals(5, panel(open()));
	}

	@Test
	void declineUpdateThenLeave() throws Exception {
		install("1.0.0-1");
		nxapplet a = open();
		// The first cancel on the update offer (panel 3) keeps the old client and goes to panel 5;
		// the second leaves, recorded as one showDocument of RedirectUrl.
		click(a.cancel);
		assertEquals(5, panel(a));
		click(a.cancel);
		assertEquals(Collections.singletonList(new URL(params.get("RedirectUrl"))), shown);
	}

	@Test
	void sessionRunsAndStops() throws Exception {
		install(version);
		nxapplet a = open();
		click(a.next);
		waitFor(a, 17);
		// Status 17 text is the last client line that ProcessStreamReader passed on.
		assertEquals("Connecting to localhost:22 as guest", field(a, "strClientMessage"));
		click(a.cancel);
		waitFor(a, 14);
		// No child process of the test JVM may outlive the stop.
		assertFalse(ProcessHandle.current().descendants().anyMatch(p -> p.isAlive()));
		// The session file under .nx/temp is expected to be removed after the stop.
		assertFalse(Files.exists(dir.resolve("home/.nx/temp/session.nxs")));
		// Pressing next after a stop returns to panel 5 with isInterrupted cleared.
		click(a.next);
		assertEquals(5, panel(a));
		assertFalse(a.isInterrupted);
		// a session name with a folder: saved and run under its last part
		params.put("SessionName", "guest/session.nxs");
		a = open();
		click(a.next);
		waitFor(a, 17);
		click(a.cancel);
		waitFor(a, 14);
	}

	@Test
	void sessionError() throws Exception {
		install(version);
		// These settings make the client end with panel 13, the panel ProcessStreamReader sets for
		// a non-zero exit.
		Files.write(site.resolve("session.nxs"), "<NXClientSettings/>".getBytes());
		nxapplet a = open();
		click(a.next);
		waitFor(a, 13);
		click(a.detail);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof LogViewer) {
				// The text is read from the log file whose path ProcessStreamReader stored in
				// app.logErrorPath.
				assertTrue(((LogViewer) f).text.getText().contains("names no server host"));
				return;
			}
		}
		throw new AssertionError("no LogViewer shown");
	}

	@Test
	void sessionNotStarted() throws Exception {
		install(version);
		// Without the executable the start fails at once, so panel 18 is read without waiting.
		Files.delete(client.resolve("bin/nxclient"));
		nxapplet a = open();
		click(a.next);
		assertEquals(18, panel(a));
		assertEquals("The session can't be started", field(a, "strClientMessage"));
		// A session URL that can't be fetched gives panel 6 instead.
		params.put("SessionUrl", site.resolve("missing.nxs").toUri().toString());
		a = open();
		click(a.next);
		assertEquals(6, panel(a));
	}

	// An installed client of that version
	void install(String version) throws Exception {
		Files.createDirectories(client.resolve("bin"));
		Files.write(client.resolve("bin/nxclient"), nxclient(version));
		// VERSION holds the version followed by CRLF.
		Files.write(client.resolve("VERSION"), (version + "\r\n").getBytes());
	}

	static byte[] nxclient(String version) throws Exception {
		// Fills the @VERSION@ placeholder in stubs/nxclient with the given version.
		return new String(Files.readAllBytes(Paths.get("stubs/nxclient"))).replace("@VERSION@", version).getBytes();
	}

	static byte[] jar(String name, byte[] content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		JarOutputStream jar = new JarOutputStream(bytes);
		// Folder entry first: for "bin/nxclient", lastIndexOf('/') is 3, so the entry is "bin/".
		jar.putNextEntry(new JarEntry(name.substring(0, name.lastIndexOf('/') + 1)));
		jar.putNextEntry(new JarEntry(name));
		jar.write(content);
		jar.close();
		return bytes.toByteArray();
	}

	static void lzma(byte[] content, Path file) throws Exception {
		// An input size of -1 leaves the size unknown, so an end marker is written; the applet
		// reads this .lzma format through LzmaInputStream.
		OutputStream out = new LZMAOutputStream(Files.newOutputStream(file), new LZMA2Options(), -1);
		out.write(content);
		out.close();
	}

	static void delete(Path path) throws Exception {
		// Reverse path order puts children before their parents, so each folder is already empty
		// when it is deleted.
		Files.walk(path).sorted(Collections.reverseOrder()).forEach(p -> p.toFile().delete());
	}

	// The host: a frame with the applet, init() on the event thread, then start()
	nxapplet open() throws Exception {
		nxapplet a = new nxapplet();
		a.setStub(new Host());
		Frame f = new Frame();
		f.add(a);
		f.setSize(400, 300);
		f.setVisible(true);
		frames.add(f);
		// init finishes on the event thread before start, so tests can read the first panel as
		// soon as open returns.
		EventQueue.invokeAndWait(a::init);
		a.start();
		return a;
	}

	static void click(RolloverButton b) throws Exception {
		EventQueue.invokeAndWait(() -> {
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED }) {
				// Press and release at (5,5), inside the button, so mouseReleased finds contains
				// true and calls clicked().
				b.dispatchEvent(new MouseEvent(b, id, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
			}
		});
	}

	static int panel(nxapplet a) throws Exception {
		return (Integer) field(a, "panelStatus");
	}

	static Object field(nxapplet a, String name) throws Exception {
		Field f = nxapplet.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(a);
	}

	static void waitFor(nxapplet a, int panel) throws Exception {
		// At most 200 polls of 50 ms, about 10 seconds; the assertion then reports the panel
		// actually reached.
		for (int i = 0; i < 200 && panel(a) != panel; i++) {
			Thread.sleep(50);
		}
		assertEquals(panel, panel(a));
	}

	/**
	 * One object acts as both stub and context: parameters come live from params, code and
	 * document base are the site folder, and shown documents are only recorded.
	 */
	class Host implements AppletStub, AppletContext {
		public boolean isActive() {
			return true;
		}

		public URL getDocumentBase() {
			return getCodeBase();
		}

		public URL getCodeBase() {
			try {
				return site.toUri().toURL();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		public String getParameter(String name) {
			return params.get(name);
		}

		public AppletContext getAppletContext() {
			return this;
		}

		public void appletResize(int width, int height) {
		}

		public Image getImage(URL url) {
			return Toolkit.getDefaultToolkit().createImage(url);
		}

		public void showDocument(URL url) {
			shown.add(url);
		}

		public void showDocument(URL url, String target) {
			shown.add(url);
		}

		public AudioClip getAudioClip(URL url) {
			return null;
		}

		public Applet getApplet(String name) {
			return null;
		}

		public Enumeration<Applet> getApplets() {
			return Collections.emptyEnumeration();
		}

		public void showStatus(String status) {
		}

		public void setStream(String key, InputStream stream) {
		}

		public InputStream getStream(String key) {
			return null;
		}

		public Iterator<String> getStreamKeys() {
			return null;
		}
	}
}
