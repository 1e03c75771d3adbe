/*
 * Turns server JSON strings into the app's model objects: relation user lists, a user's space with
 * its posts, one post with its replies, a plain error/what answer, and an intercom door list. The
 * org.json parsers create the result object first and catch JSONException, so a malformed or
 * incomplete string yields a partly filled object rather than an exception, and callers must check
 * what was set. parseSpacePostsJson hands each post to parseTopic, while parsePostsReplyJson
 * parses its single topic inline with a different comment-count source. The intercom parser
 * instead streams the text with Gson's JsonReader.
 */
package com.welvorix.cloudlife.util;

import android.util.Log;

import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsReplyMod;
import com.welvorix.cloudlife.mod.PostsReplyResponseMod;
import com.welvorix.cloudlife.mod.PostsSpaceResponseMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.lib.content.bean.daobeans.IntercomBean;
import com.welvorix.lib.content.bean.jsonbeen.IntercomResponseBean;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {
	private static final String TAG = "JsonUtil";
	
	public static final int LIFEMSG_DIRECTION_NEW = -1;
	public static final int LIFEMSG_DIRECTION_OLD = 1;
	public static final int LIFEMSG_DIRECTION_TOP = 0;
	
	/**
	 * Each array element becomes one PostsUserMod, with JSON username stored as userid and _id as
	 * muserid. If an element is not an object or lacks a field, the loop stops and the list keeps
	 * only the elements before it; an unparsable string gives an empty list.
	 */
	public static ArrayList<PostsUserMod> parseRelationPostsJson(String jsonStr){
		ArrayList<PostsUserMod> data = new ArrayList<PostsUserMod>();
		try {
			JSONArray jsonData = new JSONArray(jsonStr);
			JSONObject jsonObj;
			PostsUserMod mod;
			for(int i=0;i<jsonData.length();i++){
				jsonObj = jsonData.getJSONObject(i);
				mod = new PostsUserMod();
				mod.setUserid(jsonObj.getString("username"));
				mod.setNickname(jsonObj.getString("nickname"));
				mod.setHeadimg(jsonObj.getString("headimg"));
				mod.setMuserid(jsonObj.getString("_id"));
				data.add(mod);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}
	
	/**
	 * "error" and "what" are read first, so they are set even when the rest fails. "info" is
	 * parsed only when error is 0.
	 */
	public static PostsSpaceResponseMod parseSpacePostsJson(String jsonStr,String uid){
		DPMyLog.print(Log.VERBOSE, TAG, "Parsing json : "+jsonStr);
		PostsSpaceResponseMod postsSpaceResponseMod = new PostsSpaceResponseMod();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			postsSpaceResponseMod.setError(jsonObj.getInt("error"));
			postsSpaceResponseMod.setWhat(jsonObj.getString("what"));
			// mainuser is read under the same success check as info, and a missing mainuser field
			// aborts before info is set.
			if(postsSpaceResponseMod.getError()==0){
				JSONObject jsonMainuser = jsonObj.getJSONObject("mainuser");
				PostsUserMod postsUserMod = new PostsUserMod();
				postsUserMod.setUserid(jsonMainuser.getString("username"));
				postsUserMod.setMuserid(jsonMainuser.getString("_id"));
				postsUserMod.setNickname(jsonMainuser.getString("nickname"));
				postsUserMod.setHeadimg(jsonMainuser.getString("headimg"));
				postsUserMod.setFocus(jsonMainuser.getInt("focus"));
				postsUserMod.setShield(jsonMainuser.getInt("shield"));
				postsSpaceResponseMod.setMainuser(postsUserMod);
				JSONArray jsonInfo = jsonObj.getJSONArray("info");
				List<PostsMod> postList = new ArrayList<PostsMod>();
				for(int i=0;i<jsonInfo.length();i++){
					// Every post is attributed to the main user's _id rather than to any author
					// field inside the post, and uid decides each post's liked flag.
					postList.add(parseTopic(jsonInfo.getJSONObject(i), postsUserMod.getMuserid(), uid));
				}
				postsSpaceResponseMod.setInfo(postList);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return postsSpaceResponseMod;
	}
	
	/**
	 * One "topic" of a posts reply, written by authorid. It is marked as liked by the current user
	 * when uid appears among its "good" ids.
	 */
	static PostsMod parseTopic(JSONObject jsonTopic, String authorid, String uid) throws JSONException {
		PostsMod mod = new PostsMod();
		mod.setAuthorid(authorid);
		mod.setTid(jsonTopic.getString("_id"));
		mod.setContent(jsonTopic.getString("content"));
		JSONArray jsonUrl = jsonTopic.getJSONArray("urls");
		String[] urls = new String[jsonUrl.length()];
		for(int j=0;j<jsonUrl.length();j++){
			urls[j] = jsonUrl.getString(j);
		}
		mod.setUrls(urls);
		mod.setTime(jsonTopic.getLong("time"));
		JSONArray jsonGood = jsonTopic.getJSONArray("good");
		String[] goods = new String[jsonGood.length()];
		for(int j=0;j<jsonGood.length();j++){
			goods[j] = jsonGood.getString(j);
			// Calling equals on the array element means a null uid simply never matches; duplicate
			// entries of uid just set the flag again.
			if(goods[j].equals(uid)){
				mod.setGood(true);
			}
		}
		// setGood is overloaded: the boolean form above marks the current user's like, and this
		// form stores the full list of ids.
		mod.setGood(goods);
		JSONArray jsonBad = jsonTopic.getJSONArray("bad");
		String[] bads = new String[jsonBad.length()];
		for(int j=0;j<jsonBad.length();j++){
			bads[j] = jsonBad.getString(j);
		}
		mod.setBad(bads);
		// Here the comment count is the topic's own "comment" field.
		mod.setComment(jsonTopic.getInt("comment"));
		mod.setCommunityname(jsonTopic.getString("communityname"));
		mod.setCommunityid(jsonTopic.getString("communityid"));
		return mod;
	}

	/**
	 * Reads one post ("obj") with its author and topic, plus its replies ("objs"); as in the space
	 * parser, error and what are set first and the rest only when error is 0.
	 */
	public static PostsReplyResponseMod parsePostsReplyJson(String jsonStr,String uid){
		DPMyLog.print(Log.VERBOSE, TAG, "Parsing json : "+jsonStr);
		PostsReplyResponseMod postsReplyResponseMod = new PostsReplyResponseMod();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			postsReplyResponseMod.setError(jsonObj.getInt("error"));
			postsReplyResponseMod.setWhat(jsonObj.getString("what"));
			if(postsReplyResponseMod.getError()==0){
				
				JSONObject jsonPostInfo = jsonObj.getJSONObject("obj");
				JSONObject jsonUser = jsonPostInfo.getJSONObject("user");
				PostsUserMod postsUserMod = new PostsUserMod();
				postsUserMod.setUserid(jsonUser.getString("username"));
				postsUserMod.setMuserid(jsonUser.getString("_id"));
				postsUserMod.setNickname(jsonUser.getString("nickname"));
				postsUserMod.setHeadimg(jsonUser.getString("headimg"));
				postsReplyResponseMod.setMainuser(postsUserMod);
				
				JSONObject jsonTopic = jsonPostInfo.getJSONObject("topic");
				PostsMod postsMod = new PostsMod();
				// The topic's author is taken from the obj user's _id, the same id stored as the
				// main user's muserid.
				postsMod.setAuthorid(postsUserMod.getMuserid());
				postsMod.setTid(jsonTopic.getString("_id"));
				postsMod.setContent(jsonTopic.getString("content"));
				
				JSONArray jsonUrl = jsonTopic.getJSONArray("urls");
				String[] urls = new String[jsonUrl.length()];
				for(int j=0;j<jsonUrl.length();j++){
					urls[j] = jsonUrl.getString(j);
				}
				postsMod.setUrls(urls);
				
				postsMod.setTime(jsonTopic.getLong("time"));

				JSONArray jsonGood = jsonTopic.getJSONArray("good");
				String[] goods = new String[jsonGood.length()];
				for(int j=0;j<jsonGood.length();j++){
					goods[j] = jsonGood.getString(j);
					// uid is the receiver here, so a null uid throws NullPointerException, which
					// the JSONException handler below does not catch.
					if(uid.equals(goods[j])){
						postsMod.setGood(true);
					}
				}
				postsMod.setGood(goods);
				
				JSONArray jsonBad = jsonTopic.getJSONArray("bad");
				String[] bads = new String[jsonBad.length()];
				for(int j=0;j<jsonBad.length();j++){
					bads[j] = jsonBad.getString(j);
				}
				postsMod.setBad(bads);
				// Unlike parseTopic, the comment count comes from obj's "total" rather than from a
				// field of the topic.
				postsMod.setComment(jsonPostInfo.getInt("total"));
				postsMod.setCommunityname(jsonTopic.getString("communityname"));
				postsMod.setCommunityid(jsonTopic.getString("communityid"));
				
				postsReplyResponseMod.setTopic(postsMod);
				
				List<PostsReplyMod> postReplyList = new ArrayList<PostsReplyMod>();
				List<PostsUserMod> postsUserListMod = new ArrayList<PostsUserMod>();
				JSONArray jsonObjs = jsonObj.getJSONArray("objs");
				// Each entry adds one reply and its author at the same index, so users.get(j) is
				// the writer of objs.get(j).
				for(int j=0;j<jsonObjs.length();j++){
					JSONObject jsonReply = jsonObjs.getJSONObject(j);
					JSONObject jsonComment = jsonReply.getJSONObject("comment");
					PostsReplyMod replyMod = new PostsReplyMod();
					replyMod.set_id(jsonComment.getLong("_id"));
					replyMod.setContent(jsonComment.getString("content"));
					replyMod.setTime(jsonComment.getLong("time"));
					replyMod.setMixid(jsonComment.getLong("mixid"));
					replyMod.setUid(jsonComment.getString("uid"));
					replyMod.setType(jsonComment.getInt("type"));
					postReplyList.add(replyMod);

					JSONObject jsonUserReply = jsonReply.getJSONObject("user");
					PostsUserMod postsReplyUserMod = new PostsUserMod();
					postsReplyUserMod.setUserid(jsonUserReply.getString("username"));
					postsReplyUserMod.setMuserid(jsonUserReply.getString("_id"));
					postsReplyUserMod.setNickname(jsonUserReply.getString("nickname"));
					postsReplyUserMod.setHeadimg(jsonUserReply.getString("headimg"));
					postsUserListMod.add(postsReplyUserMod);
				}
				// Both lists are attached only after the loop completes, so one bad reply entry
				// leaves objs and users unset while mainuser and topic stay filled.
				postsReplyResponseMod.setObjs(postReplyList);
				postsReplyResponseMod.setUsers(postsUserListMod);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return postsReplyResponseMod;
	}
	
	/**
	 * Only error and what are read; any other fields in the answer are ignored.
	 */
	public static ReportResponseBean parseServiceAnswer(String jsonStr){
		DPMyLog.print(Log.VERBOSE, TAG, "Parsing json : "+jsonStr);
		ReportResponseBean reportResponse=new ReportResponseBean();
		try {
			JSONObject jsonObj = new JSONObject(jsonStr);
			reportResponse.setError(jsonObj.getInt("error"));
			reportResponse.setWhat(jsonObj.getString("what"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
				
		return reportResponse;
	}
	/**
	 * Streams the object token by token; every key other than result, oid and door is passed over
	 * with skipValue so the reader stays positioned on the next name.
	 */
	public static IntercomResponseBean parserIntercomResponse(String jsonStr){
		IntercomResponseBean response=new IntercomResponseBean();
		// One list serves every door array, so a repeated door key appends to the same list
		// instead of replacing it.
		ArrayList<IntercomBean> intercoms=new ArrayList<IntercomBean>();
		JsonReader reader = new JsonReader(new StringReader(jsonStr));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if(name.equals("result")){
					String result = reader.nextString();
					response.setResult(result);
				}else if(name.equals("oid")){
					long oid = reader.nextLong();
					response.setOid(oid);
				}
				else if(name.equals("door")){//包含多个对象=> 用reader继续解析
					reader.beginArray();
					while(reader.hasNext()){
						// Each door element must be an object; beginObject and endObject bracket
						// its fields, and unknown ones are skipped to keep that pairing intact.
						reader.beginObject();
						IntercomBean intercom=new IntercomBean();
						while (reader.hasNext()) {
							name = reader.nextName();
							if(name.equals("user")){
								String user = reader.nextString();
								intercom.setUser(user);
							}
							else if(name.equals("pos")){
								String pos = reader.nextString();
								intercom.setPos(pos);
							}
							else{//不需要获取的字段
								reader.skipValue();
							}
						}
						intercoms.add(intercom);
						reader.endObject();
					}
					response.setDoor(intercoms);
					reader.endArray();
				}
				else{//不需要获取的字段
					reader.skipValue();
				}
			}
			reader.endObject();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// close runs whether or not parsing failed, releasing the reader in both cases.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return response;
	}
}
