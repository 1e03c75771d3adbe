/*
 * Shows a private-message conversation with one target user and keeps it in step with the server.
 * onCreateView reads the receiver id from the arguments, loads the latest page through getTop, and
 * starts a Timer that polls for newer letters every ten seconds. Pulling the header fetches older
 * letters and pulling the footer fetches newer ones. Every request goes through AsyncManager with
 * a command code, and onHttpResponse switches on that code to parse the JSON with Gson, mark the
 * user's own letters and merge them into mLetterList. Toasts, progress and title changes are sent
 * as messages to DynamicActivity's handler.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.DynamicLetterAdapter;
import com.welvorix.cloudlife.listener.OnArticleSelectedListener;
import com.welvorix.cloudlife.mod.LetterDto;
import com.welvorix.cloudlife.mod.LetterResponseDto;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.mod.ReportInfoResponseMod;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.cloudlife.util.VibratorUtil;
import com.welvorix.cloudlife.widget.PullToRefreshLayout;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.welvorix.lib.media.MediaManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the click listener for the send button and is also handed to the adapter, so clicks on
 * head images inside list rows arrive in onClick too.
 */
public class DynamicLetterFragment extends BaseDynamicFragment implements View.OnClickListener,HttpConnectionClient.OnHttpResponseListener,
PullToRefreshLayout.OnHeaderRefreshListener,PullToRefreshLayout.OnFooterRefreshListener{

	/**
	 * Argument key for the uid of the conversation partner; without it no letters are requested
	 * and no polling starts.
	 */
	public static final String TARGET_RECEIVER = "target";
	/**
	 * Argument key for a boolean; when it is true, onCreateView also asks the server whether
	 * unread letters exist.
	 */
	public static final String TARGET_FROMLETTERHISTORY = "isFromLetterHistory";
	private ImageButton mBtnSendLetter = null;
	private EditText mEdtInput = null;
	
	private PullToRefreshLayout mLayout = null;
	private ListView mListView = null;
	private DynamicLetterAdapter mAdapter = null;
	
	private PostsUserMod mTargetUser = null;
	/**
	 * Confirmed letters ordered oldest first: older pages are inserted at index 0 and newer ones
	 * are appended. The adapter is given this same instance, and the timer thread reads it.
	 */
	private List<LetterDto> mLetterList = null;
	
	/**
	 * The task and timer are always replaced together, so a non-null task means a timer is
	 * scheduled.
	 */
	private TimerTask task = null;
	private Timer timer = null;
	
	/**
	 * Set when a pull on an empty list starts getTop, and cleared by the top-page response, so
	 * repeated pulls do not queue more first-page requests.
	 */
	private boolean isTopConnect = false;
	/**
	 * 记录头部刷新是否联网
	 */
	private boolean isHeaderConnect = false;
	/**
	 * 记录脚部刷新是否联网
	 */
	private boolean isFooterConnect = false;
	
	/**
	 * The host activity, cast in onAttach; it opens another fragment when a head image is tapped.
	 */
	private OnArticleSelectedListener mListener = null;
	
	/**
	 * Request codes are passed with each request and come back in onHttpResponse, which uses them
	 * to choose the parsing branch.
	 */
	private final int CONNECT_GETTOPLETTER = 0x221;
	private final int CONNECT_GETNEWLETTER = 0x222;
	private final int CONNECT_GETOLDLETTER = 0x223;
	private final int CONNECT_SENDLETTER = 0x224;
	private final int CONNECT_HAVENEWLETTER = 0x225;
	
	@Override
	public void onAttach(Activity activity) {
		// Attaching to an activity that does not implement the listener fails at once with a
		// clearer message, instead of failing later on the first head-image click.
		try {
			mListener = (OnArticleSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnArticleSelectedListener");
		}
		super.onAttach(activity);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dynamic_letter_fragment, container, false);
		mBtnSendLetter = (ImageButton) view.findViewById(R.id.letter_btn_send);
		mEdtInput = (EditText) view.findViewById(R.id.letter_edt_content);
		mLayout = (PullToRefreshLayout) view.findViewById(R.id.letter_layout_container);
		mListView = (ListView) view.findViewById(R.id.letter_Lv_letterList);
		
		Bundle bundle = getArguments();
		
		// init_title must run before getTop, because getTop and the timer read mTargetUser, which
		// init_title fills from the arguments.
		init_ListView(mLayout,mListView);
		init_input();
		init_title(bundle);
		if(mTargetUser != null){
			getTop();
			startCountDownForUpdatePosts();
		}
		boolean isLetter = bundle.getBoolean(TARGET_FROMLETTERHISTORY, false);
		if(isLetter){
			checkLetter();
		}
		return view;
	}
	
	private void init_ListView(PullToRefreshLayout layout, ListView listView){
		layout.setOnHeaderRefreshListener(this);
		layout.setOnFooterRefreshListener(this);
		mLetterList = new ArrayList<LetterDto>();
		// The adapter shares mLetterList, so the handlers mutate that list and then only call
		// notifyDataSetChanged.
		mAdapter = new DynamicLetterAdapter(getActivity(),MediaManager.getInstance(),listView,mLetterList,this);
		listView.setAdapter(mAdapter);
	}
	
	private void init_input(){
		mBtnSendLetter.setOnClickListener(this);
	}
	
	private void init_title(Bundle args){
		String uid = args.getString(TARGET_RECEIVER);
		if(uid != null){
			// The partner is looked up in PostsManager's cache, and the nickname is sent to the
			// activity, which switches its title into conversation mode.
			mTargetUser = PostsManager.getInstance().getPostsUserManager().findPostsUserById(uid);
			Message msg =new Message();
			msg.what = DynamicActivity.DYNAMIC_REQUEST_CONVERSATIONMOD;
			msg.obj = mTargetUser.getNickname();
			DynamicActivity.getHandler().sendMessage(msg);
		}
	}
	
	private void getTop(){
		AccountCenter account = AccountCenter.getInstance();
		// An IdentityHashMap compares keys by reference. This lets getNew and getOld store several
		// "did" entries by creating a new String for each one. Here "did" is empty and time is 0,
		// which requests the first page.
		Map<String, String> params = new IdentityHashMap<String, String>();
		params.put("uid", ""+account.getDynamicUid());
		params.put("rid", ""+mTargetUser.getMuserid());
		params.put("did", "");
		// The sort code 5 with page size 10 is sent for the first page; getNew sends 1 and getOld
		// sends -1 with a reference time.
		params.put("sort", "5");
		params.put("page", "10");
		params.put("time", "0");
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_LETTER_IP
				+"/chat/reci", params, HttpConnectionClient.HttpMethod.POST, CONNECT_GETTOPLETTER, this);
	}
	
	private void getNew(long time,String[] did){
		AccountCenter account = AccountCenter.getInstance();
		Map<String, String> params = new IdentityHashMap<String, String>();
		params.put("uid", account.getDynamicUid());
		params.put("rid", ""+mTargetUser.getMuserid());
		// Each id gets its own key object, so all ids reach the request as repeated "did" entries
		// instead of overwriting each other.
		for(String s:did){
			params.put(new String("did"), s);
		}
		params.put("sort", "1");
		params.put("page", "10");
		params.put("time", ""+time);
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_LETTER_IP 
				+"/chat/reci", params, HttpConnectionClient.HttpMethod.POST, CONNECT_GETNEWLETTER, this);
	}
	
	private void getOld(long time,String[] did){
		AccountCenter account = AccountCenter.getInstance();
		Map<String, String> params = new IdentityHashMap<String, String>();
		params.put("uid", account.getDynamicUid());
		params.put("rid", ""+mTargetUser.getMuserid());
		for(String s:did){
			params.put(new String("did"), s);
		}
		params.put("sort", "-1");
		params.put("page", "10");
		params.put("time", ""+time);
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_LETTER_IP 
				+"/chat/reci", params, HttpConnectionClient.HttpMethod.POST, CONNECT_GETOLDLETTER, this);
	}
	
	
	/***
	 * 发送私信
	 * @param content
	 */
	private void sendLetter(String content){
		AccountCenter account = AccountCenter.getInstance();
		// A plain HashMap is enough here because the keys are unique. The success handler reads
		// "content" back from the params passed to onHttpResponse to show the sent text.
		Map<String,String> params = new HashMap<String,String>();
		params.put("uid",account.getDynamicUid());
		params.put("rid",""+mTargetUser.getMuserid());
		params.put("content",""+content);
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_LETTER_IP 
				+"/chat/send", params, HttpConnectionClient.HttpMethod.POST, CONNECT_SENDLETTER, this);
	}
	
	/***
	 * 检查是否有新的私信
	 * 
	 */
	private void checkLetter(){
		AccountCenter account = AccountCenter.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		String userName = account.getUserName();
		// The check is made per user name, not per conversation; the response only drives the
		// activity's new-letter indicator.
		params.put("un", ""+userName);
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_LETTER_IP 
				+"/chat/unceasing", params, HttpConnectionClient.HttpMethod.POST, CONNECT_HAVENEWLETTER, this);
	}
	
	/**
	 * 开启定时操作
	 */
	private void startCountDownForUpdatePosts(){
		// Cancelling the previous task and timer before creating new ones keeps a single polling
		// thread alive.
		if(task != null){
			task.cancel();
			timer.cancel();
		}
		timer = new Timer();
		task = new TimerTask() {
			
			@Override
			public void run() {
				// run executes on the Timer's own thread, not the UI thread.
				int size = mLetterList.size();
				if(size>0){
		    		// Takes up to ten ids from the newest end. For example, with 15 letters the
		    		// array has length 10 and holds the ids at indices 14 down to 5, and the time
		    		// of index 14 is sent.
		    		String[] did = new String[(size>10?10:size)];
		    		int max = size-1;
		    		for(int i=0;i<10 && i<size;i++){
		    			did[i] = mLetterList.get(max-i).get_id();
		    		}
		    		getNew(mLetterList.get(max).getTime(), did);
		    	}else{
		    		// With nothing loaded yet, polling keeps retrying the first page.
		    		getTop();
		    	}
			}
		};
		// The first poll fires ten seconds after scheduling, and later polls repeat every ten
		// seconds.
		timer.schedule(task, 10000,10000 );
	}
	@Override
	public void onHttpResponse(int command,
			HttpConnectionClient.HttpErrorCode errorCode,
			String content,
			Map<String, String> params) {
		switch (command) {
		case CONNECT_GETTOPLETTER:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				LetterResponseDto data = gson.fromJson(content, LetterResponseDto.class);
				AccountCenter account = AccountCenter.getInstance();
				String uid = account.getDynamicUid();
				if(data.getError() == 0){
					List<LetterDto> list = data.getInfo().getDatas();
					for(LetterDto item:list){
						// Letters whose sender equals the current dynamic uid are flagged as
						// owned, so the adapter can draw them on the user's side.
						if(item.getSenduser().equals(uid))
							item.setOwner(true);
					}
					mLetterList.addAll(list);
					// The user info that comes with the page is handed to PostsManager together
					// with the media manager.
					PostsManager.getInstance().UpdateLetterInfo(MediaManager.getInstance(), data.getInfo().getUserinfo());
					mAdapter.setList(mLetterList);
	            	mAdapter.notifyDataSetChanged();
				}else{
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					// Every DYNAMIC_REQUEST_SHOWTOAST message carries its text in obj.
					msg.obj = data.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			// getString needs an attached fragment, so the timeout toast is skipped once the
			// fragment is detached. Execution then falls into default, which only breaks.
			case TIMEOUT:
				if(isAdded()){
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
			default:
				break;
			}
			//复位网络标识
			isTopConnect = false;
			break;
		case CONNECT_GETNEWLETTER:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				LetterResponseDto data = gson.fromJson(content, LetterResponseDto.class);
				AccountCenter account = AccountCenter.getInstance();
				String uid = account.getDynamicUid();
				if(data.getError() == 0){
					List<LetterDto> list = data.getInfo().getDatas();
					
					// An empty page changes nothing. One letter from the partner is enough to
					// trigger a 400 ms vibration.
					if(list.size() != 0){
						boolean isReveice = false;
						for(LetterDto item:list){
							if(item.getSenduser().equals(uid))
								item.setOwner(true);
							else
								isReveice = true;
						}
						if(isReveice){
							VibratorUtil.Vibrate(getActivity(), 400L);
						}
						// The index is taken before appending. For example, with 5 letters max is
						// 4, and after 3 more arrive the list is positioned at the old last
						// letter, index 4.
						int max = mLetterList.size()-1;
						mLetterList.addAll(list);
						mAdapter.setList(mLetterList);
		            	mAdapter.notifyDataSetChanged();
		            	
		            	mListView.setSelection(max);
					}
					PostsManager.getInstance().UpdateLetterInfo(MediaManager.getInstance(), data.getInfo().getUserinfo());
				}else{
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = data.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			case TIMEOUT:
				if(isAdded()){
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
			default:
				break;
			}

			//复位网络标识
			isFooterConnect = false;
			mLayout.onFooterRefreshComplete();
			break;
		case CONNECT_GETOLDLETTER:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				LetterResponseDto data = gson.fromJson(content, LetterResponseDto.class);
				AccountCenter account = AccountCenter.getInstance();
				String uid = account.getDynamicUid();
				
				if(data.getError() == 0){
					List<LetterDto> list = data.getInfo().getDatas();
					if(list.size() != 0){
						for(LetterDto item:list){
							if(item.getSenduser().equals(uid))
								item.setOwner(true);
						}
						// Older letters are inserted at the front, which keeps oldest-first order.
						mLetterList.addAll(0,list);
						mAdapter.setList(mLetterList);
		            	mAdapter.notifyDataSetChanged();
		            	
		            	// Positions the list at the last inserted letter, which sits just above
		            	// the letters shown before. Receiving 4 letters selects index 3.
		            	mListView.setSelection(list.size()-1);
					}
					PostsManager.getInstance().UpdateLetterInfo(MediaManager.getInstance(), data.getInfo().getUserinfo());
				}else{
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = data.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			case TIMEOUT:
				if(isAdded()){
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
			default:
				break;
			}

			//复位网络标识
			isHeaderConnect = false;
			mLayout.onHeaderRefreshComplete();
			break;
		case CONNECT_SENDLETTER:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				ReportResponseBean data = gson.fromJson(content, ReportResponseBean.class);
				if(data.getError() == 0){
					// The sent letter is built locally with only sender, content and owner set. It
					// goes to the adapter's temporary data and not to mLetterList, so it takes no
					// part in the did and time values used by later requests.
					LetterDto item = new LetterDto();
					AccountCenter account = AccountCenter.getInstance();
					item.setSenduser(account.getDynamicUid());
					item.setContent(params.get("content"));
					item.setOwner(true);
					mAdapter.addTemporaryData(item);
					mAdapter.notifyDataSetChanged();
				}else{
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = data.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			case TIMEOUT:
				if(isAdded()){
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
			default:
				break;
			}
			// Progress is turned off after every outcome, matching the PROGRESSON sent when the
			// button was pressed.
			DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_PROGRESSOFF);
			break;
		case CONNECT_HAVENEWLETTER:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				ReportInfoResponseMod data = gson.fromJson(content, ReportInfoResponseMod.class);
				if(data.getError() == 0){
					// A positive unread count switches the activity's new-letter indicator on; any
					// other count switches it off.
					if(data.getInfo().getCount() > 0){
						DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NEWLETTERON);
					}else{
						DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NEWLETTEROFF);
					}					
				}else{
					if(isAdded()){
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = data.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
					}
				}
				break;
			case TIMEOUT:
				if(isAdded()){
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
			default:
				break;
			}
			break;
		}
	}
	
	@Override
	public void onFooterRefresh(PullToRefreshLayout view) {
		// While a footer request is pending, another pull only ends the spinner.
		if(isFooterConnect)
			mLayout.onFooterRefreshComplete();
		else{
			//第一次连接
			if(mLetterList.size() == 0){
				if(isTopConnect)
					mLayout.onFooterRefreshComplete();
				else{
					getTop();
					mLayout.onFooterRefreshComplete();
					isTopConnect = true;
				}
			}else{
				int size = mLetterList.size();
	    		if(size>0){
	    			String[] did = null;
		    		// Sends the same newest-ten ids and newest time as the timer task, so a pull
		    		// and a poll build identical requests.
		    		did = new String[(size>10?10:size)];
		    		int max = size-1;
		    		for(int i=0;i<10 && i<size;i++){
		    			did[i] = mLetterList.get(max-i).get_id();
		    		}
		    		getNew(mLetterList.get(max).getTime(), did);
		    	}
	    		isFooterConnect = true;
			}
		}
	}
	@Override
	public void onHeaderRefresh(PullToRefreshLayout view) {
    		if(isHeaderConnect)
    			mLayout.onHeaderRefreshComplete();
    		else{
    			//第一次连接
    			if(mLetterList.size() == 0){
    				if(isTopConnect)
    					mLayout.onHeaderRefreshComplete();
    				else{
    					getTop();
    					mLayout.onHeaderRefreshComplete();
    					isTopConnect = true;
    				}
    			}else{
    				int size = mLetterList.size();
    	    		if(size>0){
    		    		String[] did = null;
    		    		did = new String[(size>10?10:size)];
    		    		// The header uses the oldest end instead. With 15 letters it sends the ids
    		    		// at indices 0 to 9 and the time of index 0.
    		    		for(int i=0;i<10 && i<size;i++){
    		    			did[i] = mLetterList.get(i).get_id();
    		    		}
    		    		getOld(mLetterList.get(0).getTime(), did);
    		    	}
    	    		isHeaderConnect = true;
    			}
    		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.letter_iv_otherHead:
		case R.id.letter_iv_userHead:
			//查看别的好友。
			int position = (Integer) v.getTag();
			String uid;
			// Positions at or past the end of mLetterList are treated as the current user's own
			// letters, so their own uid is used.
			if(mLetterList.size() > position){
				LetterDto dto= mLetterList.get(position);
				uid = dto.getSenduser();
			}else{
				AccountCenter account = AccountCenter.getInstance();
				uid = account.getDynamicUid();
			}
			Bundle bundle = new Bundle();
			bundle.putString(DynamicSpaceFragment.USER_ID, uid);
			mListener.onArticleSelected(this, DynamicActivity.FRAGMENT_SPACE, bundle, false);
			break;
		case R.id.letter_btn_send:
			if(mTargetUser != null){
				// The input is cleared before the request, and the text travels in params so the
				// response can show it.
				String data = mEdtInput.getText().toString();
				if(isLegal(data)){
					mEdtInput.setText("");
					sendLetter(data);
					DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_PROGRESSON);
				}else{
					Message msg =new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_emptyInput);
					DynamicActivity.getHandler().sendMessage(msg);
				}
			}
		// The send case has no break, so it falls into default, which only breaks.
		default:
			break;
		}
	}

	private boolean isLegal(String content){
		// Only null and the empty string are rejected; whitespace-only text is still sent.
		return !(content == null || content.equals(""));
	}
	@Override
	public void onDestroyView() {
		// Cancelling the task and its Timer stops the polling requests and the thread once the
		// view is gone.
		if(task != null){
			task.cancel();
			timer.cancel();
		}
		// Returns the activity to normal mode, undoing the conversation mode set in init_title.
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);
		super.onDestroyView();
	}
}
