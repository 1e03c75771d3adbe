package com.welvorix.lib.content;

import android.content.Context;
import android.content.pm.PackageManager;

import com.welvorix.lib.content.bean.jsonbeen.UpdateResponseBean;
import com.welvorix.lib.util.FileUtil;

import java.io.File;

/**
 * 程序运行环境: 服务器地址, 缓存路径, 版本信息
 */
public class DpRunEnvironment {
	// Service addresses are settings: they point at this machine unless a run overrides them
	// through system properties. They are read in static initializers, so they are set here.
	public static String mStrLoginIP = System.getProperty("cloudlife.login.ip", "127.0.0.1");
	public static String WEB_DYNAMIC_IP = System.getProperty("cloudlife.web", "http://127.0.0.1:18086");
	public static String WEB_DYNAMIC_LETTER_IP = WEB_DYNAMIC_IP;
	public static String WEB_MSG_IP = WEB_DYNAMIC_IP;

	/**
	 * 缓存目录, 以分隔符结尾; filled by init.
	 */
	public static String PATH_CACHE = "";

	// PATH_CACHE下的子目录
	public static final String PATH_CACHE_HEAD = "head/";
	public static final String PATH_CACHE_DYNAMIC = "dynamic/";
	public static final String PATH_CACHE_VISITOR = "visitor/";
	public static final String PATH_CACHE_VISITOR_HIGHT = "visitorhd/";
	/**
	 * 日志目录, relative to the cache dir; used before init runs.
	 */
	public static final String PATH_CACHE_LOG = "log";

	/**
	 * Prefix of the database files: "" puts them in the app's database folder.
	 */
	public static String DB_PATH = "";

	public static String appVersion = "";

	public static UpdateResponseBean updateResponseBean = null;

	// 高清图片最大边长(px)
	public static final int SIZE_HD_PHOTO = 800;

	// 圆形头像边框颜色
	public static final int HEADER_BORDER_COLOR = 0xFFFFFFFF;

	public static void init(Context context) {
		PATH_CACHE = FileUtil.getCachePath(context) + File.separator;
		String[] subs = { PATH_CACHE_HEAD, PATH_CACHE_DYNAMIC, PATH_CACHE_VISITOR, PATH_CACHE_VISITOR_HIGHT };
		for (String sub : subs) {
			FileUtil.createFilePath(PATH_CACHE + sub);
		}
		try {
			appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public static void clear() {
		updateResponseBean = null;
	}
}
