package com.vellano.stat.core.db;

/**
 * events / events_cpc 表的一行。
 */
public class EventRecord {
	public long sessionId;
	public long startShowTime;
	public long endShowTime;
	public int pageId;
	public int posId;
	public int resId;
	public int sourceId;
	public int netMode;
	public int type;
	public int resType;
}
