package com.welvorix.lib.content.bean.jsonbeen;

/**
 * 门口机列表请求, echoed back on failure: {"cmd":"getdoorlist","user":..,"oid":N}
 */
public class DoorRequestBean {
	public long oid;

	public long getOid() {
		return oid;
	}
}
