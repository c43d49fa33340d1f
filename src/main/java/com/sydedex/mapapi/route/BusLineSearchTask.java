/*
 * Builds a bus line search request and turns the server's binary reply into a list of BusLineItem
 * objects. makePostRequestBytes fills a protobuf request from the query and the page settings and
 * puts a request head in front of it. loadData reads the whole reply stream and hands it to
 * parseProtoBufResponse, which checks the return code, decodes the protobuf body and converts each
 * line's string fields into typed item fields. Two private helpers parse coordinate strings and
 * the station XML for each line. The results list is shared state: loadData creates it before
 * parsing, and parseProtoBufResponse appends to it.
 */
package com.sydedex.mapapi.route;

import android.util.Xml;

import com.google.protobuf.InvalidProtocolBufferException;
import com.sydedex.mapapi.core.ByteUtil;
import com.sydedex.mapapi.core.CommonProtoBuf;
import com.sydedex.mapapi.core.CoreUtil;
import com.sydedex.mapapi.core.GeoPoint;
import com.sydedex.mapapi.core.SydeDexException;
import com.sydedex.mapapi.core.ProtoBufServerHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

/**
 * 公交路线搜索任务类
 *
 */
public class BusLineSearchTask extends ProtoBufServerHandler<BusLineQuery, BusLineItem>{
	/**
	 * Page number sent as the request's batch field; setBatch stores any value without a range
	 * check.
	 */
	private int batch = 1;
	/**
	 * Upper bound that setPageSize clamps larger values down to.
	 */
	private static final int pageSizeThreshold = 20;
	private int pageSize = 10;
	/**
	 * Total reported by the server; it keeps its previous value when a response carries no count.
	 */
	private int count = 0;
	/**
	 * Stays null until loadData runs; each loadData call replaces it with a new list that
	 * parseProtoBufResponse fills.
	 */
	private ArrayList<BusLineItem> results =null;

	/**
	 * 构造函数
	 *
	 * @param query 公交路线搜索关键字
	 * @param proxy 用于设置代理服务器
	 */
	public BusLineSearchTask(BusLineQuery query, Proxy proxy, String host,
			String path, String protocol) {
		super(query, proxy, host, path, protocol);
	}

	/**
	 * 设置每一页返回的公交路线个数，默认为10。
	 *
	 * @param pageSize 每页数量
	 */
	public void setPageSize(int pageSize) {
		// Values above 20 become 20, and values of zero or less also become 20 rather than the
		// default 10, e.g. 35 gives 20 and -3 gives 20.
		if (pageSize > pageSizeThreshold) {
			pageSize = pageSizeThreshold;
		}
		if (pageSize <= 0) {
			pageSize = 20;
		}
		this.pageSize = pageSize;
	}

	/**
	 * 返回每一页包含的公交总数
	 *
	 * @return 每页返回数量
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * 设置当前请求页码，默认为1。
	 *
	 * @param batch 页码
	 */
	public void setBatch(int batch) {
		this.batch = batch;
	}

	/**
	 * 返回服务器返回的公交路线总数
	 *
	 * @return 公交路线总数
	 */
	public int getCount() {
		return count;
	}
	/**
	 * 公交路线搜索关键字
	 *
	 * @return 公交路线搜索关键字
	 */
	public BusLineQuery getQuery() {
		return task;
	}

	/**
	 * 初始化传入的查询参数。
	 *
	 * @param task 需要初始化的查询参数
	 */
	@Override
	protected void initParams(BusLineQuery task) {
		// Overwrites four fields on the query; makePostRequestBytes later copies them into the
		// Common part of the request.
		task.config = "BusLine";
		task.key = mKey;
		task.resType = "buf";
		task.enc = "UTF-8";
	}

	/**
	 * 返回服务代码。
	 *
	 * @return 服务代码
	 */
	protected int getServiceCode() {
		return 0;
	}

	@Override
	protected String[] getRequestLines() {
		return null;
	}
	/**
	 * 生成POST请求的BYTE串。<br>
	 *
	 * @return POST请求的字节串
	 */
	@Override
	protected byte[] makePostRequestBytes() {
		CommonProtoBuf.Common.Builder cbuilder = CommonProtoBuf.Common
				.newBuilder();
		cbuilder.setConfig(task.config);
		cbuilder.setAK(task.key);
		cbuilder.setResType(task.resType);
		cbuilder.setEnc(task.enc);
		BusLineProtoBuf.BusLineRequest.Builder rbuilder = BusLineProtoBuf.BusLineRequest
				.newBuilder();
		rbuilder.setCommon(cbuilder);

		// 生成请求头部字节
		byte[] requestHead = ByteUtil.getRequestHead(1813);
		// An empty city is sent as "total"; any other city is URL-encoded as GBK. If encoding
		// throws, no city code is set at all.
		String city = task.getCity();
		if(CoreUtil.isEmpty(city))
			rbuilder.setCityCode("total");
		else{
			try {
				city = URLEncoder.encode(city, "GBK");
				rbuilder.setCityCode(city);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If encoding fails, the unencoded query string is used. The category picks which one of
		// three request fields receives it; any other category sets none of them.
		String query = task.getQueryString();
		try {
			query =URLEncoder.encode(query, "GBK");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if(task.getCategory().equals("bus_line_id"))
			rbuilder.setIds(query);
		else if(task.getCategory().equals("bus_line_name"))
			rbuilder.setBusName(query);
		else if(task.getCategory().equals("bus_line_station"))
			rbuilder.setStationName(query);
		// Page size and page number are sent as decimal strings, e.g. 10 and 1 become "10" and
		// "1".
		rbuilder.setNumber(String.valueOf(pageSize));
		rbuilder.setBatch(String.valueOf(batch));


		BusLineProtoBuf.BusLineRequest req = rbuilder.build();
		byte[] reqbyte = req.toByteArray();
		// The body is the head bytes followed by the serialized request, so an h-byte head and an
		// n-byte message give an array of h+n bytes.
		byte[] requestData = new byte[requestHead.length + reqbyte.length];
		System.arraycopy(requestHead, 0, requestData, 0, requestHead.length);
		System.arraycopy(reqbyte, 0, requestData, requestHead.length,
				reqbyte.length);
		return requestData;
	}

	/**
	 * 解析服务器返回的响应。<br>
	 *
	 * @param responseBytes 服务器返回的响应数据
	 * @return true表示成功，其他表示失败
	 * @throws com.sydedex.mapapi.core.SydeDexException 解析抛出的异常
	 */
	@Override
	protected boolean parseProtoBufResponse(byte[] responseBytes)
			throws SydeDexException {
		// Reply layout is a 4-byte length L decoded by ByteUtil.bytesToInt, then L bytes of return
		// code, then the protobuf body. With L = 6 the code occupies bytes 4 to 9 and the body
		// starts at byte 10.
		byte[] lengthByte = new byte[4];
		System.arraycopy(responseBytes, 0, lengthByte, 0, 4);
		int headLength = ByteUtil.bytesToInt(lengthByte);
		byte[] headBuffer = new byte[headLength];
		System.arraycopy(responseBytes, 4, headBuffer, 0, headLength);
		// The code bytes are decoded with the platform default charset.
		serverReturnCode = new String(headBuffer);
		// Any code other than "000000" is handed to throwsProtoBufferSydeDexException first; false
		// is returned only if that call comes back without throwing.
		if (!"000000".equals(serverReturnCode)) {
			throwsProtoBufferSydeDexException();
			return false;
		}
		// The body is everything after the length field and the code: total length minus 4 minus
		// headLength.
		byte[] protocobuf = new byte[responseBytes.length - 4 - headLength];
		System.arraycopy(responseBytes, 4 + headLength, protocobuf, 0,
				protocobuf.length);
		BusLineProtoBuf.BusLineResponse response;
		try{
			response = BusLineProtoBuf.BusLineResponse.parseFrom(protocobuf);
		}catch(InvalidProtocolBufferException e){
			throw new SydeDexException("protobuf解析错误 - InvalidProtocolBufferException");
		}
		if(response.hasCount()){
			count = response.getCount();
		}
		// No lines, or an empty list, still counts as success and leaves results empty.
		List<BusLineProtoBuf.BusLine> lines = response.getBusLineList();
		if(lines==null){
			return true;
		}
		int busNum = lines.size();
		if(busNum<=0){
			return true;
		}
		for (int i = 0; i < busNum; i++) {
			BusLineItem item = new BusLineItem();
			BusLineProtoBuf.BusLine line = lines.get(i);
			// Flag fields arrive as strings: any nonzero integer means true. An unparseable value
			// leaves value at 0, so the flag is set to false.
			if(line.hasAir()){
				String air = line.getAir();
				if(!"".equals(air)){
					int value = 0;
					try{
						value = Integer.parseInt(air);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					item.setHasAir(value == 0?false:true);
				}
			}
			if(line.hasAutoTicket()){
				String autoTicket = line.getAutoTicket();
				if(!"".equals(autoTicket)){
					int value = 0;
					try{
						value = Integer.parseInt(autoTicket);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					item.setAuto(value == 0?false:true);
				}
			}
			// Numeric fields are only set when the string parses; on failure the item keeps
			// whatever default it already had.
			if(line.hasBasicPrice()){
				String basicPrice = line.getBasicPrice();
				if(!"".equals(basicPrice)){
					try{
						item.setBasicPrice(Float.parseFloat(basicPrice));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			if(line.hasCommutationTicket()){
				String commutationTicket = line.getCommutationTicket();
				if(!"".equals(commutationTicket)){
					int value = 0;
					try{
						value = Integer.parseInt(commutationTicket);
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
					item.setCommunicationTicket(value == 0?false:true);
				}
			}
			if(line.hasCompany()){
				item.setCompany(line.getCompany());
			}
			if(line.hasDataSource()){
				String dataSource = line.getDataSource();
				if(!"".equals(dataSource)){
					try{
						item.setDataSource(Integer.parseInt(dataSource));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			if(line.hasDescription()){
				item.setDescription(line.getDescription());
			}
			if(line.hasEndTime()){
				item.setEndTime(line.getEndTime());
			}
			if(line.hasFrontName()){
				item.setFrontName(line.getFrontName());
			}
			if(line.hasFrontSpell()){
				item.setFrontSpell(line.getFrontSpell());
			}
			if(line.hasKeyName()){
				item.setKeyName(line.getKeyName());
			}
			if(line.hasLength()){
				String length = line.getLength();
				if(!"".equals(length)){
					try{
						item.setLength(Float.parseFloat(length));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			if(line.hasLineId()){
				item.setLineId(line.getLineId());
			}
			if(line.hasName()){
				item.setName(line.getName());
			}
			if(line.hasSpeed()){
				String speed = line.getSpeed();
				if(!"".equals(speed)){
					try{
						item.setSpeed(Float.parseFloat(speed));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			if(line.hasStartTime()){
				item.setStartTime(line.getStartTime());
			}
			if(line.hasStatus()){
				String status  = line.getStatus();
				if(!"".equals(status)){
					try{
						item.setStatus(Integer.parseInt(status));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			if(line.hasTerminalName()){
				item.setTerminalName(line.getTerminalName());
			}
			if(line.hasTerminalSpell()){
				item.setTerminalSpell(line.getTerminalSpell());
			}
			if(line.hasTotalPrice()){
				String totalPrice = line.getTotalPrice();
				if(!"".equals(totalPrice)){
					try{
						item.setTotalPrice(Float.parseFloat(totalPrice));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			if(line.hasType()){
				String type = line.getType();
				if(!"".equals(type)){
					try{
						item.setType(Integer.parseInt(type));
					}catch(NumberFormatException e){
						e.printStackTrace();
					}
				}
			}
			// Unlike the flags above, this flag and the three after it are set inside the try
			// block, so an unparseable value skips the setter instead of storing false.
			if(line.hasDoubleDeck()){
				String doubledeck = line.getDoubleDeck();
				if(!"".equals(doubledeck)){
					int value;
					try {
						value = Integer.parseInt(doubledeck);
						item.setDoubleDeck(value == 0?false:true);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			}
			if(line.hasExpressWay()){
				String expressway = line.getExpressWay();
				if(!"".equals(expressway)){
					int value;
					try {
						value = Integer.parseInt(expressway);
						item.setExpressWay(value == 0?false:true);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}

			}
			if(line.hasIcCard()){
				String useiccard = line.getIcCard();
				if(!"".equals(useiccard)){
					int value;
					try {
						value = Integer.parseInt(useiccard);
						item.setUseICCard(value == 0?false:true);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			if(line.hasLoop()){
				String loop = line.getLoop();
				if(!"".equals(loop)){
					int value;
					try {
						value = Integer.parseInt(loop);
						item.setLoop(value == 0?false:true);
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}
			}
			// The coordinate string is passed through with no empty check; see parseCoordinates
			// for how it is split.
			if(line.hasXys()){
				String xys = line.getXys();
				item.setXys(parseCoordinates(xys));
			}
			// Stations are only parsed when the XML string is non-empty; otherwise the item's
			// stations stay unset.
			if(line.hasStationdes()){
				String stationdes  = line.getStationdes();
				if(!"".equals(stationdes))
				{
					ArrayList<BusLineItem.BusStationItem> arraylist = parseStations(stationdes);
					item.setStations(arraylist);
				}
			}
			// Items are appended in the order the server listed the lines.
			results.add(item);
		}
		return true;
	}

	/**
	 * 解析读取流，返回公交路线的列表。
	 *
	 * @param stream 要解析的二进制流
	 * @return 公交路线的列表，解析失败时为null
	 * @throws SydeDexException 解析抛出的异常
	 */
	@Override
	protected ArrayList<BusLineItem> loadData(InputStream stream)
			throws SydeDexException {
		results =new ArrayList<BusLineItem>();
		byte[] bytes;
		try{
			bytes = ByteUtil.readStream(stream);
			// This returns false only when throwsProtoBufferSydeDexException comes back without
			// throwing; parse errors otherwise propagate as SydeDexException.
			if(!parseProtoBufResponse(bytes)){
				return null;
			}
			return results;
		}finally{
			// The stream is closed whether parsing succeeds or throws; a failure to close replaces
			// any result or earlier exception with a SydeDexException.
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				throw new SydeDexException("IO 操作异常 - IOException");
			}
		}
	}
	/**
	 * Splits on commas and reads numbers in pairs, scaling each by 1E6 and truncating to int. The
	 * second number of a pair becomes the first GeoPoint argument, so "2.5,1.25" gives
	 * GeoPoint(1250000, 2500000). A trailing unpaired number is ignored. A pair that fails to
	 * parse adds the previous point again, or null if it is the first pair.
	 */
	private ArrayList<GeoPoint> parseCoordinates(String result){
		String[] ss = result.split(",");
		ArrayList<GeoPoint> points = new ArrayList<GeoPoint>();
		GeoPoint geoPoint =null;
		for (int i = 0; i < ss.length-1; i+=2) {
			try{
				geoPoint = new GeoPoint((int)(Double.parseDouble(ss[i+1])*1E6),(int)(Double.parseDouble(ss[i])*1E6));
			}catch(NumberFormatException e){
				e.printStackTrace();
			}
			points.add(geoPoint);
		}
		return points;

	}
	/**
	 * Reads XML in which each STATION element holds DATA elements. The first attribute of each
	 * DATA element names the field that its text fills. A station is added to the list only when
	 * its end tag is reached.
	 */
	private ArrayList<BusLineItem.BusStationItem> parseStations(String xml)
	{
		BusLineItem.BusStationItem busStation = null;
		ArrayList<BusLineItem.BusStationItem> stationList = null;
		ByteArrayInputStream stream=null;
		try
		{
			String pack = "";
			byte[] xmlByte=xml.getBytes("UTF-8");
			stream=new ByteArrayInputStream(xmlByte);
			XmlPullParser pullparser = Xml.newPullParser();
			pullparser.setInput(stream, "UTF-8");
			int eventType = pullparser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				switch (eventType)
				{
					case XmlPullParser.START_DOCUMENT:
						stationList = new ArrayList<BusLineItem.BusStationItem>();

						break;

					// A STATION start tag begins a fresh item. A DATA start tag selects the target
					// field through pack, and unrecognised attribute values leave pack unchanged.
					case XmlPullParser.START_TAG:
						String tagname = pullparser.getName().trim();
						if (tagname.equals("STATION")) {
							busStation = new BusLineItem.BusStationItem();
						}
						if (tagname.equals("DATA")) {
							if(pullparser.getAttributeValue(0).equals("NAME"))
							{
								pack = "NAME";
							}
							else if(pullparser.getAttributeValue(0).equals("XY_COORDS"))
							{
								pack = "XY_COORDS";
							}
							else if(pullparser.getAttributeValue(0).equals("SPELL"))
							{
								pack = "SPELL";
							}
							else if(pullparser.getAttributeValue(0).equals("Code"))
							{
								pack = "Code";
							}
							else if(pullparser.getAttributeValue(0).equals("STATION_NUM"))
							{
								pack = "STATION_NUM";
							}


						}

						break;
					case XmlPullParser.TEXT:
						// Text outside a station is ignored because busStation is null there.
						if (busStation != null)
						{
							if(pack.equals("NAME"))
							{
								busStation.setStationName(pullparser.getText());
							}
							else if(pack.equals("XY_COORDS"))
							{
								// The text is "first;second" with the second value becoming the
								// first GeoPoint argument, as in parseCoordinates. A malformed
								// value throws into the outer catch, which ends parsing and keeps
								// only the stations completed so far.
								String[] nodes = pullparser.getText().split(";");
								GeoPoint point = new GeoPoint((int)(Double.parseDouble(nodes[1])*1E6) ,
										(int)(Double.parseDouble(nodes[0])*1E6) );
								busStation.setStationCoord(point);
							}
							else if(pack.equals("SPELL"))
							{
								busStation.setSpell(pullparser.getText());
							}
							else if(pack.equals("Code"))
							{
								busStation.setCode(pullparser.getText());
							}
							else if(pack.equals("STATION_NUM"))
							{
								try {
									busStation.setStationNum(Integer.parseInt(pullparser.getText()));
								} catch (NumberFormatException e) {
									e.printStackTrace();
								}
							}
						}

						break;
					case XmlPullParser.END_TAG:
						// The pack value is cleared here so that text after a DATA or station end
						// tag, such as the whitespace between elements, is not written into a field.
						if ("STATION".equals(pullparser.getName()))
						{
							stationList.add(busStation);
							busStation = null;
							pack = "";
						}
						else if ("DATA".equals(pullparser.getName()))
						{
							pack = "";
						}
						break;
					default:
						break;
				}
				eventType = pullparser.next();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}finally{
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
			}
		}
		// The list is null only when an exception occurs before the START_DOCUMENT event is
		// handled; otherwise it holds every station that was closed before parsing stopped.
		return stationList;
	}
}
