/*
 * Stands in for the analytics core's storage model (com.sdk.analytics.storage.model), which no
 * registry serves:
 * one crash log.
 */
package com.sdk.analytics.storage.model;

public class ExceptionRecord {
    public String log;
    public long millis;
    public String versionName;
}
