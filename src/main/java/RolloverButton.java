/*
 * Canvas that draws one of three images for the mouse state and calls clicked() when a press is
 * released inside its bounds. The constructor waits on a MediaTracker for every image, so the
 * normal image's width and height are known before setSize. statusLoading is true only if all
 * images loaded without error. Subclasses supply the action by overriding clicked().
 */
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

// Image button: images[0] mouse over, images[1] normal, images[2] pressed
public class RolloverButton extends Canvas {
	public static final int OVER = 0;
	public static final int NORMAL = 1;
	public static final int PRESSED = 2;

	public boolean statusLoading;

	private Image[] images;
	private int state = NORMAL;

	public RolloverButton(Image[] images) {
		this.images = images;

		// wait for the three images
		MediaTracker tracker = new MediaTracker(this);
		for (int imageNum = 0; imageNum < images.length; imageNum++) {
			tracker.addImage(images[imageNum], imageNum);
		}
		try {
			tracker.waitForAll();
		} catch (InterruptedException e) {
		}
		statusLoading = tracker.checkAll() && !tracker.isErrorAny();
		setSize(images[NORMAL].getWidth(this), images[NORMAL].getHeight(this));

		addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				setState(OVER);
			}

			public void mouseExited(MouseEvent e) {
				setState(NORMAL);
			}

			public void mousePressed(MouseEvent e) {
				setState(PRESSED);
			}

			public void mouseReleased(MouseEvent e) {
				// A release after dragging off the button cancels the click and restores the
				// normal image.
				if (contains(e.getX(), e.getY())) {
					setState(OVER);
					clicked();
				} else {
					setState(NORMAL);
				}
			}
		});
	}

	// Called when the button is clicked: each button overrides it
	public void clicked() {
	}

	private void setState(int state) {
		this.state = state;
		repaint();
	}

	/**
	 * Skips AWT's default clearing of the background before paint, so the image swap is drawn
	 * directly.
	 */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		// state indexes images directly, so the array needs at least three entries.
		g.drawImage(images[state], 0, 0, this);
	}
}
