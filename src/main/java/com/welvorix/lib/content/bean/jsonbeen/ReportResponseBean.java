/*
 * Holds a report reply decoded from JSON: an error code and a text message. They default to 0 and
 * an empty string.
 */
package com.welvorix.lib.content.bean.jsonbeen;

/**
 * 记录Report信息回复的json数据
 */
public class ReportResponseBean {
	public int error;

	public String what;

	public ReportResponseBean() {
		this.error = 0;
		this.what = "";
	}

	public ReportResponseBean(int error, String what) {
		this.error = error;
		this.what = what;
	}

	public int getError() {
		return error;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getWhat() {
		return what;
	}

	public void setWhat(String what) {
		this.what = what;
	}

}
