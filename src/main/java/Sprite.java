/*
 * Loads an animated sprite from a "<path>.sprite" descriptor and plays its frames through an index
 * sequence. The descriptor holds a frame count and cell size, then a (cell index, flag) byte pair
 * per frame, then origin and frame-size bytes. Frames are cut from the single sheet "<path>.png",
 * and if that throws, each frame is loaded from its own "<path>_<n>.png". paint draws
 * frames[sequence[sequenceIndex]] shifted by the offset, while nextFrame and setSequence move
 * through the sequence.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public Bitmap[] frames;
    public byte[] sequence;
    public short sequenceIndex = 0;
    public short offsetX = 0;
    public short offsetY = 0;
    public boolean visible = true;
    public int originX = 0;
    public int originY = 0;
    public int frameWidth;
    public int frameHeight;

    public Sprite(String path) throws Exception {
        InputStream stream;
        // The frame count and cell size are each read as one byte from the descriptor.
        byte total_frames = (byte)(stream = ResourceLoader.openStream(path + ".sprite")).read();
        int bmp_width = stream.read();
        int bmp_height = stream.read();
        int frame_width = bmp_width;
        this.frameWidth = frame_width;
        int frame_height = bmp_height;
        this.frameHeight = frame_height;
        this.frames = new Bitmap[total_frames];
        try {
            Bitmap frames_bmp = new Bitmap(path + ".png");
            // Example: a 64×32 sheet with 16×16 cells gives 4 columns and 2 rows, so 8 cells.
            int col_count = frames_bmp.width / bmp_width;
            int row_count = frames_bmp.height / bmp_height;
            short cell_count = (short)(col_count * row_count);
            Bitmap[] cells = new Bitmap[cell_count];
            int cell_index = 0;
            for (int row = 0; row < row_count; ++row) {
                for (int col = 0; col < col_count; ++col) {
                    cells[cell_index] = new Bitmap(frames_bmp, col * bmp_width, row * bmp_height, bmp_width, bmp_height);
                    ++cell_index;
                }
            }
            for (int n = 0; n < total_frames; ++n) {
                int flip_flags;
                int frame_index = stream.read();
                // Flag 0 reuses the cell view directly; any other flag builds a new Bitmap from
                // that cell.
                if ((flip_flags = stream.read()) == 0) {
                    this.frames[n] = cells[frame_index];
                    continue;
                }
                this.frames[n] = new Bitmap(cells[frame_index], flip_flags);
            }
        }
        catch (Exception ex) {
            for (int n = 0; n < total_frames; ++n) {
                int flip_flags;
                int frame_index = stream.read();
                if ((flip_flags = stream.read()) == 0) {
                    this.frames[n] = new Bitmap(path + "_" + frame_index + ".png");
                    continue;
                }
                // A flagged frame copies an earlier entry of frames, so its index must name a
                // frame already loaded earlier in this loop.
                this.frames[n] = new Bitmap(this.frames[frame_index], flip_flags);
            }
        }
        // These four bytes are cast to byte, so they are signed from -128 to 127, and the frame
        // size read here replaces the cell size taken from the header.
        this.originX = (byte)stream.read();
        this.originY = (byte)stream.read();
        this.frameWidth = (byte)stream.read();
        this.frameHeight = (byte)stream.read();
        stream.close();
        // The default sequence plays the frames in file order, 0 to n-1.
        this.sequence = new byte[total_frames];
        for (byte frame_index = 0; frame_index < total_frames; ++frame_index) {
            this.sequence[frame_index] = frame_index;
        }
    }

    /**
     * The copy shares the frames and sequence arrays with src and has its own index, offset,
     * visibility and origin; setSequence later replaces only this sprite's reference.
     */
    public Sprite(Sprite src) {
        this.frames = src.frames;
        this.sequence = src.sequence;
        this.sequenceIndex = src.sequenceIndex;
        this.offsetX = src.offsetX;
        this.offsetY = src.offsetY;
        this.visible = src.visible;
        this.frameWidth = src.frameWidth;
        this.frameHeight = src.frameHeight;
        this.originX = src.originX;
        this.originY = src.originY;
    }

    public final short frameCount() {
        return (short)this.frames.length;
    }

    public final short currentFrameWidth() {
        return (short)this.frames[this.sequence[this.sequenceIndex]].width;
    }

    public final short currentFrameHeight() {
        return (short)this.frames[this.sequence[this.sequenceIndex]].height;
    }

    public final void setFrame(int frame_index) {
        // An index at or past the sequence length is ignored and leaves the current frame as it
        // is.
        if (frame_index < this.sequence.length) {
            this.sequenceIndex = (short)(byte) frame_index;
        }
    }

    public final void setOffset(int x, int y) {
        this.offsetX = (short)x;
        this.offsetY = (short)y;
    }

    public final void nextFrame() {
        // The index wraps; for example, with a 4-entry sequence, index 3 steps to 0.
        ++this.sequenceIndex;
        if (this.sequenceIndex >= this.sequence.length) {
            this.sequenceIndex = 0;
        }
    }

    public final void setSequence(byte[] seq) {
        this.sequence = seq;
        this.sequenceIndex = 0;
    }

    public final void paint(Graphics g, int x, int y) {
        if (this.visible) {
            x += this.offsetX;
            y += this.offsetY;
            this.frames[this.sequence[this.sequenceIndex]].draw(g, x, y);
        }
    }

    public final void paintFrame(Graphics g, int x, int y, int frame_index) {
        if (this.visible) {
            x += this.offsetX;
            y += this.offsetY;
            // Indexes frames directly, bypassing sequence and sequenceIndex.
            this.frames[frame_index].draw(g, x, y);
        }
    }
}
