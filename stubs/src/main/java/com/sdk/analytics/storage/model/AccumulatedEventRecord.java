/*
 * Stands in for the analytics core's storage model (com.sdk.analytics.storage.model), which no
 * registry serves:
 * an event counted rather than logged one by one.
 */
package com.sdk.analytics.storage.model;

public class AccumulatedEventRecord {
    public int id;
    public int module;
    public String uid;
    public long millis;
    public String label;
    public int count;
}
