/*
 * Wraps the body of one message's detail inside a nested Msg object.
 */
package com.welvorix.lib.content.bean.jsonbeen;

/**
 * 消息详情回复: {"msg":{"body":"<url>"}}
 */
public class LifeMsgDetailResopnseBean {
	public Msg msg;

	public Msg getMsg() {
		return msg;
	}

	public static class Msg {
		public String body; // 消息详情页的URL

		public String getBody() {
			return body;
		}
	}
}
