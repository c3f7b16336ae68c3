/*
 * Stands in for the analytics core's storage model (com.sdk.analytics.storage.model), which no
 * registry serves:
 * one sign-in.
 */
package com.sdk.analytics.storage.model;

public class LoginRecord {
    public long millis;
    public String uid;
    public int netMode;
    public boolean recall;
}
