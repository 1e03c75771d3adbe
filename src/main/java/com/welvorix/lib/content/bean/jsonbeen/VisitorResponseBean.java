/*
 * Holds one page of visitor records for room oid, with the same result and direction fields as the
 * life message reply.
 */
package com.welvorix.lib.content.bean.jsonbeen;

import com.welvorix.lib.content.bean.daobeans.VisitorBean;

import java.util.ArrayList;

/**
 * 访客记录列表回复: {"result","oid","direction","list":[...]}
 */
public class VisitorResponseBean {
	public String result;

	public long oid;

	public String direction;

	public ArrayList<VisitorBean> list;

	public String getResult() {
		return result;
	}

	public long getOid() {
		return oid;
	}

	public String getDirection() {
		return direction;
	}

	public ArrayList<VisitorBean> getList() {
		return list;
	}
}
