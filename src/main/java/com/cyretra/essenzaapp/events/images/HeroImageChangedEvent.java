/*
 * Empty bus event posted by AssetDownloadRequest after images/hero.png is downloaded.
 */
package com.cyretra.essenzaapp.events.images;

public class HeroImageChangedEvent {
}
