// Stand-in for the Nokia UI API (com.nokia.mid.ui), which no registry serves: only the call
// that Sprite.toImage makes.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	/**
	 * A mutable image of w x h filled with the colour argb.
	 */
	public static Image createImage(int w, int h, int argb) {
		Image image = Image.createImage(w, h);
		Graphics g = image.getGraphics();
		// setColor drops the alpha byte, so this fill is opaque; Nokia's createImage keeps ARGB
		// transparency.
		g.setColor(argb);
		g.fillRect(0, 0, w, h);
		return image;
	}
}
