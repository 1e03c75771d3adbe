package com.welvorix.cloudlife.mod;

/**
 * Gson reply of /chat/unceasing: {"error","what","info":{"count":N}}. info stays null when absent.
 */
public class ReportInfoResponseMod {
	public int error=0;
	public String what="";
	public Info info=null;
	
	public int getError() {
		return error;
	}
	public String getWhat() {
		return what;
	}
	public Info getInfo() {
		return info;
	}
	
	public static class Info{
		public int count=0;
		
		public int getCount() {
			return count;
		}
	}
}
