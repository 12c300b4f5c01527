package com.bravelix.core.develop;

/**
 * Told when the external development mode settings change, so cached locations can be dropped.
 */
public interface BravelixDeveloperSettingsListener {
	public void externalDevelopmentModeSettingsChanged();
}
