package com.cyretra.essenzaapp.data.models.core;

public class DeviceNotification {

    private int id;
    private String message;
    private int moduleId;
    private boolean read;

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public int getModuleId() {
        return moduleId;
    }

    public boolean isRead() {
        return read;
    }
}
