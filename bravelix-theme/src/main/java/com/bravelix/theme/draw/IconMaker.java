package com.bravelix.theme.draw;

import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.ThemePlugin;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Draws a theme's icons in a gradient: each original icon's shape is filled with the gradient
 * from top to bottom. Hover icons, named with "-hover", get the hover gradient.
 */
public class IconMaker {
	/**
	 * The originals are backed up before a real run overwrites the icons; scratch runs write to
	 * the scratch folder instead. A set whose colours or opacity are not valid is left as it is.
	 * Each icon is written as a PNG in place of the original, whatever its extension.
	 */
	public static void createIcons(String themeName, String iconStartRGB, String iconStopRGB, int iconOpacity,
			String hoverStartRGB, String hoverStopRGB, int hoverOpacity, boolean scratch) throws IOException {
		if (!scratch) {
			ThemePlugin.backupOriginalIcons(themeName);
		}
		for (File original : ThemePlugin.getIconsOriginalDirectory(themeName).listFiles()) {
			if (!ThemePlugin.IMAGE_EXTENSIONS.contains(BravelixFile.fileExtension(original).toLowerCase())) {
				continue;
			}
			boolean hover = SpriteMaker.isHoverIcon(original.getName());
			String startRGB = hover ? hoverStartRGB : iconStartRGB;
			String stopRGB = hover ? hoverStopRGB : iconStopRGB;
			int opacity = hover ? hoverOpacity : iconOpacity;
			if (!isValid(startRGB, stopRGB, opacity)) {
				continue;
			}
			BufferedImage image = ImageIO.read(original);
			BufferedImage outputImage = new BufferedImage(image.getWidth(), image.getHeight(),
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = outputImage.createGraphics();
			drawCropped(image, null, graphics, image.getWidth(), image.getHeight(),
					LinearGradientMaker.color(startRGB, 255), LinearGradientMaker.color(stopRGB, 255), opacity);
			graphics.dispose();
			File target = ThemePlugin.getIconLocation(themeName, scratch,
					BravelixFile.fileWithExtension(original.getName(), "png"));
			if (!scratch) {
				removeIconsWithRoot(target);
			}
			save(outputImage, target);
		}
	}

	/**
	 * Both colours are six hex digits (with an optional "#") and the opacity is an alpha from 1
	 * to 255.
	 */
	public static boolean isValid(String startRGB, String stopRGB, int opacity) {
		if (!BravelixString.isSet(startRGB) || !BravelixString.isSet(stopRGB) || opacity < 1 || opacity > 255) {
			return false;
		}
		try {
			LinearGradientMaker.color(startRGB, 255);
			LinearGradientMaker.color(stopRGB, 255);
			return true;
		}
		catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
			return false;
		}
	}

	/**
	 * Paints the gradient from topColor to bottomColor where the template is opaque, at the
	 * opacity given (0 to 255), then the outline, if any, over it.
	 */
	public static void drawCropped(BufferedImage template, BufferedImage outline, Graphics2D graphics, int width,
			int height, Color topColor, Color bottomColor, int opacity) {
		BufferedImage gradient = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D painter = gradient.createGraphics();
		painter.setPaint(new GradientPaint(0, 0, topColor, 0, height, bottomColor));
		painter.fillRect(0, 0, width, height);
		// Keeps the gradient only where the template has colour, with the template's alpha.
		painter.setComposite(AlphaComposite.DstIn);
		painter.drawImage(template, 0, 0, width, height, null);
		painter.dispose();
		graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, opacity / 255f));
		graphics.drawImage(gradient, 0, 0, null);
		graphics.setComposite(AlphaComposite.SrcOver);
		if (outline != null) {
			graphics.drawImage(outline, 0, 0, width, height, null);
		}
	}

	public static void save(BufferedImage image, File file) {
		SpriteMaker.save(image, file);
	}

	/**
	 * Removes every file beside the target with the target's name without extension, such as
	 * home.gif and home.png for home.png, so that one icon does not appear twice.
	 */
	public static void removeIconsWithRoot(File target) {
		String root = BravelixFile.nameWithoutExtension(target);
		File[] files = target.getParentFile().listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (root.equals(BravelixFile.nameWithoutExtension(file))) {
				BravelixFile.removeFile(file);
			}
		}
	}
}
