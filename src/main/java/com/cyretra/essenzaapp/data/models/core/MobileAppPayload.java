/*
 * Holds one API answer: the partner client, app settings, device and sandbox flag. Only the device
 * has a setter, so it alone can be replaced on an existing payload.
 */
package com.cyretra.essenzaapp.data.models.core;

/** Everything the API sends the app in one answer. */
public class MobileAppPayload {

    private PartnerClient partnerClient;
    private AppSettings appSettings;
    private Device device;
    private boolean sandbox;

    public PartnerClient getPartnerClient() {
        return partnerClient;
    }

    public AppSettings getAppSettings() {
        return appSettings;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public boolean isSandbox() {
        return sandbox;
    }
}
