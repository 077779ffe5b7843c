import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    private final Image image;
    private final int frames;
    private final int frameWidth;
    private final int refX;
    private final int refY;

    /** The frame that draw(g, x, y) draws next. */
    private int current = 0;

    /**
     * @param path   The image, holding the frames side by side.
     * @param frames Number of frames in the image.
     * @param refX   Reference pixel of a frame, placed at the point given to draw.
     * @param refY   Reference pixel of a frame, placed at the point given to draw.
     */
    public Sprite(String path, int frames, int refX, int refY) {
        image = GameMIDlet.loadImage(path);
        this.frames = frames;
        frameWidth = image.getWidth() / frames;
        this.refX = refX;
        this.refY = refY;
    }

    /**
     * Draws the current frame and steps to the next, so the sprite animates.
     */
    public void draw(Graphics g, int x, int y) {
        draw(current, g, x, y);
        current = (current + 1) % frames;
    }

    /**
     * Draws the frame given. drawRegion keeps the caller's clip.
     */
    public void draw(int frame, Graphics g, int x, int y) {
        g.drawRegion(image, frame * frameWidth, 0, frameWidth, image.getHeight(), 0,
                x - refX, y - refY, Graphics.TOP | Graphics.LEFT);
    }
}
