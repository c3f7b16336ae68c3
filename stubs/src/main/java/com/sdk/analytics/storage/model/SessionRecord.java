/*
 * Stands in for the analytics core's storage model (com.sdk.analytics.storage.model), which no
 * registry serves:
 * one session of use.
 */
package com.sdk.analytics.storage.model;

public class SessionRecord {
    public long startTime;
    public long endTime;
    public String uid;
    public String payload;
}
