/*
 * Produces a brand's colored watermark PNGs from bundled templates. createWatermarks backs up the
 * brand's existing watermarks unless working in scratch mode, then calls makeWatermark for each
 * name from getWatermarkNames. makeWatermark reads the template and its optional "-overlay"
 * outline. It passes both, with the top and bottom colors and the opacity, to
 * IconMaker.drawCropped on a transparent image the size of the template, then saves the result to
 * the scratch or regular watermark location.
 */
package com.bravelix.theme.draw;

import com.atlassian.core.util.ClassLoaderUtils;
import com.bravelix.core.develop.ExternalDevelopmentMode;
import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.theme.ThemeResourceServlet;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.theme.settings.BravelixThemeSettings;
import com.bravelix.theme.settings.ThemePlugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Draws a custom gradient on watermark templates to create the watermarks
 * used in the theme
 */

public class WatermarkMaker
{
	// create watermarks using gradient
	public static void createWatermarks(String brandName,
		String watermarkStartGradient, String watermarkStopGradient, int watermarkOpacity, 
		boolean scratch) throws IOException
	{
		// Only non-scratch runs back up the brand's watermarks, and the backup is taken before any
		// new watermark is saved.
		if (!scratch)
		{
			ThemePlugin.backupOriginalWatermarks(brandName);
		}
		
		for (String watermarkName: getWatermarkNames(brandName))
		{
			makeWatermark(brandName, watermarkName, watermarkStartGradient,
				watermarkStopGradient, watermarkOpacity, scratch);
		}
	}

	public static List<String> getWatermarkNames(String brandName)
	{
		List<String> watermarkNames = new ArrayList<String>();
		for (String watermarkName: ThemePlugin.getWatermarkNames(brandName))
		{
			// Extensions are stripped so each name works both for the template lookup and with the
			// ".png" that watermarkFileLocation appends.
			watermarkNames.add(BravelixFile.nameWithoutExtension(watermarkName));
		}
		return watermarkNames;
	}

	public static File watermarkFileLocation(String brandName,
		String watermarkName, boolean scratch) throws IOException
	{
		return watermarkLocation(brandName, scratch, watermarkName + ".png");
	}

	public static File watermarkLocation(String brandName, boolean scratch,
		String watermarkName) throws IOException
	{
		return ThemePlugin.getWatermarkLocation(brandName, scratch,
			watermarkName);
	}

	public static void makeWatermark(String brandName, String watermarkName,
		String topColorRGB, String bottomColorRGB, int opacity,
		boolean scratch) throws IOException
	{
		// Invalid colors or opacity end the call silently, with nothing written and nothing
		// logged.
		if (!IconMaker.isValid(topColorRGB, bottomColorRGB, opacity)) { return; }
		try 
		{
			// If the template cannot be read, ImageIO either throws or yields null, which fails at
			// getWidth. Either way the exception lands in the catch below and is logged as a
			// warning instead of being thrown.
			BufferedImage image = readWatermarkTemplate(watermarkName);
			// Null when reading the "-overlay" template raises an IOException.
			BufferedImage outline = readWatermarkTemplateOutline(watermarkName);

			BufferedImage outputImage = new BufferedImage(image.getWidth(),
				image.getHeight(), BufferedImage.TYPE_INT_ARGB);
			Graphics2D graphics = outputImage.createGraphics();
			
			// Both colors are fully opaque here; opacity is passed to drawCropped separately as
			// its last argument.
			Color topColor = LinearGradientMaker.color(topColorRGB, 255);
			Color bottomColor = LinearGradientMaker.color(bottomColorRGB, 255);
			
			IconMaker.drawCropped(image, outline, graphics, image.getWidth(), 
				image.getHeight(), topColor, bottomColor, opacity);
		
			File outputFile = watermarkFileLocation(brandName, watermarkName, 
				scratch);
			IconMaker.save(outputImage, outputFile);
		}
		catch (Exception ex) 
		{
			BravelixLog.logWarning(
				"Couldn't find watermark templates for: " + watermarkName);
		}
	}

	public static BufferedImage readWatermarkTemplate(String watermarkName)
		throws IOException
	{
		String resourcePath = 
			"images/watermarks/templates/" + watermarkName + ".png";
		String filePath = ThemeResourceServlet.getServerFileLocation(
			resourcePath);
		// Developer mode reads the template from the server file system; otherwise it is loaded as
		// a classpath resource through the BravelixThemeSettings class.
		return 
			ExternalDevelopmentMode.isDeveloperMode()
			? 
				ImageIO.read(new File(filePath))
			:
			ImageIO.read(
				ClassLoaderUtils.getResourceAsStream(filePath,
					BravelixThemeSettings.class));
	}

	public static final String OUTLINE_EXTENSION = "-overlay";
	
	/**
	 * An outline template shares the base name plus "-overlay", so "header" reads
	 * "header-overlay.png". It returns null when that read throws an IOException.
	 */
	public static BufferedImage readWatermarkTemplateOutline(
		String watermarkName)
	{
		try
		{
			return readWatermarkTemplate(watermarkName + OUTLINE_EXTENSION);
		}
		catch (IOException ignore)		{ }
		
		return null;
	}	
}
