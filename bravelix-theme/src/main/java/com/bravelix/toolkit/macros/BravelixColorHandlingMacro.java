/*
 * Serves as a base class for macros that take color parameters and turns a parameter value into a
 * color string for their templates. colorValue reads the raw parameter, falls back to a default,
 * and maps ten palette names, in any letter case, to the colors held in the theme settings for the
 * current page. Any other value passes through unchanged. setDefaultColorParameter stores the
 * result in the template context under the parameter's own name.
 */
package com.bravelix.toolkit.macros;

import com.bravelix.core.macros.BravelixBaseMacro;
import com.bravelix.core.util.BravelixString;
import com.bravelix.theme.settings.BravelixThemeSettings;

public abstract class BravelixColorHandlingMacro extends BravelixBaseMacro {

	// ===========================================================================================

	/** 
	 * Finds the color for the given named parameter and returns
	 * the default value if not passed. Also handles color
	 * names from the preferences page.
	 */
	public String colorValue ( String parameterName, String defaultValue ) {
		// Reads the parameter map directly, so the value is used exactly as stored.
		String color = (String) getParameters().get( parameterName );
		if ( !BravelixString.isSet( color ) ) {
			color = defaultValue;
		}
		// Returns null when neither the parameter nor the default is set.
		if ( !BravelixString.isSet( color ) ) {
			return null;
		}
		
		// Lowercasing is used only for matching. "Primary" matches "primary", while a non-palette
		// value such as "#FF00AA" keeps its original case because color itself is not changed.
		String paletteColor = color.toLowerCase();
		BravelixThemeSettings settings = BravelixThemeSettings.getSettings( getPage() );
		
		if (paletteColor.equals("primary"))
			color = settings.getPrimaryColor();
		else if (paletteColor.equals("secondary"))
			color = settings.getSecondaryColor();
		else if (paletteColor.equals("tertiary"))
			color = settings.getTertiaryColor();
		else if (paletteColor.equals("light"))
			color = settings.getLightColor();
		else if (paletteColor.equals("medium"))
			color = settings.getMediumColor();
		else if (paletteColor.equals("dark"))
			color = settings.getDarkColor();
		else if (paletteColor.equals("lightgray"))
			color = settings.getLightGrayColor();
		else if (paletteColor.equals("mediumgray"))
			color = settings.getMediumGrayColor();
		else if (paletteColor.equals("darkgray"))
			color = settings.getDarkGrayColor();
		else if (paletteColor.equals("white"))
			color = settings.getWhiteColor();
		
		return color;
	}
	
	// ===========================================================================================
	
	public void setDefaultColorParameter ( String name, String defaultValue ) {
		String color = colorValue( name, defaultValue );
		// An unset color leaves the key out of the template context entirely.
		if ( BravelixString.isSet( color ) ) {
			velocityContextAdd( name, color );
		}
	}

	// ===========================================================================================

}
