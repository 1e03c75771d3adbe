/*
 * Holds one page of life messages for room oid, with each entry in msg and its id set to the
 * server id.
 */
package com.welvorix.lib.content.bean.jsonbeen;

import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;

import java.util.ArrayList;

/**
 * 慧生活消息列表回复: {"result","oid","direction","msg":[...]}
 */
public class LifeMsgResponseBean {
	public String result;

	public long oid;

	public String direction; // "top", "new" or "old"

	public ArrayList<LifeMsgBean> msg;

	public String getResult() {
		return result;
	}

	public long getOid() {
		return oid;
	}

	public String getDirection() {
		return direction;
	}

	public ArrayList<LifeMsgBean> getMsg() {
		return msg;
	}
}
