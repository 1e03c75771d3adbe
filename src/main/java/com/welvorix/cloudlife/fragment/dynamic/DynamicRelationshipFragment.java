/*
 * Shows either the current user's blocked list or followed list, chosen by the isShield argument,
 * and lets the user toggle a row or open that user's space. On creation it posts one list request,
 * and it tells DynamicActivity through its static handler to set the title. Every HTTP reply comes
 * back to onHttpResponse, which uses the request flag to tell the replies apart. List replies are
 * parsed into PostsUserMod objects, registered with PostsManager and handed to the adapter. A
 * successful toggle flips the stored flag and drops the row from the adapter's list.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.DynamicRelationshipAdapter;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.welvorix.lib.media.MediaManager;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamicRelationshipFragment extends BaseDynamicFragment implements View.OnClickListener, AdapterView.OnItemClickListener, HttpConnectionClient.OnHttpResponseListener{
	//页面参数传递
	public static final String DYNAMIC_SHIELD_PAGE = "isShield";
	//请求标识
	private final int CONNECT_SHIELDLIST = 272;
	private final int CONNECT_FOCUSLIST = 273;
	private final int CONNECT_FOLLOW = 274;
	private final int CONNECT_SHIELD = 275;
	
	private PostsManager mPostsManager = null;
	private ListView mLvListView = null;
	private DynamicRelationshipAdapter mAdapter = null;
	
	/**
	 * Chooses which list is requested, which title is shown and which toggle endpoint a row click
	 * calls.
	 */
	private boolean isShield = false ;//是否是黑名单列表
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dynamic_relationship_fragment, container, false);
		mLvListView = (ListView) view.findViewById(R.id.relationship_lv_list);
		// getArguments() must be non-null here; if the key is absent getBoolean returns false, so
		// the followed list is shown.
		isShield = getArguments().getBoolean(DYNAMIC_SHIELD_PAGE);
		init_ListView();
		getData(isShield);
		
		// The list branches of onHttpResponse call mPostsManager, so it must be assigned before a
		// list reply is handled.
		mPostsManager = PostsManager.getInstance();
		//设置标题栏文字
		Message msg = new Message();
		// The activity handler receives the title string as msg.obj under this request code.
		msg.what = DynamicActivity.DYNAMIC_REQUEST_CONVERSATIONMOD;
		if (isShield) {
			msg.obj = this.getResources().getString(R.string.dynamic_shield);
		}else {
			msg.obj = this.getResources().getString(R.string.dynamic_attention);
		}
		DynamicActivity.getHandler().sendMessage(msg);
		return view ;
	}
	//ListView初始化
	private void init_ListView() {
		mAdapter = new DynamicRelationshipAdapter(getActivity(), this, MediaManager.getInstance(), mLvListView, isShield);
		mLvListView.setOnItemClickListener(this);
		mLvListView.setAdapter(mAdapter);
	}
	
	//获取列表数据
	private void getData(boolean isShield) {
		Map<String, String> map = new HashMap<String, String>();
		// The server selects the list by the current account's dynamic uid; the two branches
		// differ only in endpoint and flag.
		map.put("uid",AccountCenter.getInstance().getDynamicUid());
		if (isShield) {
			AsyncManager.getInstance()
			.excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP+"/shieldlist", map,
					HttpConnectionClient.HttpMethod.POST, CONNECT_SHIELDLIST, this);
		}else {
			AsyncManager.getInstance()
			.excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP+"/focuslist", map,
					HttpConnectionClient.HttpMethod.POST, CONNECT_FOCUSLIST, this);
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.relationshipItem_iv_check://切换屏蔽或关注状态
			// The clicked view's tag is read as an Integer index into the adapter's current list.
			int position=(Integer) v.getTag();
			List<PostsUserMod> list = mAdapter.getList();
			PostsUserMod mod = list.get(position);
			// On the blocked page a click toggles blocking; otherwise it toggles following.
			if (isShield) {
				postShield(mod.getMuserid());
			}else {
				postFollow(mod.getMuserid());
			}
			break;

		default:
			break;
		}
	}
	//屏蔽/取消屏蔽用户
	private void postShield(String uuid) {
		 AccountCenter account=AccountCenter.getInstance();
		 Map<String, String> map = new HashMap<String, String>();
		 map.put("uuid", uuid);
		 // The ""+ concatenation turns the uid into a string, so a null uid is sent as the text
		 // "null".
		 map.put("id", ""+account.getDynamicUid());
		 AsyncManager.getInstance().excuteHttpConnect(
				DpRunEnvironment.WEB_DYNAMIC_IP+ "/shieldu", map,
				HttpConnectionClient.HttpMethod.POST, CONNECT_SHIELD, this);
	}
	//关注/取消关注用户
	private void postFollow(String uuid) {
		 AccountCenter account=AccountCenter.getInstance();
		 Map<String, String> map = new HashMap<String, String>();
		 map.put("uuid", uuid);
		 map.put("id", ""+account.getDynamicUid());
		 AsyncManager.getInstance().excuteHttpConnect(
				 DpRunEnvironment.WEB_DYNAMIC_IP+ "/focusu", map,
				HttpConnectionClient.HttpMethod.POST, CONNECT_FOLLOW, this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The ListView position is used directly as the index into the adapter list.
		List<PostsUserMod> list = mAdapter.getList();
		PostsUserMod mod = list.get(position);
		//开启用户信息
		String uid = mod.getMuserid();
		Bundle bundle = new Bundle();
		bundle.putString(DynamicSpaceFragment.USER_ID , uid);
		startFragment(this, DynamicActivity.FRAGMENT_SPACE  ,bundle, false);
	}
	
	/**
	 * 释放全部资源
	 */
	@Override
	public void onDestroyView() {
		// Tells the activity to return to its normal mode before the view is torn down.
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);
		super.onDestroyView();
	}
	@Override
	public void onHttpResponse(int flag,
			HttpConnectionClient.HttpErrorCode errorCode, String content,
			Map<String, String> params) {
		switch (flag) {
		case CONNECT_SHIELDLIST:
			switch (errorCode) {
			case SUCCESS:
				// The custom naming strategy makes Gson read muserid and userid from the server's
				// key names; other fields keep their own names.
				Gson gson = new GsonBuilder().setFieldNamingStrategy(new RelationshipTreeFieldNamingStrategy()).create();
				JsonParser parser = new JsonParser();
				// The body must be a JSON array; Gson throws if it is not, and an empty array
				// produces an empty list.
				JsonArray jArray = parser.parse(content).getAsJsonArray();
				List<PostsUserMod> list = new ArrayList<PostsUserMod>();
				for(JsonElement obj : jArray ){
					PostsUserMod mod = gson.fromJson( obj , PostsUserMod.class);
					list.add(mod);
				}
				// The parsed users are registered with PostsManager before the adapter shows them,
				// which lets the toggle branches look them up later by id.
				mPostsManager.UpdateRelationInfo(MediaManager.getInstance() ,  list);
				mAdapter.setList(list);
				mAdapter.notifyDataSetChanged();
				
				break;
			case TIMEOUT:
				// getString needs the fragment to be attached, so the timeout toast is skipped if
				// it has already been removed.
				if (isAdded()) {
					Message msg = new Message();
					msg.what =DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}
			break;
		
		case CONNECT_FOCUSLIST:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new GsonBuilder().setFieldNamingStrategy(new RelationshipTreeFieldNamingStrategy()).create();
				JsonParser parser = new JsonParser();
				JsonArray jArray = parser.parse(content).getAsJsonArray();
				List<PostsUserMod> list = new ArrayList<PostsUserMod>();
				for(JsonElement obj : jArray ){
					PostsUserMod mod = gson.fromJson( obj , PostsUserMod.class);
					list.add(mod);
				}
				mPostsManager.UpdateRelationInfo(MediaManager.getInstance() ,  list);
				mAdapter.setList(list);
				mAdapter.notifyDataSetChanged();
				
				break;
			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what =DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}
			break;
		
		case CONNECT_FOLLOW:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				ReportResponseBean bean = gson.fromJson(content, ReportResponseBean.class);
				// An error value of 0 means the server accepted the toggle; any other value shows
				// the server's message from getWhat as a toast.
				if(bean.getError() == 0){
					// params holds the request map, so uuid identifies the user who was toggled.
					String uuid = params.get("uuid");
					PostsUserMod mod = PostsManager.getInstance().getPostsUserManager().findPostsUserById(uuid);
					// Flips focus between 0 and 1; for example, a followed user with focus 1
					// becomes 0.
					mod.setFocus(mod.getFocus() == 0 ? 1  : 0);
					// The toggled user no longer belongs on this page's list, so the row is
					// removed and the list refreshed.
					removeMod(uuid);
					mAdapter.notifyDataSetChanged();
				}else{
					if (isAdded()) {
						Message msg = new Message();
						msg.what =DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
						msg.obj = bean.getWhat();
						DynamicActivity.getHandler().sendMessage(msg);
					}
				}
				
				break;
			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what =DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}
			break;
		case CONNECT_SHIELD:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				ReportResponseBean bean = gson.fromJson(content, ReportResponseBean.class);
				if(bean.getError() == 0){
					String uuid = params.get("uuid");
					PostsUserMod mod = PostsManager.getInstance().getPostsUserManager().findPostsUserById(uuid);
					// Flips shield between 0 and 1, in the same way focus is flipped in the follow
					// branch.
					mod.setShield(mod.getShield() == 0 ? 1 : 0);
					removeMod(uuid);
					mAdapter.notifyDataSetChanged();
				}else{
					if (isAdded()) {
						Message msg = new Message();
						msg.what =DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
						msg.obj = bean.getWhat();
						DynamicActivity.getHandler().sendMessage(msg);
					}
				}
				
				break;
			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what =DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}
	
	private void removeMod(String uuid){
		List<PostsUserMod> list = mAdapter.getList();
		// The loop runs over an array copy so the backing list can be changed during the loop
		// without a ConcurrentModificationException; every entry whose id matches is removed.
		for(PostsUserMod mod : list.toArray(new PostsUserMod[0])){
			if(mod.getMuserid().equals(uuid)){
				list.remove(mod);
			}
		}
	}
	/**
	 * Renames only PostsUserMod fields: muserid is read from "_id" and userid from "username", so
	 * {"_id":"7","username":"a"} sets muserid to 7 and userid to a.
	 */
	private class RelationshipTreeFieldNamingStrategy implements FieldNamingStrategy{
		@Override
		public String translateName(Field f) {
			if("muserid".equals(f.getName()) && f.getDeclaringClass()==PostsUserMod.class)
				return "_id";
			if("userid".equals(f.getName()) && f.getDeclaringClass()==PostsUserMod.class)
				return "username";
			return f.getName();
		}
	}
}
