package com.cyretra.essenzaapp.data.models.core;

import java.util.ArrayList;

public class AppSettings {

    private boolean allowOfflineGPS;
    private int minimumDeviceLocationMetersToReport;
    private int minimumDeviceLocationMinutesToReport;
    private int maximumDeviceLocationMinutesToReport;
    private String defaultCommerceButtonText;
    private ArrayList<String> helpTutorialConfiguration;

    public boolean isAllowOfflineGPS() {
        return allowOfflineGPS;
    }

    public int getMinimumDeviceLocationMetersToReport() {
        return minimumDeviceLocationMetersToReport;
    }

    public int getMinimumDeviceLocationMinutesToReport() {
        return minimumDeviceLocationMinutesToReport;
    }

    public int getMaximumDeviceLocationMinutesToReport() {
        return maximumDeviceLocationMinutesToReport;
    }

    public String getDefaultCommerceButtonText() {
        return defaultCommerceButtonText;
    }

    /** The tutorial pages, file names under the storage directory's tutorial folder. */
    public ArrayList<String> getHelpTutorialConfiguration() {
        return helpTutorialConfiguration;
    }
}
