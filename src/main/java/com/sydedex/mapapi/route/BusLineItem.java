/*
 * Holds one bus line's attributes and its stations as plain fields, filled one at a time through
 * setters. Only the basic price, front and terminal names, id, name, coordinates and stations can
 * be read back. The nested static BusStationItem holds one station's name, coordinate, spell, code
 * and number, of which the name, coordinate and number can be read. Nothing is checked or derived.
 * Each setter stores its argument as given, so anything never set stays null, 0 or false.
 */
package com.sydedex.mapapi.route;

import com.sydedex.mapapi.core.GeoPoint;

import java.util.ArrayList;

/**
 * 一条公交路线及其站点。
 */
public class BusLineItem {
	private boolean hasAir;
	private boolean auto;
	/**
	 * basicPrice and totalPrice are separate fields, and only basicPrice has a getter.
	 */
	private float basicPrice;
	private boolean communicationTicket;
	private String company;
	private int dataSource;
	private String description;
	private String endTime;
	private String frontName;
	private String frontSpell;
	private String keyName;
	private float length;
	private String lineId;
	private String name;
	private float speed;
	private String startTime;
	private int status;
	private String terminalName;
	private String terminalSpell;
	private float totalPrice;
	private int type;
	private boolean doubleDeck;
	private boolean expressWay;
	private boolean useICCard;
	private boolean loop;
	/**
	 * The line's shape as points. The setter keeps the list object it is passed and the getter
	 * returns that same object, so whoever changes the list changes this line.
	 */
	private ArrayList<GeoPoint> xys;
	/**
	 * Stations in list order, shared with the caller in the same way as xys. getStations returns
	 * null until setStations is called, so a loop over it needs a list to have been set first.
	 */
	private ArrayList<BusStationItem> stations;

	public void setHasAir(boolean hasAir) {
		this.hasAir = hasAir;
	}

	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	public void setBasicPrice(float basicPrice) {
		this.basicPrice = basicPrice;
	}

	public float getBasicPrice() {
		return basicPrice;
	}

	public void setCommunicationTicket(boolean communicationTicket) {
		this.communicationTicket = communicationTicket;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setDataSource(int dataSource) {
		this.dataSource = dataSource;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public void setFrontName(String frontName) {
		this.frontName = frontName;
	}

	public String getFrontName() {
		return frontName;
	}

	public void setFrontSpell(String frontSpell) {
		this.frontSpell = frontSpell;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public void setLength(float length) {
		this.length = length;
	}

	public void setLineId(String lineId) {
		this.lineId = lineId;
	}

	public String getLineId() {
		return lineId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTerminalName(String terminalName) {
		this.terminalName = terminalName;
	}

	public String getTerminalName() {
		return terminalName;
	}

	public void setTerminalSpell(String terminalSpell) {
		this.terminalSpell = terminalSpell;
	}

	public void setTotalPrice(float totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setDoubleDeck(boolean doubleDeck) {
		this.doubleDeck = doubleDeck;
	}

	public void setExpressWay(boolean expressWay) {
		this.expressWay = expressWay;
	}

	public void setUseICCard(boolean useICCard) {
		this.useICCard = useICCard;
	}

	public void setLoop(boolean loop) {
		this.loop = loop;
	}

	public void setXys(ArrayList<GeoPoint> xys) {
		this.xys = xys;
	}

	public ArrayList<GeoPoint> getXys() {
		return xys;
	}

	public void setStations(ArrayList<BusStationItem> stations) {
		this.stations = stations;
	}

	public ArrayList<BusStationItem> getStations() {
		return stations;
	}

	/**
	 * 公交站点。
	 */
	public static class BusStationItem {
		private String stationName;
		private GeoPoint stationCoord;
		private String spell;
		private String code;
		/**
		 * Stored as given; nothing here ties this number to the station's position in the stations
		 * list.
		 */
		private int stationNum;

		public void setStationName(String stationName) {
			this.stationName = stationName;
		}

		public String getStationName() {
			return stationName;
		}

		/**
		 * The GeoPoint reference itself is kept, not a copy.
		 */
		public void setStationCoord(GeoPoint stationCoord) {
			this.stationCoord = stationCoord;
		}

		public GeoPoint getStationCoord() {
			return stationCoord;
		}

		public void setSpell(String spell) {
			this.spell = spell;
		}

		public void setCode(String code) {
			this.code = code;
		}

		public void setStationNum(int stationNum) {
			this.stationNum = stationNum;
		}

		public int getStationNum() {
			return stationNum;
		}
	}
}
