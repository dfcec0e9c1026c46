/*
 * Contract for loading a banner's structure from a URL into an AWBanner.
 */
package ru.vellavio.adwired;

public interface IAWBannerStructureFiller {
	
	public AWBanner loadBannerStructure(String url);
}
