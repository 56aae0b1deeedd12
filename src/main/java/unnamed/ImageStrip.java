package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/** A list of images, each of the frame width and height. */
public class ImageStrip {
	/** The frames. */
	private Vector images;
	/** Width of the most recently added frame. */
	private int frameWidth = 0;
	/** Height of the most recently added frame. */
	private int frameHeight = 0;

	/** Returns a frame, identified by its index. */
	public Image getImage (int index) {
		// Throws if index is outside 0..getCount()-1; callers pass a row's image index directly.
		return (Image)images.elementAt(index);
	}
	/** Returns the total number of frames. */
	public int getCount () {
		return images.size();
	}
	/** Returns the frame width, which is the same for all frames. */
	public int getFrameWidth () {
		return this.frameWidth;
	}
	/** Returns the frame height, which is the same for all frames. */
	public int getFrameHeight () {
		return this.frameHeight;
	}

	/** Add a new frame to this list.
	 * @return the number of frames. */
	public int addImage (Image image) {
		images.addElement(image);
		// The frame size is taken from the image added last, so every frame must have the same
		// size for the layout to line up.
		this.frameHeight = image.getHeight();
		this.frameWidth = image.getWidth();
		return images.size();
	}

	/** Constructs a strip with no frames. */
	public ImageStrip () {
		images = new Vector();
	}
}
