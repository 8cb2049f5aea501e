package com.brivavel.viz;

import java.awt.Color;

/** This is intended for coherently changing multiple components of
 *  shapes.
 */

public class ColorProperties {
    Color fillColor;
    Color lineColor;
    Color textColor;
    /**
     * Width stays 0.01 unless changed; the constructor sets only the three colors.
     */
    double lineWidth = 0.01;

    public ColorProperties(Color fillColor, Color lineColor, Color textColor) {
	this.fillColor = fillColor;
	this.lineColor = lineColor;
	this.textColor = textColor;
    }
}
