package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font. The glyphs stand left to right in one image, in the order of the glyph string,
 * and each is cut out with the clip. Every character advances spacing pixels; one missing from
 * the set advances without drawing.
 */
public final class FontRenderer {

    public int glyphWidth;
    public int spacing;
    public boolean centered;
    public boolean shadowEnabled;
    private int glyphHeight;
    private String glyphs;
    private Image image;
    private Image shadowImage;
    private boolean upperCase;

    /**
     * upperCase tells that the set holds capitals only, so lower-case letters are drawn with them.
     */
    public final void load(String chars, Image img, int width, int height, boolean upperCase) {
        glyphs = chars;
        image = img;
        glyphWidth = width;
        glyphHeight = height;
        spacing = width;
        this.upperCase = upperCase;
        // The shadow is the same glyphs in a dark colour, keeping their transparency.
        int[] pixels = new int[img.getWidth() * img.getHeight()];
        img.getRGB(pixels, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] &= 0xff000000;
        }
        shadowImage = Image.createRGBImage(pixels, img.getWidth(), img.getHeight(), true);
    }

    /**
     * x is the left edge, or the centre when centered is set; y is the top.
     */
    public final void drawString(String text, int x, int y, Graphics g) {
        if (centered) {
            x -= text.length() * spacing >> 1;
        }
        if (shadowEnabled) {
            drawGlyphs(shadowImage, text, x + 1, y + 1, g);
        }
        drawGlyphs(image, text, x, y, g);
    }

    private void drawGlyphs(Image img, String text, int x, int y, Graphics g) {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (upperCase && c >= 'a' && c <= 'z') {
                c = (char) (c - 'a' + 'A');
            }
            int index = glyphs.indexOf(c);
            if (index >= 0) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.clipRect(x, y, glyphWidth, glyphHeight);
                g.drawImage(img, x - index * glyphWidth, y, Graphics.TOP | Graphics.LEFT);
            }
            x += spacing;
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }
}
