/*
 * Empty class whose type alone identifies the event to subscribers.
 */
package com.tuya.sdk.panel.event.type;

public class GroupNameEditEventModel {
}
