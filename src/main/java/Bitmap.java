/*
 * Wraps an Image with a source rectangle so that one decoded image can serve as many sub-images,
 * such as sprite frames and font glyphs. anchorX/anchorY is the top-left of the rectangle inside
 * the shared image, and width/height is its size. The draw methods clip to width×height at the
 * target point and then offset the whole image by the anchor, so only that rectangle shows. split
 * cuts an image into a grid of such views, each holding a reference to the parent's Image rather
 * than its own pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bitmap {
    public Image image;
    public int anchorX;
    public int anchorY;
    public int width;
    public int height;

    /**
     * x and y become the anchor, so drawing later shifts the shared image left and up by them and
     * the region at (x,y) lands at the draw point.
     */
    public Bitmap(Bitmap src, int x, int y, int w, int h) {
        this.image = src.image;
        this.width = w;
        this.height = h;
        this.anchorX = x;
        this.anchorY = y;
    }

    public Bitmap(byte[] image_data) {
        this.decodeImage(image_data);
    }

    /**
     * If decoding throws, the exception is swallowed, leaving image null and width and height at
     * 0.
     */
    private final void decodeImage(byte[] byte_data) {
        try {
            this.image = Image.createImage(byte_data, 0, byte_data.length);
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
        }
        catch (Exception ex) {}
    }

    public Bitmap(Bitmap src, int flag) {
        this.image = src.image;
        this.anchorX = src.anchorX;
        this.anchorY = src.anchorY;
        this.width = src.width;
        this.height = src.height;
    }

    public Bitmap(String path) throws Exception {
        byte[] byte_data;
        this.image = Image.createImage((byte_data = ResourceLoader.readBytes(path)), 0, byte_data.length);
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    public final void draw(Graphics g, int x, int y) {
        // The current clip is saved first; without restoring it, later drawing would stay confined
        // to this view's rectangle.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.clipRect(x, y, this.width, this.height);
        // Anchor 20 is TOP|LEFT, so the image's top-left sits at the point minus the anchor.
        g.drawImage(this.image, x - this.anchorX, y - this.anchorY, 20);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // 1 centres and 8 right-aligns the view on x; 2 centres and 32 bottom-aligns it on y
    public final void drawWithAnchor(Graphics g, int x, int y, int anchor) {
        // Example: anchor 1 with width 30 moves x left by 15, and anchor 8 moves it left by the
        // full 30.
        x -= (anchor & 1) != 0 ? this.width >> 1 : (anchor & 8) != 0 ? this.width : 0;
        y -= (anchor & 2) != 0 ? this.height >> 1 : (anchor & 32) != 0 ? this.height : 0;
        g.clipRect(x, y, this.width, this.height);
        g.drawImage(this.image, x - this.anchorX, y - this.anchorY, 20);
        // Unlike draw, the clip is reset to the fixed 176×220 area rather than to the earlier
        // clip.
        g.setClip(0, 0, 176, 220);
    }

    public final void drawFast(Graphics g, int x, int y) {
        g.drawImage(this.image, x - this.anchorX, y - this.anchorY, 20);
    }

    /**
     * The argument is a column count, not a pixel width; for example, width 96 with w=4 gives four
     * 24-pixel frames at full height.
     */
    public final Bitmap[] splitByWidth(int w) {
        return this.split(this.width / w, this.height);
    }

    /**
     * Cells are made row by row, left to right, and pixels past whole multiples of w or h are
     * dropped; for example, 50×20 with w=16 and h=20 gives 3 frames.
     */
    public final Bitmap[] split(int w, int h) {
        int cols = this.width / w;
        int rows = this.height / h;
        int count = rows * cols;
        Bitmap[] frames = new Bitmap[count];
        int index = 0;
        int row = 0;
        while (row < rows) {
            int col = 0;
            while (col < cols) {
                frames[index++] = new Bitmap(this, col * w, row * h, w, h);
                ++col;
            }
            ++row;
        }
        return frames;
    }
}
