/*
 * Bundles the search text, category and city given to the constructor and exposes them through
 * getters; this class never sets the package-private config, key, resType and enc fields.
 */
package com.sydedex.mapapi.route;

/**
 * 公交路线搜索关键字：类别（"bus_line_name"、"bus_line_id" 或 "bus_line_station"）、查询文字和城市。
 */
public class BusLineQuery {
	String config;
	String key;
	String resType;
	String enc;
	private String queryString;
	private String category;
	private String city;

	public BusLineQuery(String queryString, String category, String city) {
		this.queryString = queryString;
		this.category = category;
		this.city = city;
	}

	public String getQueryString() {
		return queryString;
	}

	public String getCategory() {
		return category;
	}

	public String getCity() {
		return city;
	}
}
