package com.welvorix.lib.content.bean.jsonbeen;

/**
 * 慧生活消息列表请求, echoed back on failure.
 */
public class LifeMsgRequestBean {
	public long oid;

	public String direction;

	public long getOid() {
		return oid;
	}

	public String getDirection() {
		return direction;
	}
}
