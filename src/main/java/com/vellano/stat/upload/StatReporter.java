/*
 * Records page and resource display events as rows in a local events table, then groups those rows
 * into JSON and posts them, signed, to a stats server. Each upload method first calls
 * registerTerminal, which posts device details and stores the returned terminal id, and it stops
 * if no id is stored afterwards. uploadEvents sends one item per session, uploadCpcEvents sends
 * one item per events_cpc row, and uploadAppRecommendEvents checks a single row per call. Uploaded
 * rows are deleted only after a successful response. The static fields hold cached, URL-encoded
 * device strings and the network code and protocol version used for signing.
 */
package com.vellano.stat.upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.vellano.stat.core.db.EventDatabase;
import com.vellano.stat.core.db.EventRecord;
import com.dalneno.util.DomainConfig;
import com.dalneno.e.http.ApiResponse;
import com.dalneno.e.http.HttpHelper;
import com.dalneno.e.http.HttpHelper.RequestParams;
import com.dalneno.executor.ApiClient;
import com.dalneno.executor.DeviceInfo;
import com.dalneno.executor.SignUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatReporter {

	/**
	 * addSignedParams overwrites this on every signed request with "10" for Wi-Fi or "30"
	 * otherwise, and the value feeds both the NetMode header and the signature input.
	 */
	public static String netModeCode = "0";
	/**
	 * Besides being sent and signed, this chooses the request encryption flag in apiVersionFlag:
	 * "1.0" gives 0 and any other value gives 1.
	 */
	public static String protocolVersion = "1.1";
	/**
	 * These device fields are filled lazily by buildDeviceInfoJson and keep their URL-encoded
	 * value once set; null means the value has not been read yet.
	 */
	public static String phoneModel = null;
	public static String osVersion = null;
	public static String imei = null;
	public static String imsi = null;
	public static String duid = null;
	
	/**
	 * Built once when the class loads, so the domain from DomainConfig is fixed for the process;
	 * the upload and register URLs differ only in their last path segment.
	 */
	public static final String baseUrl = "http://stat." + DomainConfig.getDomain();
	public static final String uploadUrl = baseUrl + "/action/commonaction/5";
	public static final String registerUrl = baseUrl + "/action/commonaction/7";

	/**
	 * 插入统计开始事件
	 * @param pageId
	 * @param posId
	 * @param resId
	 * @param sessionId
	 * @param startShowTime
	 * @return
	 */
	public static String insertStartEventSql(int pageId, int posId, int resId, int resType, long sessionId, long sourceId, long startShowTime) {
		// type is fixed at 1 to mark a start row, and startShowTime is concatenated into the
		// format string instead of passed as %d. All values are longs or ints, so the SQL holds
		// only digits and signs.
		return String.format("insert into events(pageId, posId, resId, resType, sessionId, sourceId, type, startShowTime) values(%d, %d, %d, %d, %d, %d, 1, "+startShowTime+")", 
				pageId,
				posId,
				resId,
				resType,
				sessionId,
				sourceId);
	}

	/**
	 * 插入统计结束事件
	 * @param pageId
	 * @param posId
	 * @param resId
	 * @param sessionId
	 * @param endShowTime
	 * @return
	 */
	public static String insertEndEventSql(int pageId, int posId, int resId, int resType, long sessionId, long sourceId, long endShowTime) {
		// startShowTime 取 sessionId 的值
		return String.format("insert into events(pageId, posId, resId, resType, sessionId, type, sourceId, startShowTime, endShowTime) values(%d, %d, %d, %d, %d, %d, %d, %d, %d)", 
				pageId,
				posId,
				resId,
				resType,
				sessionId,
				2,
				sourceId,
				sessionId,
				endShowTime);
	}

	/**
	 * 用于统计结束事件更新统计开始事件的筛选
	 * @param pageId
	 * @param posId
	 * @param resId
	 * @param sessionId
	 * @return
	 */
	public static String openEventsCondition(int pageId, int posId, int resId, int resType, long sessionId) {
		// Selects start rows for one exact page, position, resource, resource type and session
		// that are still open, meaning the type is not 2 and endShowTime is not above 0. It is
		// meant as the WHERE clause that endEventValues updates.
		return String.format("type != 2 and pageId = %d and posId = %d and resId = %d and resType = %d and sessionId = %d and endShowTime <= 0", 
				pageId,
				posId,
				resId,
				resType,
				sessionId); 
	}

	/**
	 * 把 endShowTime 未填值的记录的结束时间更新为指定时间
	 * @param pageId
	 * @param sessionId
	 * @param endShowTime
	 * @return
	 */
	public static String updateEndTimeSql(int pageId, long sessionId, long endShowTime) {
		// Closes every open row of a page session in one statement, whatever its posId or resId;
		// rows whose endShowTime is already above 0 are left unchanged.
		return String.format("update events set endShowTime = %d where pageId = %d and sessionId = %d and endShowTime <= 0", 
				endShowTime,
				pageId,
				sessionId); 
	}

	/**
	 * 插入页面show事件
	 * @param context
	 * @param pageId
	 * @param sessionId
	 * @param startShowTime
	 * @return
	 */
	public static String insertShowEventSql(Context context, int pageId, long sessionId, long startShowTime) {
		// No type is written here, so uploadEvents treats the row by whatever type it ends up
		// with: type 0 becomes the session's page time, and any other type becomes a content
		// entry.
		int netMode = currentNetModeCode(context);
		return String.format("insert into events(pageId, netMode, sessionId, startShowTime) values(%d, %d, %d, "+startShowTime+")", pageId, netMode, sessionId);
	}

	/**
	 * 获取当前网络类型
	 * @param context
	 * @return
	 */
	private static int currentNetModeCode(Context context) {
		// Gives 5 when offline, 10 on Wi-Fi and 30 on any other connection; addSignedParams uses
		// the same 10 and 30 but never 5.
		boolean con = DeviceInfo.isNetworkConnected(context);

		if(con) {
			// 进行网络类型判断
			boolean wifi = DeviceInfo.isWifi(context);

			if(wifi) {
				return 10;
			} else {
				return 30;
			}
		} else {
			return 5;
		}
	}

	/**
	 * Used with openEventsCondition: a start row gets type 1, and endEventValues sets type 2, so
	 * the updated row no longer matches that condition.
	 */
	public static ContentValues startEventValues(long startShowTime) {
		ContentValues values = new ContentValues();
		values.put("type", 1);
		values.put("startShowTime", startShowTime);
		return values;
	}
	
	public static ContentValues endEventValues(long endShowTime) {
		ContentValues values = new ContentValues();
		values.put("type", 2);
		values.put("endShowTime", endShowTime);
		return values;
	}

	/**
	 * 上传统计事件
	 * @param context
	 * @param isIntime 是否马上上传
	 */
	public static void uploadEvents(Context context, boolean isIntime, int pageId) {
		// Returning before registration leaves every stored row in place for a later call.
		if(!DeviceInfo.isNetworkConnected(context))
			return;

		Cursor ordersCursor = null;
		Cursor eventsCursor = null;

		try {
			//注册终端
			registerTerminal(context);
			// A failed registration leaves the terminal id empty, so nothing is read or sent.
			if(TextUtils.isEmpty(ApiClient.getTerminalId(context)))
				return;

			String condition = null;

			// With isIntime only the given page's rows are sent; otherwise the rows of the 20
			// highest session ids are sent, in one request.
			if (isIntime) {
				condition = "pageId = " + pageId;
			} else {
				// 先取order, 再根据sessionId取详细统计记录
				ordersCursor = EventDatabase.getInstance(context).rawQuery("select sessionId from events group by sessionId order by sessionId desc limit 20");

				if (ordersCursor == null)
					return;

				if (ordersCursor.getCount() == 0)
					return;

				String ids = "";

				//拼接上传的日志id
				while(ordersCursor.moveToNext()) {
					// Builds a comma list, for example sessions 30 and 20 give "30,20,", and the
					// substring below removes the trailing comma; getCount above is above 0, so
					// the list is never empty.
					ids += ordersCursor.getLong(0) + ",";
				}
				ids = ids.substring(0, ids.length() - 1);

				ordersCursor.close();

				condition = "sessionId in (" + ids + ")";
			}

			// The same condition is used again in the delete after upload, so both statements pick
			// the same sessions.
			eventsCursor = EventDatabase.getInstance(context).rawQuery("select * from events where " + condition);

			if(eventsCursor == null)
				return;

			if(eventsCursor.getCount() == 0)
				return;

			// Each sessionId maps to its rows in cursor order; since it is a HashMap, the order of
			// the items in the JSON does not follow sessionId.
			HashMap<Long, ArrayList<EventRecord>> recordMap = new HashMap<Long, ArrayList<EventRecord>>();
			EventRecord record = null;
			ArrayList<EventRecord> recordList = null;

			int pageIdIndex = eventsCursor.getColumnIndexOrThrow("pageId");
			int posIdIndex = eventsCursor.getColumnIndexOrThrow("posId");
			int resIdIndex = eventsCursor.getColumnIndexOrThrow("resId");
			int sourceIdIndex = eventsCursor.getColumnIndexOrThrow("sourceId");
			int netModeIndex = eventsCursor.getColumnIndexOrThrow("netMode");
			int startShowTimeIndex = eventsCursor.getColumnIndexOrThrow("startShowTime");
			int endShowTimeIndex = eventsCursor.getColumnIndexOrThrow("endShowTime");
			int typeIndex = eventsCursor.getColumnIndexOrThrow("type");
			int resTypeIndex = eventsCursor.getColumnIndexOrThrow("resType");
			int sessionIdIndex = eventsCursor.getColumnIndexOrThrow("sessionId");
			int rowIdIndex = eventsCursor.getColumnIndexOrThrow("_id");
			// Holds the largest _id read, which limits the later delete to rows that were part of
			// this upload.
			long lastRowId = 0;

			while (eventsCursor.moveToNext()) {
				long sessionId = eventsCursor.getLong(sessionIdIndex);
				lastRowId = Math.max(lastRowId, eventsCursor.getLong(rowIdIndex));

				if(!recordMap.containsKey(sessionId)) {
					recordMap.put(sessionId, new ArrayList<EventRecord>());
				}

				record = new EventRecord();
				record.sessionId = sessionId;
				record.pageId = eventsCursor.getInt(pageIdIndex);
				record.posId = eventsCursor.getInt(posIdIndex);
				record.sourceId = eventsCursor.getInt(sourceIdIndex);
				record.resId = eventsCursor.getInt(resIdIndex);
				record.netMode = eventsCursor.getInt(netModeIndex);
				record.startShowTime = eventsCursor.getLong(startShowTimeIndex);
				record.endShowTime = eventsCursor.getLong(endShowTimeIndex);
				record.type = eventsCursor.getInt(typeIndex);
				record.resType = eventsCursor.getInt(resTypeIndex);

				recordMap.get(sessionId).add(record);
			}

			eventsCursor.close();

			JSONArray items = new JSONArray();
			for(long sessionId : recordMap.keySet()) {
				recordList = recordMap.get(sessionId);
				JSONObject item = new JSONObject();

				// Page-level fields come from the session's first row, which may be a content row
				// rather than the show row.
				EventRecord firstRecord = recordList.get(0);
				item.put("pId", firstRecord.pageId);
				//网络型
				item.put("netMode", firstRecord.netMode);

				// Only durations from 1 ms up to 86,400,000 ms (one day) are kept; an open row
				// with endShowTime 0 and startShowTime 5000 gives -5000 and is sent as 0.
				long showTime = firstRecord.endShowTime - firstRecord.startShowTime;
				if(showTime > 0 && showTime <= 24 * 60 * 60 * 1000)
					item.put("showTime", showTime);
				else
					item.put("showTime", 0);

				// For a one-row session, that row gives the time, and a content array is added
				// only when its type is not 0.
				if(recordList.size() == 1) {
					item.put("time", recordTime(firstRecord));
					if(firstRecord.type != 0) {
						JSONArray content = new JSONArray();
						addContentEntry(firstRecord, content);
						item.put("con", content);
					}
				} else {
					// With several rows, every non-zero type becomes a content entry and a type-0
					// row sets the item time, with a later type-0 row replacing an earlier one; if
					// there is none, the first row's time is used.
					JSONArray content = new JSONArray();
					boolean containsStart = false;
					for(EventRecord rec : recordList) {
						if(rec.type != 0) {
							addContentEntry(rec, content);
						} else {
							item.put("time", recordTime(rec));
							containsStart = true;
						}
					}

					if(!containsStart)
						item.put("time", recordTime(firstRecord));

					item.put("con", content);
				}

				items.put(item);
			}

			if(items.length() == 0)
				return;

			JSONObject postObj = new JSONObject();
			postObj.put("items", items);
			String postContent = postObj.toString();

			HashMap<String, String> headParams = new HashMap<String, String>();
			addSignedParams(headParams, context, postContent);

			// The same signed request shape is used by both upload methods and by registration.
			ApiResponse response = HttpHelper.request(new RequestParams.HttpRequestBuilder().url(uploadUrl).params(headParams).body(postContent).encryptType(apiVersionFlag()).build());

			// Uses the same condition as the select, limited to the rows just read, so they are
			// removed only after a successful response and rows added meanwhile stay.
			if(response != null && response.isSuccess())
				EventDatabase.getInstance(context).getWritableDatabase().delete("events", "(" + condition + ") and _id <= ?", new String[]{String.valueOf(lastRowId)});
		} catch (Exception e) {
			// Any failure, including JSON errors or errors while building the request, ends the
			// call without deleting, so the same rows are read again next time.
			e.printStackTrace();
		} finally {
			// Closes any cursor left open by an early return or an exception.
			if(ordersCursor != null && !ordersCursor.isClosed())
				ordersCursor.close();
			if(eventsCursor != null && !eventsCursor.isClosed())
				eventsCursor.close();
		}
	}

	/**
	 * posId and resType are left out when they are not positive; the key here is "SourceID", while
	 * uploadCpcEvents writes "sourceId".
	 */
	private static void addContentEntry(EventRecord rec, JSONArray content)
			throws JSONException {
		JSONObject arr = new JSONObject();
		if(rec.posId > 0)
			arr.put("psId", rec.posId);
		arr.put("resId", rec.resId);
		arr.put("type", rec.type);
		if(rec.resType > 0)
			arr.put("resType", rec.resType);
		arr.put("SourceID", rec.sourceId);
		// A negative start time is replaced with the current time; zero or more goes through
		// normalizeTimestamp.
		if(rec.startShowTime >= 0) {
			arr.put("time", recordTime(rec));
		} else {
			arr.put("time", normalizeTimestamp(System.currentTimeMillis()));
		}

		long showTime = rec.endShowTime - rec.startShowTime;
		if(showTime > 0 && showTime <= 24 * 60 * 60 * 1000)
			arr.put("showTime", showTime);
		else
			arr.put("showTime", 0);
		content.put(arr);
	}
	
	private static long recordTime(EventRecord rec) {
		return normalizeTimestamp(rec.startShowTime);
	}
	
	/**
	 * Turns milliseconds into seconds and keeps the result only when it lies strictly inside the
	 * two bounds. Anything else, for example 0 ms, returns the lower bound.
	 */
	private static long normalizeTimestamp(long timeMillis) {
		long timeSec = timeMillis / 1000;
		//不在 2015-10-27 至 2030-01-01 (北京时间) 之间 直接赋上默认时间
		if(timeSec > 1445875200 && timeSec < 1893427200)
			return timeSec;
		
		return 1445875200;
	}

	/**
	 * 注册终端
	 * @param context
	 * @throws JSONException
	 */
	private static void registerTerminal(Context context) throws JSONException {
		// Registration is only done when no terminal id is stored, so a stored id is never
		// refreshed here.
		if(!TextUtils.isEmpty(ApiClient.getTerminalId(context)))
			return;

		String content = null;

		content = buildDeviceInfoJson(context);

		HashMap<String, String> headParams = new HashMap<String, String>();
		addSignedParams(headParams, context, content);

		ApiResponse response = HttpHelper.request(new RequestParams.HttpRequestBuilder().url(registerUrl).params(headParams).body(content).encryptType(apiVersionFlag()).build());

		// On failure an empty id is stored, which makes callers stop. getString throws if
		// TerminalID is missing, and the exception reaches the caller's catch.
		if (response.isSuccess()) {
			String result = response.getContent();
			JSONObject otherObject = new JSONObject(result);
			String terminalId = otherObject.getString("TerminalID");
			if(!TextUtils.isEmpty(terminalId))
				ApiClient.setTerminalId(context, terminalId);
		} else {
			ApiClient.setTerminalId(context, "");
		}
	}

	/**
	 * Every events_cpc row becomes its own item with pId 0, the current network code and the
	 * upload time as its time, because no stored time or page is read from that table.
	 */
	public static void uploadCpcEvents(Context context) {
		if(!DeviceInfo.isNetworkConnected(context))
			return;

		Cursor cursor = null;

		try {
			//注册终端
			registerTerminal(context);
			if(TextUtils.isEmpty(ApiClient.getTerminalId(context)))
				return;

			ArrayList<EventRecord> cpcRecords = new ArrayList<EventRecord>();
			EventRecord record = null;

			cursor = EventDatabase.getInstance(context).rawQuery("select * from events_cpc");

			if(cursor == null)
				return;

			if(cursor.getCount() == 0)
				return;

			int posIdIndex = cursor.getColumnIndexOrThrow("posId");
			int resIdIndex = cursor.getColumnIndexOrThrow("resId");
			int sourceIdIndex = cursor.getColumnIndexOrThrow("sourceId");
			int netModeIndex = cursor.getColumnIndexOrThrow("netMode");
			int resTypeIndex = cursor.getColumnIndexOrThrow("resType");

			while (cursor.moveToNext()) {
				record = new EventRecord();
				record.posId = cursor.getInt(posIdIndex);
				record.sourceId = cursor.getInt(sourceIdIndex);
				record.resId = cursor.getInt(resIdIndex);
				record.netMode = cursor.getInt(netModeIndex);
				record.resType = cursor.getInt(resTypeIndex);

				cpcRecords.add(record);
			}

			cursor.close();

			JSONArray items = new JSONArray();
			for(EventRecord rec : cpcRecords) {
				JSONArray content = new JSONArray();
				JSONObject arr = new JSONObject();
				arr.put("psId", rec.posId);
				arr.put("resId", rec.resId);
				arr.put("type", 2);
				arr.put("resType", rec.resType);
				arr.put("time", normalizeTimestamp(System.currentTimeMillis()));
				arr.put("sourceId", rec.sourceId);
				content.put(arr);

				JSONObject item = new JSONObject();

				item.put("pId", 0);
				//网络型
				item.put("netMode", currentNetModeCode(context));
				item.put("con", content);

				items.put(item);
			}

			JSONObject postObj = new JSONObject();
			postObj.put("items", items);
			String postContent = postObj.toString();

			HashMap<String, String> headParams = new HashMap<String, String>();
			addSignedParams(headParams, context, postContent);

			ApiResponse response = HttpHelper.request(new RequestParams.HttpRequestBuilder().url(uploadUrl).params(headParams).body(postContent).encryptType(apiVersionFlag()).build());

			if(response.isSuccess()) {
				//所有数据都上传了, 清表
				EventDatabase.getInstance(context).execSql("delete from events_cpc");
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	/**
	 * Posts nothing itself: only the first events_app_recommend row is passed to
	 * AppRecommendChecker.isReportable, and it is deleted only when that returns true. A row that
	 * returns false stays first and is checked again on the next call.
	 */
	public static void uploadAppRecommendEvents(Context context) {
		if(!DeviceInfo.isNetworkConnected(context))
			return;

		Cursor cursor = null;

		try {
			//注册终端
			registerTerminal(context);
			if(TextUtils.isEmpty(ApiClient.getTerminalId(context)))
				return;

			ArrayList<EventRecord> cpcRecords = new ArrayList<EventRecord>();

			cursor = EventDatabase.getInstance(context).rawQuery("select * from events_app_recommend");

			if(cursor == null)
				return;

			if(cursor.getCount() == 0)
				return;

			int idIndex = cursor.getColumnIndexOrThrow("_id");
			int spIndex = cursor.getColumnIndexOrThrow("sp");
			int typeIndex = cursor.getColumnIndexOrThrow("type");
			int sourceIdIndex = cursor.getColumnIndexOrThrow("sourceId");
			int pkgNameIndex = cursor.getColumnIndexOrThrow("pkgName");
			int optTimeIndex = cursor.getColumnIndexOrThrow("optTime");

			if (cursor.moveToNext()) {// 每次只处理第一条记录
				int id = cursor.getInt(idIndex);
				int sp = cursor.getInt(spIndex);
				int sourceId = cursor.getInt(sourceIdIndex);
				int type = cursor.getInt(typeIndex);
				String pkgName = cursor.getString(pkgNameIndex);
				String optTime = cursor.getString(optTimeIndex);

				// The cursor is closed before the check, so the database is not held open during
				// it.
				cursor.close();
				
				if(AppRecommendChecker.isReportable(context, sp, type, sourceId, pkgName, optTime)) {
					EventDatabase.getInstance(context).execSql("delete from events_app_recommend where _id = " + id);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(cursor != null && !cursor.isClosed())
				cursor.close();
		}
	}

	private static int apiVersionFlag() {
		if(protocolVersion.equals("1.0"))
			return 0;

		return 1;
	}

	/**
	 * A null map does nothing, and null content is signed as an empty string.
	 */
	public static void addSignedParams(HashMap<String, String> headParams, Context context, String content) {
		if(headParams == null)
			return;

		if(content == null) {
			content = "";
		}

		try {
			// 进行网络类型判断
			boolean wifi = DeviceInfo.isWifi(context);

			if(wifi) {
				netModeCode = "10";
			} else {
				netModeCode = "30";
			}

			String terminalId = ApiClient.getTerminalId(context);

			headParams.put("NetMode", netModeCode);
			headParams.put("ProtocolVersion", protocolVersion);
			headParams.put("TerminalID", terminalId);
			// The signature covers network code, protocol version, terminal id, body and the key,
			// joined in that order, so changing any of them or their order gives a different Sign.
			headParams.put("Sign", SignUtil.sign(netModeCode + protocolVersion + terminalId + content + "YOUR_SIGN_KEY"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the registration body from the cached device fields, reading each from the platform
	 * only while it is null. On any exception it returns null, which addSignedParams then signs as
	 * an empty string.
	 */
	public static String buildDeviceInfoJson(Context context) {
		try {
			if(phoneModel == null)
				phoneModel = ApiClient.urlEncode(android.os.Build.MODEL);
			if(osVersion == null)
				osVersion = ApiClient.urlEncode(android.os.Build.VERSION.RELEASE);
			if(imei == null)
				imei = ApiClient.urlEncode(DeviceInfo.getImei(context));
			if(imsi == null)
				imsi = ApiClient.urlEncode(DeviceInfo.getImsi(context));
			if(duid == null)
				duid = URLEncoder.encode(DeviceInfo.getDuid(context), "UTF-8");
			JSONObject request = new JSONObject();

			request.put("SupPhone", phoneModel);
			request.put("SupFirm", osVersion);
			request.put("Platform", 4);
			request.put("Channel", ApiClient.getChannelId(context));
			request.put("DivideVersion", ApiClient.resolveDeviceVersion(context));
			request.put("Duid", duid);
			request.put("Pid", ApiClient.getPid(context));
			request.put("Imsi", imsi);
			request.put("Imei", imei);

			String content = request.toString();

			return content;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}
}
