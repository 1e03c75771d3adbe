/*
 * Holds a version check reply; DpRunEnvironment keeps the latest one in updateResponseBean until
 * its clear method drops it.
 */
package com.welvorix.lib.content.bean.jsonbeen;

/**
 * 版本更新回复: {"result":"ok"|"download","must":bool,"appver":"x.y","url":"http..."}
 */
public class UpdateResponseBean {
	public String result;

	public boolean must;

	public String appver;

	public String url;

	public String getResult() {
		return result;
	}

	public boolean isMust() {
		return must;
	}

	public String getAppver() {
		return appver;
	}

	public String getUrl() {
		return url;
	}
}
