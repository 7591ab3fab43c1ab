/*
 * Empty bus event; NotificationsController shows unread notifications when it arrives.
 */
package com.cyretra.essenzaapp.events.device;

public class DeviceRefreshedEvent {
}
