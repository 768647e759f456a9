/*
 * A sprite cut from one image into equal frames, numbered row by row across the image. It has a
 * position, a current frame and a collision rectangle (the whole frame unless set), and draws the
 * current frame at its position plus an offset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {

	Image image;
	int frameWidth;
	int frameHeight;
	int frame;
	int x;
	int y;
	int collisionX;
	int collisionY;
	int collisionWidth;
	int collisionHeight;
	int frameCount;
	int frameDelay;

	public Sprite(Image image, int frameWidth, int frameHeight) {
		this.image = image;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		frameCount = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
		setCollisionRect(0, 0, frameWidth, frameHeight);
	}

	/**
	 * A new sprite over the same image and frames, with its own position and frame.
	 */
	public Sprite(Sprite s) {
		this(s.image, s.frameWidth, s.frameHeight);
		frameDelay = s.frameDelay;
	}

	public void setFrame(int frame) {
		this.frame = frame;
	}

	public int getFrameCount() {
		return frameCount;
	}

	public int getFrameDelay() {
		return frameDelay;
	}

	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public int getHeight() {
		return frameHeight;
	}

	public void setCollisionRect(int x, int y, int width, int height) {
		collisionX = x;
		collisionY = y;
		collisionWidth = width;
		collisionHeight = height;
	}

	/**
	 * True when the two collision rectangles, at the sprites' positions, overlap.
	 */
	public boolean collidesWith(Sprite s) {
		int left = x + collisionX;
		int top = y + collisionY;
		int otherLeft = s.x + s.collisionX;
		int otherTop = s.y + s.collisionY;
		return left < otherLeft + s.collisionWidth && otherLeft < left + collisionWidth
				&& top < otherTop + s.collisionHeight && otherTop < top + collisionHeight;
	}

	/**
	 * Draws the current frame at the position plus (dx, dy); a frame outside the image draws
	 * nothing.
	 */
	public void draw(Graphics g, int dx, int dy) {
		if (frame < 0 || frame >= frameCount) {
			return;
		}
		int columns = image.getWidth() / frameWidth;
		// transform 0 draws the region as it is
		g.drawRegion(image, (frame % columns) * frameWidth, (frame / columns) * frameHeight,
				frameWidth, frameHeight, 0, x + dx, y + dy, Graphics.TOP | Graphics.LEFT);
	}
}
