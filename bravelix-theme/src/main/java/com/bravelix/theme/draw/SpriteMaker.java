/*
 * Builds one PNG sprite per brand from the brand's icons folder and records where each icon lands
 * in it. makeSprite lays icons out in 30-pixel columns, with normal icons on the top row and their
 * "-hover" variants on a second row at y=30. It writes the image to the brand's sprite folder and
 * returns a map from icon name to Point. getBrandPositions caches that map per brand in a shared
 * static map until resetCache clears it, and iconX, iconY and iconNames read positions through it.
 * Instance fields hold color and size settings with getters and setters, alongside two color
 * helpers.
 */
package com.bravelix.theme.draw;

import com.bravelix.core.log.BravelixLog;
import com.bravelix.core.util.BravelixFile;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.ThemePlugin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Combines the icons of a brand into a single sprite image and keeps
 * track of each icon's position in it
 */

public class SpriteMaker
{
	public static List<String> getIconExtensions()
	{
		return iconExtensions;
	}
	
	/*---------------------------------------------------------------------------
	 * 
	 * Sprite
	 * 
	 *--------------------------------------------------------------------------*/
	public static synchronized void resetCache()
	{
		// Drops every cached position map; the next getBrandPositions call for a brand rebuilds
		// its sprite through getBrandIconMap and makeSprite.
		brandIconMap = null;
	}

	/**
	 * A write failure is only logged, so callers such as makeSprite still return their position
	 * map even when no sprite file was written.
	 */
	protected static void save(BufferedImage image, File file)
	{
		try
		{
			ImageIO.write(image, "png", file);
		}
		catch (IOException ex)
		{
			BravelixLog.logError(
				"Fail to write sprite-ified image file: " + file.getPath(), ex);
		}
	}

	/**
	 * Creates the brand's "sprite" theme folder if it is absent, so the write in makeSprite has a
	 * parent directory.
	 */
	public static File spriteDirectory(String brandName) throws IOException
	{
		File directory = ThemePlugin.getThemeFile(brandName, "sprite");
		BravelixFile.ensurePathExists(directory);
		return directory;
	}
	
	public static File spriteFileLocation(String brandName) throws IOException
	{
		return new File(spriteDirectory(brandName), SPRITE_FILENAME);
	}
	
	/*---------------------------------------------------------------------------
	 * 
	 * Variables
	 * 
	 *--------------------------------------------------------------------------*/
	protected String startRGBColor = "000000";

	protected String endRGBColor = "FFFFFF";

	protected int width = 1;

	protected int height = 30;

	protected int topOffset = 0;

	protected String topOffsetColor = "FFFFFF";

	protected int delay = 0;

	protected int transparency = 255;
	
	/**
	 * Each icon cell is ICON_MAX_SIZE pixels square plus ICON_BUFFER pixels of gap, giving a
	 * 30-pixel stride both across columns and down to the hover row.
	 */
	protected static int ICON_MAX_SIZE = 25;
	
	protected static int ICON_BUFFER = 5;

	/**
	 * Keyed by brand name; each value maps an icon name without extension to its Point in that
	 * brand's sprite. It is null until first use and again after resetCache.
	 */
	protected static Map<String, Map> brandIconMap;
	
	protected final static List<String> iconExtensions = 
		Arrays.asList(new String[] { "png", "gif", "jpg" });
	
	public static final String SPRITE_FILENAME = "icons.png";
	
	public static final String HOVER_EXTENSION = "-hover";
	
	/*---------------------------------------------------------------------------
	 * 
	 * Get Icons
	 * 
	 *--------------------------------------------------------------------------*/
	public static String addHoverToIcon(String iconFilename)
	{
		// Inserts the hover suffix before the extension, so "home.png" becomes "home-hover.png"; a
		// name whose extension is not set gets the suffix with no dot.
		String ext = BravelixFile.fileExtension(iconFilename);
		return BravelixFile.nameWithoutExtension(iconFilename) + 
			HOVER_EXTENSION + (BravelixString.isSet(ext) ? "." + ext : "");
	}
	
	/**
	 * The lookup uses the name without extension, so "home.png" and "home.gif" share one key. It
	 * returns null for a name not in the sprite and may build the sprite on first use for the
	 * brand.
	 */
	public static Point brandPosition(String brandName, String iconFilename) 
		throws IOException
	{
		return getBrandPositions(brandName).get(
			BravelixFile.nameWithoutExtension(iconFilename));
	}
	
	/**
	 * Places an image in a limitX by limitY cell at (offsetX, offsetY), centering a smaller side
	 * with a margin and cutting a larger side evenly from both ends. For a 20x40 image in a 25x25
	 * cell, widthOffset is 2 and sy1 is 7, so source rows 7 to 32 are drawn into cell columns 2 to
	 * 22.
	 */
	protected static void drawCropped(BufferedImage image, Graphics2D graphics,
		int offsetX, int offsetY, int limitX, int limitY, ImageObserver observer)
	{
		int widthOffset = Math.max(0, (limitX - image.getWidth())/2);
		int heightOffset = Math.max(0, (limitY - image.getHeight())/2);
		int dx1 = offsetX + widthOffset;
		int dy1 = offsetY + heightOffset;
		int transferWidth = Math.min(limitX, image.getWidth());
		int transferHeight = Math.min(limitY, image.getHeight());
		int dx2 = dx1 + transferWidth;
		int dy2 = dy1 + transferHeight;
		int sx1 = Math.max(0, (image.getWidth() - limitX)/2);
		int sy1 = Math.max(0, (image.getHeight() - limitY)/2);
		int sx2 = sx1 + transferWidth;
		int sy2 = sy1 + transferHeight;
		graphics.drawImage(image, 
			dx1, dy1, dx2, dy2, 
			sx1, sy1, sx2, sy2, 
			observer);
	}
		
	/**
	 * Lazily creates the shared cache; it is synchronized like resetCache, so a cleared map is
	 * recreated rather than handed out as null.
	 */
	protected static synchronized Map<String, Map> getBrandIconMap()
	{
		if (brandIconMap == null)
		{
			brandIconMap = new HashMap<String, Map>();
		}
		return brandIconMap;
	}

	public static synchronized Map<String, Point> getBrandPositions(String brandName) 
		throws IOException
	{
		Map brandPositions = getBrandIconMap().get(brandName);
		// On a cache miss the sprite file is regenerated from the non-scratch icons, and the
		// resulting map is stored for later calls.
		if (brandPositions == null)
		{
			brandPositions = makeSprite(brandName, false);
			getBrandIconMap().put(brandName, brandPositions);
		}
		return brandPositions;
	}
	
	/**
	 * In scratch mode, the PNG-named copy at ThemePlugin's scratch icon location wins if it
	 * exists. Otherwise, and always outside scratch mode, the file of the given name in the icons
	 * folder is returned, whether or not it exists.
	 */
	protected static File getIconFile(String brandName, String iconName, 
		File iconDir, boolean scratch) throws IOException
	{
		String iconNamePng = BravelixFile.fileWithExtension(iconName, "png");
		File iconFile = scratch ? 
			ThemePlugin.getIconLocation(brandName, scratch, iconNamePng) : null;
		return iconFile != null && iconFile.exists() ? iconFile : 
			new File(iconDir, iconName);
	}
	
	public static List<String> iconNames(String brandName) throws IOException
	{
		List<String> icons = new ArrayList<String>();
		File iconDir = ThemePlugin.getThemeFile(brandName, "icons");
		// Checked first because makeSprite returns null for a missing folder, which would leave no
		// key set to iterate.
		if (!iconDir.exists()) { return icons; }
		// Hover entries share the map with normal icons, so they are filtered out here; the result
		// is then sorted ignoring case.
		for (String name : getBrandPositions(brandName).keySet())
		{
			if (!isHoverIcon(name))
			{
				icons.add(name);
			}
		}
		Collections.sort(icons, String.CASE_INSENSITIVE_ORDER);
		return icons;
	}
	
	/**
	 * Centers a smaller icon in its 25-pixel cell: an icon at x=60 shown at size 16 gives 60 +
	 * (25-16)/2 = 64. Any failure, including a null position for an unknown name, returns 10000.
	 */
	public static int iconX(String brandName, String iconFilename, int iconSize)
	{
		try
		{
			return brandPosition(brandName, iconFilename).x + 
				(ICON_MAX_SIZE - iconSize)/2;
		}
		catch (Exception ex)
		{
			return 10000;
		}
	}
	
	/**
	 * Same centering on the y axis: a hover icon at y=30 with size 16 gives 34, and failures again
	 * return 10000.
	 */
	public static int iconY(String brandName, String iconFilename, int iconSize)
	{
		try
		{
			return brandPosition(brandName, iconFilename).y + 
				(ICON_MAX_SIZE - iconSize)/2;
		}
		catch (Exception ex)
		{
			return 10000;
		}
	}
	
	public static boolean isHoverIcon(String iconFilename)
	{
		return BravelixFile.nameWithoutExtension(iconFilename).endsWith(
			HOVER_EXTENSION);
	}
	
	/**
	 * Returns null when the brand has no icons folder, and an empty map when no base icon matches
	 * the filter.
	 */
	public static Map makeSprite(final String brandName, boolean scratch) 
		throws IOException
	{
		File iconDir = ThemePlugin.getThemeFile(brandName, "icons");
		if (!iconDir.exists()) { return null; }
		
		String[] filenames = iconDir.list(new FilenameFilter() 
		{
			@Override
			public boolean accept(File file, String filename)
			{
				// The extension check ignores case, and hover files are excluded here because each
				// is drawn alongside its base icon.
				filename = filename.toLowerCase();
				return !isHoverIcon(filename) && getIconExtensions().contains(
					BravelixFile.fileExtension(filename).toLowerCase());
			}
		});
		if (filenames.length == 0) { return new HashMap<String, Point>(); }

		// second row is hover state
		int width = (ICON_MAX_SIZE + ICON_BUFFER) * filenames.length;
		// Three icons give a 90x60 image; TYPE_INT_ARGB starts fully transparent, so empty cells
		// stay clear.
		BufferedImage outputImage = new BufferedImage(width, 
			(ICON_MAX_SIZE + ICON_BUFFER) * 2, 
			BufferedImage.TYPE_INT_ARGB);

		Graphics2D graphics = outputImage.createGraphics();

		Map<String, Point> locations = new HashMap<String, Point>();
		int offset = 0;
		for (String filename : filenames)
		{
			try 
			{
				File iconFile = getIconFile(brandName, filename, iconDir, scratch);
				BufferedImage image = ImageIO.read(iconFile);
				// ImageIO.read returns null for formats it cannot decode. Turning that into an
				// IOException routes it to the warning below, and no hover is tried for that icon.
				if (image == null) { throw new IOException("Unreadable image: " + iconFile); }
				drawCropped(image, graphics, 
					offset, 0, ICON_MAX_SIZE, ICON_MAX_SIZE, null);
				locations.put(
					BravelixFile.nameWithoutExtension(filename), 
					new Point(offset, 0));
					
				// draw hover icon
				filename = addHoverToIcon(filename);
				iconFile = getIconFile(brandName, filename, iconDir, scratch);
				// A missing hover file is not an error; the icon simply gets no hover entry in the
				// map.
				if (iconFile.exists())
				{
					image = ImageIO.read(iconFile);
					if (image == null) { throw new IOException("Unreadable image: " + iconFile); }
					drawCropped(image, graphics, offset, 
						ICON_MAX_SIZE + ICON_BUFFER, 
						ICON_MAX_SIZE, 
						ICON_MAX_SIZE, null);
					// The key keeps the suffix, such as "home-hover", which is what isHoverIcon
					// recognizes.
					locations.put(BravelixFile.nameWithoutExtension(filename), 
						new Point(offset, ICON_MAX_SIZE + ICON_BUFFER));
				}
			}
			catch (IOException ex) 
			{
				BravelixLog.logWarning("Couldn't find image named: " + filename);
			}
			// Advanced even when an icon fails to load, so a failed icon leaves an empty column
			// and every later icon keeps a position within the computed width.
			offset += ICON_MAX_SIZE + ICON_BUFFER;
		}
		graphics.dispose();
		
		File outputFile = spriteFileLocation(brandName);
		// The previous sprite is removed first, so if save then fails, no sprite file remains.
		if (outputFile.exists()) { outputFile.delete(); }
		save(outputImage, outputFile);
		
		return locations;
	}
	
	/*---------------------------------------------------------------------------
	 * 
	 * Color methods
	 * 
	 *--------------------------------------------------------------------------*/
	protected Color color(String hexRGB, int alpha)
	{
		// strip any leading "#"
		if (hexRGB.indexOf("#") == 0)
		{
			hexRGB = hexRGB.substring(1);
		}

		// Requires six hex digits after an optional leading "#": "#FF8000" gives 255, 128, 0.
		// Shorter or non-hex input throws.
		int r = Integer.parseInt(hexRGB.substring(0, 2), 16);
		int g = Integer.parseInt(hexRGB.substring(2, 4), 16);
		int b = Integer.parseInt(hexRGB.substring(4, 6), 16);
		return new Color(r, g, b, alpha);
	}

	public int getDelay()
	{
		return delay;
	}

	public String getEndRGBColor()
	{
		return endRGBColor;
	}

	public int getHeight()
	{
		return height;
	}

	public String getStartRGBColor()
	{
		return startRGBColor;
	}

	public int getTopOffset()
	{
		return topOffset;
	}

	public String getTopOffsetColor()
	{
		return topOffsetColor;
	}

	public int getTransparency()
	{
		return transparency;
	}

	public int getWidth()
	{
		return width;
	}

	/**
	 * Weights color1 by 2/5 and color2 by 3/5 per channel with integer division, so red values 0
	 * and 255 give 153. The result is opaque, and neither input's alpha is kept.
	 */
	protected Color midColor(Color color1, Color color2)
	{
		// pick something between color1 and color2
		return new Color(
			(color1.getRed() * 2 + color2.getRed() * 3) / 5, 
			(color1.getGreen() * 2 + color2.getGreen() * 3) / 5, 
			(color1.getBlue() * 2 + color2.getBlue() * 3) / 5);
	}

	public void setDelay(int delay)
	{
		this.delay = delay;
	}

	public void setEndRGBColor(String endRGBColor)
	{
		this.endRGBColor = endRGBColor;
	}

	public void setHeight(int height)
	{
		this.height = height;
	}

	public void setStartRGBColor(String startRGBColor)
	{
		this.startRGBColor = startRGBColor;
	}

	public void setTopOffset(int topOffset)
	{
		this.topOffset = topOffset;
	}

	public void setTopOffsetColor(String topOffsetColor)
	{
		this.topOffsetColor = topOffsetColor;
	}

	public void setTransparency(int transparency)
	{
		this.transparency = transparency;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}
}
