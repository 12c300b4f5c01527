package com.bravelix.theme.draw;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * One gradient image of a theme: from the start colour at startPercent of the height down to the
 * stop colour at stopPercent, each colour solid beyond its point.
 */
public class LinearGradientMaker {
	protected int height;
	protected int width;
	protected int startPercent;
	protected int stopPercent;
	protected String startRGB;
	protected String stopRGB;

	/**
	 * The colour of six hex digits with an optional leading "#", for example "#1f4e79", with the
	 * alpha given (0 to 255).
	 */
	public static Color color(String hexRGB, int alpha) {
		return new SpriteMaker().color(hexRGB, alpha);
	}

	public LinearGradientMaker(int height, int width, int startPercent, int stopPercent, String startRGB,
			String stopRGB) {
		this.height = height;
		this.width = width;
		this.startPercent = startPercent;
		this.stopPercent = stopPercent;
		this.startRGB = startRGB;
		this.stopRGB = stopRGB;
	}

	/** Draws the gradient and writes it to the file as a PNG image. */
	public void makeGradient(File output) throws IOException {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setPaint(new GradientPaint(0, height * startPercent / 100f, color(startRGB, 255), 0,
				height * stopPercent / 100f, color(stopRGB, 255)));
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		IconMaker.save(image, output);
	}
}
