/*
 * A marker event class with no fields and no event-name constant.
 */
package com.obnomex.baseapp.events;

public class EventAutoDelete {
}
