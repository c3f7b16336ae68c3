package com.dalneno.util;

/**
 * 统计服务的主域名（统计地址为 http://stat.&lt;域名&gt;）。
 */
public class DomainConfig {

	public static String getDomain() {
		return "example";
	}
}
