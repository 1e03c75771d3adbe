/*
 * Holds a door list reply: oid names the room, and door lists that room's IntercomBean entries.
 */
package com.welvorix.lib.content.bean.jsonbeen;

import com.welvorix.lib.content.bean.daobeans.IntercomBean;

import java.util.ArrayList;

/**
 * 门口机列表回复: {"result":"ok","oid":N,"door":[...]}
 */
public class IntercomResponseBean {
	public String result;

	/**
	 * The room whose doors are listed, as a server oid.
	 */
	public long oid;

	public ArrayList<IntercomBean> door;

	public String getResult() {
		return result;
	}

	public void setResult(String result) {
		this.result = result;
	}

	public long getOid() {
		return oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	public ArrayList<IntercomBean> getDoor() {
		return door;
	}

	public void setDoor(ArrayList<IntercomBean> door) {
		this.door = door;
	}
}
