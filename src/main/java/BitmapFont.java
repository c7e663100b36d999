import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Glyph metrics and images for four font slots. A slot is drawn either with a system Font or from
 * a bitmap glyph strip, chosen by GameView.fontTypes for that slot.
 */
public final class BitmapFont {
    private static Bitmap[][] glyphs = new Bitmap[4][];
    private static char[][] charMaps = new char[4][];
    private static int[] spacing = new int[4];
    public static int[] charWidths = new int[4];
    public static int[] lineHeights = new int[4];
    public static int[] baselines = new int[4];

    static {
        // Slots marked 1 take their metrics from the system Font. The line height adds the top and
        // bottom padding from fontPadding, and the baseline is shifted by the bottom padding.
        for (int i = 0; i < 4; ++i) {
            if (GameView.fontTypes[i] == 1) {
                int fontIndex = GameView.fontSlots[0 + (i << 1)];
                int top = GameView.fontPadding[0 + (fontIndex << 1)];
                int bottom = GameView.fontPadding[1 + (fontIndex << 1)];
                BitmapFont.lineHeights[i] = GameView.fonts[fontIndex].getHeight() + bottom + top;
                BitmapFont.baselines[i] = GameView.fonts[fontIndex].getBaselinePosition() + bottom;
                // 'W' stands in as the widest character. Half of this width is used for spaces and
                // unknown characters.
                BitmapFont.charWidths[i] = GameView.fonts[fontIndex].charWidth('W');
            }
        }
        // This table is local and only built here, so it does not affect any lookup.
        final char[] accents = new char[]{'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9', '\u00c9', '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1', '\u00c1', '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea', '\u00ca', '\u00ee', '\u00cd', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8', '\u00c8', '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9', '\u00d9'};
    }

    /**
     * Builds glyph bitmaps for slots marked 0 only. It runs once per slot, because later calls see
     * glyphs already set. Any read or decode failure is swallowed and leaves the slot null, and
     * drawTextColor then draws nothing for it.
     */
    public static final void load(int font_index) {
        if (GameView.fontTypes[font_index] != 0) {
            return;
        }
        if (glyphs[font_index] != null) {
            return;
        }
        try {
            int glyph_char_index;
            // The slot maps to a font resource pair. fontResources[2f+1] is the metrics file and
            // fontResources[2f] is the image.
            int font = GameView.fontSlots[0 + (font_index << 1)];
            byte[] bin = ResourceLoader.readBytes(GameView.fontResources[1 + (font << 1)]);
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(bin));
            // Header bytes are read as signed, so values above 127 become negative.
            BitmapFont.spacing[font_index] = stream.readByte();
            BitmapFont.charWidths[font_index] = stream.readByte();
            BitmapFont.lineHeights[font_index] = stream.readByte();
            final byte baseline = stream.readByte();
            // The file stores the baseline as a distance up from the bottom. Here it becomes an
            // offset down from the top. For example, line height 12 with stored value 3 gives
            // baseline 9.
            BitmapFont.baselines[font_index] = lineHeights[font_index] - baseline;
            // Masked to 0..255 so that counts above 127 do not go negative.
            int glyph_count = (stream.readByte() & 255);
            // The character string is matched to glyphs by position, so its length should equal
            // glyph_count.
            String str = stream.readUTF();
            BitmapFont.charMaps[font_index] = str.toCharArray();
            byte[] widths = new byte[glyph_count];
            // Each glyph has an (x, y) pair, giving 2 * glyph_count shorts.
            short[] glyph_positions = new short[glyph_count * 2];
            for (glyph_char_index = 0; glyph_char_index < widths.length; ++glyph_char_index) {
                widths[glyph_char_index] = stream.readByte();
            }
            for (glyph_char_index = 0; glyph_char_index < glyph_positions.length; ++glyph_char_index) {
                glyph_positions[glyph_char_index] = stream.readShort();
            }
            byte[] font_image_data = ResourceLoader.readBytes(GameView.fontResources[font << 1]);
            int mask_index = GameView.fontSlots[1 + (font_index << 1)];
            Bitmap font_image;
            // -1 means the image has no separate mask resource.
            if (mask_index == -1) {
                font_image = new Bitmap(font_image_data);
            } else {
                byte[] mask_data = ResourceLoader.readBytes(mask_index);
                font_image = new Bitmap(GameCanvas2.replacePalette(font_image_data, mask_data));
            }
            Bitmap[] glyph_images = new Bitmap[glyph_count];
            for (glyph_char_index = 0; glyph_char_index < glyph_images.length; ++glyph_char_index) {
                byte char_width = widths[glyph_char_index];
                short x = glyph_positions[0 + (glyph_char_index << 1)];
                short y = glyph_positions[1 + (glyph_char_index << 1)];
                // Each glyph is a view into the shared image at (x, y), sized to its own width and
                // the full line height.
                Bitmap glyph_image = new Bitmap(font_image, x, y, char_width, BitmapFont.lineHeights[font_index]);
                glyph_images[glyph_char_index] = glyph_image;
            }
            glyphs[font_index] = glyph_images;
            stream.close();
        }
        catch (Exception ex) {}
    }

    /**
     * Returns the glyph position of c in the slot's character map, or -1.
     */
    private static final int charIndex(int font_index, char c) {
        int n;
        // The euro sign is looked up under '{', the slot in the character map that holds it.
        if (c == '\u20ac') {
            c = '{';
        }
        // When bitmapFonts is false, every character counts as unknown.
        if (!GameView.bitmapFonts) {
            return -1;
        }
        for (n = 0; n < charMaps[font_index].length; ++n) {
            if (c != charMaps[font_index][n]) continue;
            return n;
        }
        return -1;
    }

    /**
     * The glyph position of c, or of its upper-case form when c has none, or -1. Measuring and
     * drawing both look glyphs up here, so widths match what is drawn.
     */
    private static final int glyphIndex(int font_index, char c) {
        int char_index = BitmapFont.charIndex(font_index, c);
        if (char_index == -1) {
            char uc = Character.toUpperCase(c);
            char_index = BitmapFont.charIndex(font_index, uc != '\u00bf' ? uc : c);
        }
        return char_index;
    }

    /**
     * Pixel width of str in the given slot, using the same rules as drawTextColor so that
     * alignment matches.
     */
    public static final int stringWidth(int font_index, String str) {
        Font font;
        int n;
        if (GameView.fontTypes[font_index] == -1) {
            return Font.getDefaultFont().stringWidth(str);
        }
        if (!GameView.bitmapFonts || GameView.fontTypes[font_index] != 0) {
            font = GameView.fonts[GameView.fontSlots[0 + (font_index << 1)]];
            return font.stringWidth(str);
        }
        int ret = 0;
        // Spaces and unknown characters each advance by half of charWidths. Known glyphs, or the
        // upper-case glyph that drawTextColor falls back to, advance by their width plus spacing.
        char[] chars = str.toCharArray();
        for (n = 0; n < chars.length; ++n) {
            char c = chars[n];
            if (c == ' ') {
                ret += BitmapFont.charWidths[font_index] >> 1;
                continue;
            }
            int char_index = BitmapFont.glyphIndex(font_index, c);
            if (char_index != -1) {
                ret += BitmapFont.glyphs[font_index][char_index].width + spacing[font_index];
                continue;
            }
            ret += BitmapFont.charWidths[font_index] >> 1;
        }
        // Removes the trailing spacing after the last glyph. For an empty string this returns
        // -spacing.
        return ret - spacing[font_index];
    }

    public static final int substringWidth(int font_index, String txt, int start, int end) {
        return BitmapFont.stringWidth(font_index, txt.substring(start, end));
    }

    /**
     * Draws in the default colour. A color of -1 means white.
     */
    public static final void drawText(int font_index, Graphics g, String text, int x, int y, int alignment) {
        BitmapFont.drawTextColor(font_index, g, text, x, y, alignment, -1);
    }

    /**
     * Alignment bits: 1 is horizontal centre, 8 is right, 32 lifts by one line height, 64 is
     * baseline, and 2 is vertical centre. In both branches, 64 takes precedence over 2.
     */
    public static final void drawTextColor(int font_index, Graphics g, String text, int x, int y, int alignment, int color) {
        // Slots marked -1 draw nothing, but stringWidth still measures them with the default
        // font.
        if (GameView.fontTypes[font_index] == -1) {
            return;
        }
        if (!GameView.bitmapFonts || GameView.fontTypes[font_index] != 0) {
            int font = GameView.fontSlots[0 + (font_index << 1)];
            Font f = GameView.fonts[font];
            if ((alignment & 1) > 0) {
                x -= f.stringWidth(text) >> 1;
            } else if ((alignment & 8) > 0) {
                x -= f.stringWidth(text);
            }
            if ((alignment & 32) > 0) {
                y -= BitmapFont.lineHeights[font_index];
            }
            if ((alignment & 64) > 0) {
                y -= BitmapFont.baselines[font_index];
            } else if ((alignment & 2) > 0) {
                y -= BitmapFont.lineHeights[font_index] >> 1;
            }
            if (color == -1) {
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(color);
            }
            g.setFont(f);
            // Anchor 20 is TOP|LEFT. The bottom padding from fontPadding is added so system text
            // lines up with the padded line height.
            g.drawString(text, x, y + GameView.fontPadding[1 + (font << 1)], 20);
            return;
        }
        // The bitmap slot has not been loaded, or loading failed.
        if (glyphs[font_index] == null) {
            return;
        }
        int char_count = text.length();
        char[] chars = text.toCharArray();
        // Alignment must be resolved before the clip is saved, because x and y are shifted here.
        if ((alignment & 1) > 0) {
            x -= BitmapFont.stringWidth(font_index, text) >> 1;
        } else if ((alignment & 8) > 0) {
            x -= BitmapFont.stringWidth(font_index, text);
        }
        if ((alignment & 32) > 0) {
            y -= BitmapFont.lineHeights[font_index];
        }
        if ((alignment & 64) > 0) {
            y -= BitmapFont.baselines[font_index];
        } else if ((alignment & 2) > 0) {
            y -= BitmapFont.lineHeights[font_index] >> 1;
        }
        int old_clip_x = g.getClipX();
        int old_clip_y = g.getClipY();
        int old_clip_width = g.getClipWidth();
        int old_clip_height = g.getClipHeight();
        for (int n2 = 0; n2 < char_count; ++n2) {
            char c = chars[n2];
            // The space check comes after the lookup. A space is always advanced by half a width,
            // even if the character map contains a glyph for it.
            int char_index = BitmapFont.glyphIndex(font_index, c);
            if (c == ' ') {
                x += BitmapFont.charWidths[font_index] >> 1;
                continue;
            }
            if (char_index == -1) {
                // An unknown character is drawn as a white box, half the character width wide, and
                // advances the same amount that stringWidth counted for it.
                g.setColor(0xFFFFFF);
                g.fillRect(x + 1, y + 1, (BitmapFont.charWidths[font_index] >> 1) - 1, BitmapFont.lineHeights[font_index] - 1);
                x += BitmapFont.charWidths[font_index] >> 1;
                continue;
            }
            Bitmap text_buffer = BitmapFont.glyphs[font_index][char_index];
            // The clip limits drawing to this glyph's cell inside the shared image, and it is
            // restored after every glyph.
            g.clipRect(x, y, text_buffer.width, BitmapFont.lineHeights[font_index]);
            text_buffer.drawFast(g, x, y);
            g.setClip(old_clip_x, old_clip_y, old_clip_width, old_clip_height);
            x += text_buffer.width + spacing[font_index];
        }
    }
}
