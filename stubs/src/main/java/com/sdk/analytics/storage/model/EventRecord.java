/*
 * Stands in for the analytics core's storage model (com.sdk.analytics.storage.model), which no
 * registry serves:
 * one event.
 */
package com.sdk.analytics.storage.model;

public class EventRecord {
    public int id;
    public int module;
    public String uid;
    public int netMode;
    public long millis;
    public long session;
    public String label;
    public String params;
    public String extentData;
}
