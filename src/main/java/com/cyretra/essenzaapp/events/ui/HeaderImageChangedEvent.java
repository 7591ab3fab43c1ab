/*
 * Empty bus event posted by AssetDownloadRequest after images/drawer_header.png is downloaded.
 */
package com.cyretra.essenzaapp.events.ui;

public class HeaderImageChangedEvent {
}
