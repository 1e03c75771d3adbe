package com.welvorix.cloudlife.util;

import android.util.Log;

import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsResponseMod;
import com.welvorix.cloudlife.mod.PostsUserMod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser for the feed reply of /msg/info (also fed the /good reply, which has only error and
 * what). The other reply parsers live in JsonUtil.
 */
public class GetMsgListParam {
	private static final String TAG = "GetMsgListParam";

	/**
	 * "error" and "what" are read first. "mainuser" and "info" are read only when present, so a
	 * bare {"error","what"} leaves them null. On a JSONException the partly filled reply is
	 * returned.
	 */
	public static PostsResponseMod parsePostsJson(String jsonStr, String uid) {
		DPMyLog.print(Log.VERBOSE, TAG, "Parsing json : " + jsonStr);
		PostsResponseMod postsResponseMod = new PostsResponseMod();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			postsResponseMod.setError(jsonObj.getInt("error"));
			postsResponseMod.setWhat(jsonObj.getString("what"));
			if (jsonObj.has("mainuser")) {
				postsResponseMod.setMainuser(parseUser(jsonObj.getJSONObject("mainuser")));
			}
			if (jsonObj.has("info")) {
				JSONArray jsonInfo = jsonObj.getJSONArray("info");
				List<PostsResponseMod.Info> infoList = new ArrayList<PostsResponseMod.Info>();
				for (int i = 0; i < jsonInfo.length(); i++) {
					JSONObject jsonItem = jsonInfo.getJSONObject(i);
					PostsUserMod user = parseUser(jsonItem.getJSONObject("user"));
					// The author is the user the topic sits with.
					PostsMod mod = JsonUtil.parseTopic(jsonItem.getJSONObject("topic"), user.getMuserid(), uid);
					infoList.add(postsResponseMod.new Info(user, mod));
				}
				postsResponseMod.setInfo(infoList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return postsResponseMod;
	}

	/**
	 * "_id" becomes muserid and "username" userid; a missing focus or shield stays -1.
	 */
	private static PostsUserMod parseUser(JSONObject jsonUser) throws JSONException {
		PostsUserMod user = new PostsUserMod();
		user.setUserid(jsonUser.getString("username"));
		user.setMuserid(jsonUser.getString("_id"));
		user.setNickname(jsonUser.getString("nickname"));
		user.setHeadimg(jsonUser.getString("headimg"));
		user.setFocus(jsonUser.optInt("focus", -1));
		user.setShield(jsonUser.optInt("shield", -1));
		return user;
	}
}
