package com.brivavel.viz;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;

/**
 * Double-buffered canvas: update paints into an offscreen image cleared to the background colour,
 * then copies the image to the screen in one step, so repaints do not flicker.
 */
public class BufferCanvas extends Canvas {

    private static final long serialVersionUID = 1L;

    private transient Image buffer;

    @Override
    public void update(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        if (w <= 0 || h <= 0) {
            return;
        }
        if (buffer == null || buffer.getWidth(null) != w || buffer.getHeight(null) != h) {
            buffer = createImage(w, h);
        }
        Graphics bg = buffer.getGraphics();
        try {
            bg.setColor(getBackground());
            bg.fillRect(0, 0, w, h);
            bg.setColor(getForeground());
            bg.setFont(getFont());
            paint(bg);
        } finally {
            bg.dispose();
        }
        g.drawImage(buffer, 0, 0, null);
    }
}
