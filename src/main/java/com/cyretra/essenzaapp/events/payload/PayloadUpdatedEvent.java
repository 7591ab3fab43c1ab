/*
 * Event with no fields; its type alone tells subscribers the payload changed.
 */
package com.cyretra.essenzaapp.events.payload;

public class PayloadUpdatedEvent {
}
