package com.cyretra.essenzaapp.data.models.core;

import java.util.ArrayList;
import java.util.List;

/** This device as the API knows it: its unique id, roles and notifications. */
public class Device {

    private String essenzaUniqueId;
    private ArrayList<String> roles;
    private int unreadNotificationCount;
    private List<DeviceNotification> notifications;

    public String getEssenzaUniqueId() {
        return essenzaUniqueId;
    }

    public ArrayList<String> getRolesArray() {
        return roles;
    }

    public int getUnreadNotificationCount() {
        return unreadNotificationCount;
    }

    public List<DeviceNotification> getNotifications() {
        return notifications;
    }
}
