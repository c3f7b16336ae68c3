/*
 * Stands in for the analytics core's storage model (com.sdk.analytics.storage.model), which no
 * registry serves:
 * records read from one table, with the highest row id among them (rows up to it are
 * deleted once the batch is sent).
 */
package com.sdk.analytics.storage.model;

import java.util.List;

public class RecordBatch<T> {
    public List<T> records;
    public long lastId;
}
