/*
 * Shows one post as the header of a list with its replies below, loads those replies from the
 * server in batches, posts new replies and toggles the current user's like on the post.
 * onCreateView reads the post from the arguments, builds the header through init_Header, binds
 * mReplyList to the adapter and asks for the first batch. Later batches are requested by
 * refreshData when the list is scrolled to its end or after a reply is accepted. All three
 * requests report back to onHttpResponse, which tells them apart by the tag sent with each request
 * and updates the shared reply list, the header views in mPostsHolder and the busy flags.
 * Progress, toasts and the title mode are not set here but sent as messages to the DynamicActivity
 * handler.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.DynamicImgTableAdapter;
import com.welvorix.cloudlife.adapter.DynamicReplyAdapter;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsReplyMod;
import com.welvorix.cloudlife.mod.PostsReplyResponseMod;
import com.welvorix.cloudlife.mod.PostsResponseMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.cloudlife.util.GetMsgListParam;
import com.welvorix.cloudlife.util.JsonUtil;
import com.welvorix.cloudlife.util.Time2TextUtil;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.DpLog;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The fragment is its own click, scroll, item click and HTTP response listener, so every callback
 * below lands on this one instance and shares its fields.
 */
public class DynamicReplyFragment extends BaseDynamicFragment implements View.OnClickListener,HttpConnectionClient.OnHttpResponseListener,
	AbsListView.OnScrollListener, AdapterView.OnItemClickListener{
	/**
	 * Tags passed with each HTTP request; onHttpResponse switches on them to tell a reply batch, a
	 * sent reply and a like toggle apart.
	 */
	private final int CONNECT_GETREPLYPOSTS = 221;
	private final int CONNECT_SENDREPLYMSG = 222;
	private final int CONNECT_SETGOOD = 223;
	
	/**
	 * Argument key under which onCreateView expects the serialized PostsMod to display.
	 */
	public static final String DYNAMIC_SPACE_MOD = "spaceMod";
	public static final String DYNAMIC_SPACE_ENTER = "spaceEnter";
	
	
	private ListView mLvReplyList = null;
	private ImageButton mBtnSend = null;
	private EditText mEdtContent = null;
	private DynamicReplyAdapter mAdapter = null;
	
	private PostsManager mPostsManager = null;
	private MediaManager mBitmapManager = null;
	private PostsMod mPosts = null;
	
	
	/**
	 * Set when a reply batch request goes out and cleared when its response arrives, whatever the
	 * result, so scroll events that come in between do not start a second fetch.
	 */
	private boolean isOnGetPosts = false;
	/**
	 * Same guard for sendReply, cleared after its response has been turned into a toast.
	 */
	private boolean isReplySending = false;
	
	/**
	 * The same list instance is handed to DynamicReplyAdapter, so adding to or clearing it here
	 * changes what the list shows once notifyDataSetChanged is called.
	 */
	private List<PostsReplyMod> mReplyList = null;
	
	/**
	 * Holds the header views built by init_Header so response handlers can refresh the author,
	 * like count and reply count without looking them up again.
	 */
	private PostsViewHolder mPostsHolder = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dynamic_reply_fragment, container, false);
		
		DPMyLog.print(Log.VERBOSE, "Tamsin", "dynamic reply fragment onCreate()...");
		
		Bundle bundle = getArguments();
		mPostsManager = PostsManager.getInstance();
		mBitmapManager = MediaManager.getInstance();
		mLvReplyList = (ListView)rootView.findViewById(R.id.reply_Lv_replyPosts);
		mBtnSend = (ImageButton)rootView.findViewById(R.id.reply_btn_send);
		mEdtContent = (EditText)rootView.findViewById(R.id.reply_edt_content);
		mPosts = (PostsMod)bundle.getSerializable(DYNAMIC_SPACE_MOD);
		// Without a post, no adapter or listeners are set and only DYNAMIC_REQUEST_SHOWTOAST is sent.
		// onDestroyView checks for the nulls this leaves.
		if(null != mPosts){
			View itemView = inflater.inflate(R.layout.item_dynamic_info, mLvReplyList, false);
			init_Header(inflater, itemView, mPosts);
			// The header takes list position 0, which is why onItemClick subtracts one from the
			// position before indexing mReplyList.
			mLvReplyList.addHeaderView(itemView);
			
			// The field outlives the view, and onDestroyView empties it, so the size check below
			// fetches the first batch again each time the view is rebuilt.
			if(null == mReplyList){
				mReplyList = new ArrayList<PostsReplyMod>();
			}
			mAdapter = new DynamicReplyAdapter(getActivity(), mPostsManager, mBitmapManager, mLvReplyList, mReplyList);
			mLvReplyList.setAdapter(mAdapter);
			
			mLvReplyList.setOnScrollListener(this);
			mLvReplyList.setOnItemClickListener(this);
			if(0 == mReplyList.size()){
				getTopReply();
			}
		}
		else{
			Message msg = new Message();
			msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
			msg.obj = getString(R.string.dynamic_noSuchPost);
			DynamicActivity.getHandler().sendMessage(msg);
		}
		
		mBtnSend.setOnClickListener(this);
		
		// Sent in both branches to put the activity into its reply mode with the dynamic_reply
		// title; onDestroyView sends DYNAMIC_REQUEST_NORMALMOD to leave it.
		Message msg = new Message();
		msg.what = DynamicActivity.DYNAMIC_REQUEST_CONVERSATIONMOD;
		msg.obj = getResources().getString(R.string.dynamic_reply);
		DynamicActivity.getHandler().sendMessage(msg);
		return rootView;
	}
	
	/**
	 * 从服务器取第一批回复到该帖子的留言
	 */
	private void getTopReply(){
		// Returns without a request while a batch is still pending; the flag is cleared only in
		// onHttpResponse.
		if(isOnGetPosts){
			return;
		}
		// Differs from getNewReply only in its newid and sort values and in turning the progress
		// indicator on, which onHttpResponse turns off again.
		Map<String,String> map=new HashMap<String,String>();
		map.put("tid", mPosts.getTid());
		map.put("uid", mPosts.getAuthorid());
		map.put("newid", "0");
		map.put("sort", "5");
		
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/detailTopic", 
				map, HttpConnectionClient.HttpMethod.POST, CONNECT_GETREPLYPOSTS, this);
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_PROGRESSON);
		isOnGetPosts = true;
	}
	
	/**
	 * 从服务器取最后一条已有回复之后的留言
	 */
	private void getNewReply(){
		if(isOnGetPosts){
			return;
		}
		Map<String,String> map=new HashMap<String,String>();
		map.put("tid", mPosts.getTid());
		map.put("uid", mPosts.getAuthorid());
		// Takes newid from the _id of the last reply held, so this runs only when mReplyList has
		// entries, a choice refreshData makes. With held ids ending at 57, newid is "57".
		map.put("newid", ""+mReplyList.get(mReplyList.size() - 1).get_id());
		map.put("sort", "1");
		// A fresh random integer goes with every request, so two requests for the same newid still
		// carry different parameters.
		map.put("random",""+new Random().nextInt());
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/detailTopic", 
				map, HttpConnectionClient.HttpMethod.POST, CONNECT_GETREPLYPOSTS, this);
		isOnGetPosts = true;
	}
	
	
	/**
	 * Posts replyContent as a type 1 comment on the post under the signed-in user's dynamic uid;
	 * while a send is pending further calls are dropped, and the list is refreshed only after the
	 * server accepts the reply.
	 */
	private void sendReply(String replyContent){
		if(isReplySending){
			return;
		}
		AccountCenter userInfo = AccountCenter.getInstance();
		Map<String,String> map=new HashMap<String,String>();
		map.put("tid", mPosts.getTid());
		map.put("type", "1");
		map.put("uid", userInfo.getDynamicUid());
		map.put("content", replyContent);
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/comment", 
				map, HttpConnectionClient.HttpMethod.POST, CONNECT_SENDREPLYMSG, this);
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_PROGRESSON);
		isReplySending = true;
	}

	/**
	 * Fills the header row from postsMod and from the author found through PostsManager, then
	 * stores its updatable views in mPostsHolder; clicks on the avatar, name and like count are
	 * routed to onClick in this fragment.
	 */
	private void init_Header(LayoutInflater inflater, View convertView, PostsMod postsMod){
		PostsViewHolder postsHolder = new PostsViewHolder();
		postsHolder.headimg = (ImageView) convertView.findViewById(R.id.dynamic_iv_headImg);
		postsHolder.userName = (TextView) convertView.findViewById(R.id.dynamic_tv_userName);
		final TextView content = (TextView) convertView.findViewById(R.id.dynamic_tv_content);
		final GridView imgTable = (GridView)convertView.findViewById(R.id.dynamic_gv_imgTable);
		final ImageView singleImg = (ImageView)convertView.findViewById(R.id.dynamic_iv_singleImg);
		postsHolder.good = (TextView)convertView.findViewById(R.id.dynamic_tv_good);
		postsHolder.comment = (TextView)convertView.findViewById(R.id.dynamic_tv_reply);
		TextView time = (TextView)convertView.findViewById(R.id.dynamic_tv_time);
		DynamicImgTableAdapter adapter = new DynamicImgTableAdapter(inflater, mBitmapManager, imgTable);

		final PostsUserMod postsUser = mPostsManager.getPostsUserManager().findPostsUserById(postsMod.getAuthorid());
		String headUrl = postsUser.getHeadimg();
		// An empty head URL falls back to the bundled default_avatar instead of asking
		// MediaManager to load it.
		if(headUrl.equals("")){
			postsHolder.headimg.setImageResource(R.drawable.default_avatar);
		}
		else{
			mBitmapManager.setImageSrc(headUrl, MediaDao.MediaUse.DYNAMIC_HEAD, postsHolder.headimg, null);
		}
		// Zero URLs hide both image views, one URL goes to singleImg, and two or more fill the
		// grid with at most three columns: 2 URLs give 2 columns, 5 URLs give 3.
		final String[] urls = postsMod.getUrls();
		if(0 != urls.length){
			if(1 == urls.length){
				MediaManager.getInstance().setImageSrc(urls[0], MediaDao.MediaUse.DYNAMIC_PIC_SMALL, singleImg, null);
				imgTable.setVisibility(View.GONE);
				singleImg.setVisibility(View.VISIBLE);
			}
			else{
				adapter.setArgume(urls);
				imgTable.setNumColumns(urls.length < 3? urls.length : 3);
				imgTable.setVisibility(View.VISIBLE);
				singleImg.setVisibility(View.GONE);
			}
		}
		else{
			imgTable.setVisibility(View.GONE);
			singleImg.setVisibility(View.GONE);
		}
		imgTable.setAdapter(adapter);
		// Tapping a grid cell opens DynamicImagePagerFragment as a dialog over all the post's
		// URLs, starting at the tapped position.
		imgTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DynamicImagePagerFragment dialog = new DynamicImagePagerFragment();
				Bundle bundle = new Bundle();
				bundle.putStringArray(DynamicImagePagerFragment.DYNAMIC_IMAGE_ARRAY, urls);
				bundle.putInt(DynamicImagePagerFragment.DYNAMIC_IMAGE_POSITION, position);
				dialog.setArguments(bundle);
				dialog.show(getFragmentManager(), "dialog");
				
			}
		});
		content.setText(postsMod.getContent());
		postsHolder.userName.setText(postsUser.getNickname());
		// The like count shown is the length of the uid array from getGood; the icon beside it
		// follows isGood.
		postsHolder.good.setText(""+postsMod.getGood().length);
		Context context = inflater.getContext();
		if(postsMod.isGood()){
			Drawable drawableOn = context.getResources().getDrawable(R.drawable.info_btn_good_selected);
			drawableOn.setBounds(0, 0, drawableOn.getIntrinsicWidth(), drawableOn.getIntrinsicHeight());
			postsHolder.good.setCompoundDrawables(drawableOn, null, null, null);
		}
		else{
			Drawable drawableOn = context.getResources().getDrawable(R.drawable.info_btn_good_normal);
			drawableOn.setBounds(0, 0, drawableOn.getIntrinsicWidth(), drawableOn.getIntrinsicHeight());
			postsHolder.good.setCompoundDrawables(drawableOn, null, null, null);
		}
		postsHolder.comment.setText(""+postsMod.getComment());
		postsHolder.headimg.setOnClickListener(this);
		postsHolder.good.setOnClickListener(this);
		postsHolder.userName.setOnClickListener(this);
		// If the post time cannot be parsed, the stack trace is printed and the time view keeps
		// the text from its layout.
		try {
			time.setText(Time2TextUtil.formatDisplayTime(postsMod.getTime(), "HH:mm yyyy/MM/dd"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		mPostsHolder = postsHolder;
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.reply_btn_send:
			String replyStr = mEdtContent.getText().toString();
			DPMyLog.print(Log.VERBOSE, "MainActivity", replyStr);
			// Only spaces are stripped for the emptiness check, so input made of spaces alone is
			// refused with a toast; the field is cleared afterwards in either case.
			if(replyStr.replace(" ", "").equals("")){
				Message msg = new Message();
				msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
				msg.obj = getString(R.string.dynamic_emptyReply);
				DynamicActivity.getHandler().sendMessage(msg);
			}
			else{
				//发送消息
				sendReply(replyStr);
			}
			mEdtContent.setText("");
			break;
		case R.id.dynamic_iv_headImg:
			jumpToSpaceFragment();
			break;
		case R.id.dynamic_tv_userName:
			jumpToSpaceFragment();
			break;
		case R.id.dynamic_tv_good:
			sendGood();
			break;
		default:
			break;
		}
	}
	/**
	 * Opens the space fragment for the post's author; both the avatar and the name click lead
	 * here.
	 */
	private void jumpToSpaceFragment(){
		Bundle bundle = new Bundle();
		bundle.putString(DynamicSpaceFragment.USER_ID, mPosts.getAuthorid());
		startFragment(this, DynamicActivity.FRAGMENT_SPACE, bundle, false);
	}
	/**
	 * Asks the server to like the post when isGood is false (type 1) or to unlike it when true
	 * (type 0); the local like state changes only once the CONNECT_SETGOOD response comes back,
	 * and no progress message is sent here.
	 */
	private void sendGood(){
		AccountCenter userInfo = AccountCenter.getInstance();
		String uid = userInfo.getDynamicUid();
		PostsMod mod = mPosts;
		Map<String,String> map=new HashMap<String,String>();
		map.put("uid", ""+uid);
		map.put("tid", ""+mod.getTid());
		if(mod.isGood()){
			map.put("type", "0");
		}
		else{
			map.put("type", "1");
		}
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/good", 
				map, HttpConnectionClient.HttpMethod.POST, CONNECT_SETGOOD, this);
	}
	
	@Override
	public void onHttpResponse(int tagConnectId, HttpConnectionClient.HttpErrorCode result, String response,
			Map<String, String> urlParams) {
		// DYNAMIC_REQUEST_PROGRESSOFF is sent for every response, including like responses, whose request never
		// sent DYNAMIC_REQUEST_PROGRESSON.
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_PROGRESSOFF);
		AccountCenter userInfo = AccountCenter.getInstance();
		switch(tagConnectId){
		case CONNECT_GETREPLYPOSTS:
			switch(result){
			case SUCCESS:
				// The current user's dynamic uid is passed to the parser together with the
				// response body.
				PostsReplyResponseMod responseMod = 
				JsonUtil.parsePostsReplyJson(response, userInfo.getDynamicUid());
				if(0 == responseMod.getError()){
					
					mPostsManager.UpdateReplyInfo(mBitmapManager, responseMod);
					List<PostsReplyMod> replyList = responseMod.getObjs();
					if(null != replyList && replyList.size() > 0){
						// A batch is appended only when its last id differs from the last id held:
						// with held ids ending at 57, a batch ending at 57 adds nothing, while one
						// ending at 60 is appended in full.
						if(mReplyList.size() == 0 || mReplyList.get(mReplyList.size() - 1).get_id() 
								!= replyList.get(replyList.size() - 1).get_id()){
							
							mReplyList.addAll(responseMod.getObjs());
							mAdapter.notifyDataSetChanged();
							
							// The header is refreshed from the topic and main user in the response
							// only when replies were appended.
							PostsViewHolder itemHolder = mPostsHolder;
							PostsMod postsMod = responseMod.getTopic();
							final PostsUserMod postsUser = responseMod.getMainuser();
							String headUrl = postsUser.getHeadimg();
							if(headUrl.equals("")){
								itemHolder.headimg.setImageResource(R.drawable.default_avatar);
							}
							else{
								mBitmapManager.setImageSrc(headUrl, MediaDao.MediaUse.DYNAMIC_HEAD, itemHolder.headimg, null);
							}
							itemHolder.userName.setText(postsUser.getNickname());
							itemHolder.good.setText("" + postsMod.getGood().length);
							itemHolder.comment.setText("" + postsMod.getComment());
						}
						// A null or empty batch skips this, leaving the input hint unchanged.
						if(mReplyList.size() > 0){
							mEdtContent.setHint(R.string.dynamic_saySomething);
						}
						else{
							mEdtContent.setHint(R.string.dynamic_sofa);
						}
					}
				}
				else{
					// Any error other than 1 also drops the post from PostsManager; every nonzero
					// error shows the server's what text as a toast.
					if(1 != responseMod.getError()){
						PostsManager.getInstance().removePostsById(mPosts.getTid());
					}
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = responseMod.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			case TIMEOUT:
				// isAdded guards getString, which needs the fragment attached to its activity.
				if(isAdded()){
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}
			// Cleared after every result, including TIMEOUT and other failures, so the next scroll
			// can try again.
			isOnGetPosts = false;
			break;
		case CONNECT_SENDREPLYMSG:
			String toastMsg = "";
			switch(result){
			case SUCCESS:
				ReportResponseBean replyResponce = JsonUtil.parseServiceAnswer(response);
				
				if(0 == replyResponce.getError()){
					if(isAdded()){
						toastMsg = getString(R.string.dynamic_replySuccess);
						// After an accepted reply, refreshData asks for replies newer than the
						// last held, or for the first batch when none are held, so the list can
						// pick up the new reply.
						refreshData();
					}
				}
				else{
					toastMsg = replyResponce.getWhat();
				}
				break;
			case TIMEOUT:
				if(isAdded()){
					toastMsg = getString(R.string.dynamic_timeOut);
				}
				break;
			default:
				break;
			}
			// A toast message is sent for every reply response, with empty text when the fragment
			// is detached or the result is neither SUCCESS nor TIMEOUT; isReplySending is cleared
			// last so a new send may start.
			Message msg = new Message();
			msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
			msg.obj = toastMsg;
			DynamicActivity.getHandler().sendMessage(msg);
			isReplySending = false;
			break;
		case CONNECT_SETGOOD:
			switch(result){
			case SUCCESS:
				PostsResponseMod goodResponce = GetMsgListParam.parsePostsJson(response, userInfo.getDynamicUid());
				if(0 == goodResponce.getError()){
					// Type and uid are read back from the request's own parameters, so the update
					// follows what was asked rather than the current like state.
					int type = Integer.parseInt(urlParams.get("type"));
					String pid = urlParams.get("tid");
					// The post is looked up again in PostsManager by tid; when it is not found,
					// onHttpResponse returns at once.
					PostsMod mod = mPostsManager.findPostsModById(pid);
					if (mod == null) {
						DpLog.d("findPostsModById(String) return null, the method will do nothing and return soon.");
						return;
					}
					String[] goods = mod.getGood();
					String uid = urlParams.get("uid");
					int len = goods == null ? 0 : goods.length;
					boolean isOnGood = false;

					for(String tmp : goods){
						if(tmp.equals(uid)){
							isOnGood = true;
						}
					}
					// With goods {"a","b"}, uid "c" and type 1 the list becomes {"a","b","c"} and
					// isGood true; with uid "b" and type 0 it becomes {"a"} and isGood false. When
					// the list already matches the request, break leaves the result switch and the
					// header is not touched.
					if(type == 1 && !isOnGood){//点赞但是列表中没有
						String[] tmp = new String[len + 1];
						System.arraycopy(goods, 0, tmp, 0, len);
						tmp[len] = uid;
						mod.setGood(tmp);
						mod.setGood(true);
					}
					else if(type == 0 && isOnGood){
						String[] tmp = new String[len - 1];
						int pos = 0;
						for(String item : goods){
							if (!item.equals(uid)) {
								tmp[pos++] = item;
							}
						}
						mod.setGood(tmp);
						mod.setGood(false);
					}else{
						break;
					}

					// The header icon and count are redrawn from the updated mod only while the
					// fragment is attached.
					if(isAdded()){
						PostsViewHolder itemHolder = mPostsHolder;
						if(mod.isGood()){
							Drawable drawableOn = getResources().getDrawable(R.drawable.info_btn_good_selected);
							drawableOn.setBounds(0, 0, drawableOn.getIntrinsicWidth(), drawableOn.getIntrinsicHeight());
							itemHolder.good.setCompoundDrawables(drawableOn, null, null, null);
						}
						else{
							Drawable drawableOn = getResources().getDrawable(R.drawable.info_btn_good_normal);
							drawableOn.setBounds(0, 0, drawableOn.getIntrinsicWidth(), drawableOn.getIntrinsicHeight());
							itemHolder.good.setCompoundDrawables(drawableOn, null, null, null);
						}
						itemHolder.good.setText(""+mod.getGood().length);
					}
				}
				else{
					if(isAdded()){
						Message m = new Message();
						m.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
						m.obj = goodResponce.getWhat();
						DynamicActivity.getHandler().sendMessage(m);
					}
				}
				break;
			case TIMEOUT:
				if(isAdded()){
					Message m = new Message();
					m.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					m.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(m);
				}
				break;
			default:
				break;
			}
			break;
		}
		
	}

	/**
	 * 滑动停止时处理回复列表
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads more once scrolling stops with the list away from its first position and the last
		// visible row within two of the end: with the header and 10 replies getCount is 11, so a
		// last visible position of 9 or more calls refreshData.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
			//滑到底部后自动加载
			if (view.getFirstVisiblePosition() != 0 && view.getLastVisiblePosition() >= view.getCount() - 2){
				DPMyLog.print(Log.VERBOSE, "MainActivity", "onScrollStateChanged " + isOnGetPosts);
				refreshData();
			}
		}
		
	}
	/**
	 * Picks getTopReply for an empty list and getNewReply otherwise, since getNewReply needs a
	 * last reply to take its id from.
	 */
	private void refreshData(){
		if(0 == mReplyList.size()){
			getTopReply();
		}
		else{
			getNewReply();
		}
	}
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		
	}
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		if(0 == position){
			return;
		}
		// The tapped reply's own uid, not the post author's, opens that user's space fragment.
		PostsReplyMod reply = mReplyList.get(position - 1);
		String uid = reply.getUid();

		Bundle bundle = new Bundle();
		bundle.putString(DynamicSpaceFragment.USER_ID, uid);
		startFragment(this, DynamicActivity.FRAGMENT_SPACE, bundle, false);

	}
	@Override
	public void onDestroyView() {
		// list and adapter stay null when the post was missing
		if(null != mReplyList){
			mReplyList.clear();
		}
		if(null != mAdapter){
			// The adapter is told about the emptied list so it keeps no rows from the old view.
			mAdapter.notifyDataSetChanged();
		}
		// DYNAMIC_REQUEST_NORMALMOD is sent before the view is torn down.
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);
		super.onDestroyView();
	}


	/**
	 * Only the header views that response handlers change later; content, images and time are set
	 * once in init_Header.
	 */
	private class PostsViewHolder{
		ImageView headimg;
		TextView userName;
		TextView good;
		TextView comment;
	}
}
