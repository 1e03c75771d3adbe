/*
 * Holds a room list reply as RoomBean entries, which RoomBean.equals compares by oid alone.
 */
package com.welvorix.lib.content.bean.jsonbeen;

import com.welvorix.lib.content.bean.daobeans.RoomBean;

import java.util.ArrayList;

/**
 * 楼盘列表回复: {"result":"ok","room":[...]}
 */
public class RoomResponseBean {
	public String result;

	public ArrayList<RoomBean> room;

	public String getResult() {
		return result;
	}

	public ArrayList<RoomBean> getRoom() {
		return room;
	}
}
