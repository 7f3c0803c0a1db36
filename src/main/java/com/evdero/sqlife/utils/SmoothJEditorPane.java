/*
 * A JEditorPane that paints with text antialiasing and fractional font metrics turned on; its
 * constructors only pass their arguments to the superclass.
 */
package com.evdero.sqlife.utils;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.IOException;

import javax.swing.JEditorPane;

public class SmoothJEditorPane extends JEditorPane {
    public SmoothJEditorPane() {
        super();
    }

    public SmoothJEditorPane(String s) throws IOException {
        super(s);
    }

    public SmoothJEditorPane(String type, String text) {
        super(type, text);
    }

    @Override
    public void paint(Graphics g) {
        // The hints are set on a copy so the caller's Graphics keeps its settings, and finally
        // disposes the copy even if painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            super.paint(g2);
        } finally {
            g2.dispose();
        }
    }
}
