/*
 * Protocol constants: an XML device-info template with two %s slots for String.format, the result
 * words the server replies with, and the dynamic endpoint URLs.
 */
package com.welvorix.lib.content.protocol;

import com.welvorix.lib.content.DpRunEnvironment;

/**
 * 通讯协议表
 * 
 */
public class ProtocolTable {
	/**
	 * string data form
	 */
	public static final String DEVICE_INFO = "<?xml version=\"1.0\" encoding=\"UTF8\" ?><DeviceInfo><Version>1.0</Version> <TypeID>108</TypeID> <Name>Mobile Android</Name> <ID>%s</ID> <IMSI>%s</IMSI></DeviceInfo>";

	public static final String RESPONSE_RESULT_OK = "ok";

	public static final String RESPONSE_RESULT_DOWNLOAD = "download";

	public static class DynamicProtocol {
		/**
		 * Built once when the class loads from DpRunEnvironment.WEB_DYNAMIC_IP. A later change to
		 * that address does not show up here unless these fields are reassigned.
		 */
		public static String PROTOCOL_DYNAMIC_USERINFO = DpRunEnvironment.WEB_DYNAMIC_IP
				+ "/uinfo";

		/**
		 * Ends with ?, so callers append query parameters directly.
		 */
		public static String PROTOCOL_DYNAMIC_DOWNLOADFILE = DpRunEnvironment.WEB_DYNAMIC_IP
				+ "/dfile?";
	}
}
