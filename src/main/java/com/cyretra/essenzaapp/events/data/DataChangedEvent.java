/*
 * Event with no fields, posted on the event bus; its type alone signals.
 */
package com.cyretra.essenzaapp.events.data;

public class DataChangedEvent {
}
