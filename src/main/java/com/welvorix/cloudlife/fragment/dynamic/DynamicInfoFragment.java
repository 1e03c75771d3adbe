/*
 * Shows a scrollable feed of posts from the dynamic web service and lets the user like, comment,
 * open an author's space, follow an author or delete their own post. Each network request goes
 * through AsyncManager with one of the CONNECT_* flags, and onHttpResponse switches on that flag
 * to merge results into the shared PostsManager list and push the list into the adapter. The
 * isHeaderConnect, isFooterConnect and isGoodConnect flags keep a second request of the same kind
 * from starting while one is pending. A Timer started in onCreateView polls every five minutes for
 * new posts and reveals a button whose tap reloads either the top page or only the newer posts.
 * The list's scroll position is kept in a static field across view recreation.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.DynamicListAdapter;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnImageTableClickListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnOtherClickListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnSpaceEnterListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.OnTextViewClickListener;
import com.welvorix.cloudlife.adapter.DynamicListAdapter.TextViewSwitch;
import com.welvorix.cloudlife.application.DP600Application;
import com.welvorix.cloudlife.fragment.dynamic.NickNameInputFragment.OnNickNameResultListener;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsResponseMod;
import com.welvorix.cloudlife.mod.PostsUpdateResponseMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.mod.ReportInfoResponseMod;
import com.welvorix.cloudlife.presenter.LoadingDialogPresenter;
import com.welvorix.cloudlife.presenter.dynamic.DynamicInfoDataPresenter;
import com.welvorix.cloudlife.presenter.dynamic.DynamicPresenter;
import com.welvorix.cloudlife.presenter.listview.PostsListObserver;
import com.welvorix.cloudlife.presenter.listview.PostsListObserver.Direction;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.cloudlife.util.GetMsgListParam;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView.OnHeaderRefreshListener;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader.FlexibleState;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient;
import com.welvorix.lib.async.HttpConnectionClient.HttpErrorCode;
import com.welvorix.lib.async.HttpConnectionClient.OnHttpResponseListener;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.DpLog;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment itself is handed to the adapter as its click listeners, so taps on a row's images,
 * like and comment texts, avatar area and menu all come back to the callbacks below.
 */
public class DynamicInfoFragment extends BaseDynamicFragment implements OnClickListener, OnHttpResponseListener,
		OnImageTableClickListener, OnItemClickListener, OnTextViewClickListener, OnScrollListener,
		OnSpaceEnterListener, OnOtherClickListener, OnActionReceiveListener {

	private final String TAG = "DynamicInfoFragment";

	/**
	 * Static so it survives this fragment instance. onDestroyView fills it unless the activity is
	 * finishing, and init_ListView applies it once and then clears it.
	 */
	private static Parcelable mListViewSaver = null; // 用于保存listView位置

	private FlexibleListView mListView = null;

	private DynamicListAdapter mAdapter = null;
	private ImageView mIvNoContent = null;
	private Button mBtnNewPosts = null;

	private PostsManager mPostsManager = null;
	private DynamicInfoDataPresenter mDataPresenter = null;
	private LoadingDialogPresenter mDialogPresenter = null;

	private TimerTask task = null;
	private Timer timer = null;
	/**
	 * Set when a poll reports more than 10 new posts. The next top-page response then empties the
	 * manager's list before merging, and the new-posts button calls getTopPosts instead of
	 * getNewestPosts.
	 */
	private boolean isClearAllPosts = false;

	/**
	 * Request tags: each is passed to excuteHttpConnect and handed back as the flag in
	 * onHttpResponse to pick the branch, so the values only need to be distinct.
	 */
	private final int CONNECT_GETTOPPOSTS = 211;
	private final int CONNECT_GETNEWPOSTS = 212;
	private final int CONNECT_GETOLDPOSTS = 213;
	private final int CONNECT_SETGOOD = 214;
	private final int CONNECT_HAVENEWPOSTS = 215;
	private final int CONNECT_HAVENEWLETTER = 216;
	private final int CONNECT_FOLLOW = 217;
	/**
	 * In-flight guards: header covers top and newer fetches, footer covers older fetches, good
	 * covers like toggles. Each is cleared in its response branch, whatever the outcome.
	 */
	private boolean isHeaderConnect = false;
	private boolean isGoodConnect = false;
	private boolean isFooterConnect = false;
	private boolean isFirstCreate = true;
	/**
	 * Set when an older-posts page comes back with no entries. It blocks further bottom loads
	 * until a top reload that clears all posts resets it.
	 */
	private boolean isFooterEnd = false;

	// 用于Presenter与和Fragment交互
	private PostsListObserver mObserver = new PostsListObserver() {

		@Override
		public void notifyNewPostsList(Direction dir, List<PostsMod> list) {
			if (isAdded()) {
				mAdapter.setList(list);
				mAdapter.notifyDataSetChanged();
				if (list.size() == 0) {
					mListView.setVisibility(View.GONE);
					mIvNoContent.setVisibility(View.VISIBLE);
				}
			}
		}

		@Override
		public void notifyGood(int position, PostsMod posts) {
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.dynamic_info_fragment, container, false);

		mPostsManager = PostsManager.getInstance();

		mListView = (FlexibleListView) content.findViewById(R.id.dynamic_lv_list);
		mIvNoContent = (ImageView) content.findViewById(R.id.dynamic_lv_none_content);
		mBtnNewPosts = (Button) content.findViewById(R.id.dynamic_btn_newPosts);
		mBtnNewPosts.setOnClickListener(this);

		// Must run before init_ListView, which may open the loading dialog through
		// mDialogPresenter. init_ListView in turn must run before the refresh, which reads
		// mAdapter.
		init_presenter();
		init_ListView(mListView);

		// 刷新数据
		if (isFirstCreate && !isHeaderConnect) {
			// Refreshes on view creation unless a header request is still pending. The call picks
			// a top or newer-posts fetch from the adapter's current count.
			continueRefreshHeadData();
			isFirstCreate = true;
		}

		// 开启定时
		startCountDownForUpdatePosts();

		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);
		// A clickable root consumes touches, so taps on empty areas do not fall through to views
		// beneath this fragment.
		content.setClickable(true);
		return content;
	}

	private void init_presenter() {
		mDataPresenter = new DynamicInfoDataPresenter();

		mDialogPresenter = new LoadingDialogPresenter();

		mDataPresenter.setOnActionReceiveListener(this);

		mDataPresenter.setObserver(mObserver);
	}

	/**
	 * Builds the pull-down header and an adapter over the manager's cached posts, then wires
	 * scrolling and pull-to-refresh. If the cache is empty it hides the list and shows a wait
	 * dialog, which the first top-page or newer-posts response dismisses.
	 */
	private void init_ListView(final FlexibleListView listView) {
		// Used both as the list's overscroll header and, inside the refresh callback, to stop its
		// progress indicator.
		LifeMessageListHeader header = new LifeMessageListHeader(getActivity());
		listView.setOverscrollHeader(header, header);
		List<PostsMod> list = mPostsManager.getPosts();
		mAdapter = new DynamicListAdapter(getActivity(), PostsManager.getInstance(), MediaManager.getInstance(),
				listView, list, this, this, this);

		mAdapter.setOnOtherClickListener(this);

		listView.setAdapter(mAdapter);
		listView.setOnScrollListener(this);
		listView.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {

			@Override
			public boolean onPreRefresh(final FlexibleListView v) {
				// While a header request is pending, a pull starts no new request; the header is
				// simply collapsed after 2 seconds. The pending response also collapses it when it
				// arrives. true is returned in both cases.
				if (isHeaderConnect)
				{
					v.postDelayed(new Runnable() {

						@Override
						public void run() {
							v.hideFlexibleHeader();
							header.changeState(FlexibleState.PROGRESS_STOP);
						}

					}, 2 * 1000);

				} else {
					continueRefreshHeadData();
				}

				return true;
			}

		});

		if (list.size() == 0) {
			listView.setVisibility(View.GONE);
			mDialogPresenter.onShowFragment(getResources(), getFragmentManager(), "DynamicInfoFragment",
					R.string.str_pleasewait);
		}

		// Restored after setAdapter so the saved position applies to the filled list, then dropped
		// so it is used only once.
		if (mListViewSaver != null) {
			mListView.onRestoreInstanceState(mListViewSaver);
			mListViewSaver = null;
		}

	}

	/**
	 * An empty adapter asks for the top page, otherwise for posts newer than the first row. The
	 * flag is set after sending and is cleared in the matching response branch.
	 */
	private void continueRefreshHeadData() {
		if (mAdapter.getCount() == 0) {
			getTopPosts();
		} else {
			getNewestPosts();
		}

		isHeaderConnect = true;
	}

	/**
	 * First page: newid "0", sort "5", page "10". The response is merged with the same "5". All
	 * three feed requests hit /msg/info and differ only in newid and sort.
	 */
	private void getTopPosts() {
		AccountCenter account = AccountCenter.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", account.getUserName());
		params.put("cid", "" + account.getCid());
		params.put("oid", "" + account.getOid());
		params.put("newid", "0");
		params.put("sort", "5");
		params.put("page", "10");
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/msg/info", params,
				HttpConnectionClient.HttpMethod.POST, CONNECT_GETTOPPOSTS, this);
	}

	private void getNewestPosts() {
		// Row 0 holds the newest post, so its tid anchors the "newer than" request with sort "1".
		// Callers reach this only when the adapter has items.
		PostsMod mod = mAdapter.getItem(0);
		AccountCenter account = AccountCenter.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uid", account.getUserName());
		params.put("cid", "" + account.getCid());
		params.put("oid", "" + account.getOid());
		params.put("newid", mod.getTid());
		params.put("sort", "1");
		params.put("page", "10");

		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/msg/info", params,
				HttpConnectionClient.HttpMethod.POST, CONNECT_GETNEWPOSTS, this);
	}

	private void getOldestPosts() {
		// Index of the last row. For an empty adapter this is -1 and no request is sent; otherwise
		// the oldest tid is sent with sort "-1".
		int count = mAdapter.getCount() - 1;
		if (count >= 0) {
			PostsMod mod = mAdapter.getItem(count);
			AccountCenter account = AccountCenter.getInstance();
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", account.getUserName());
			params.put("cid", "" + account.getCid());
			params.put("oid", "" + account.getOid());
			params.put("newid", mod.getTid());
			params.put("sort", "-1");
			params.put("page", "10");
			AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/msg/info", params,
					HttpConnectionClient.HttpMethod.POST, CONNECT_GETOLDPOSTS, this);
		}
	}

	/**
	 * Sends type "0" when the post is already liked and "1" when it is not. The response branch
	 * reads type, tid and uid back from the params map it receives, so those keys must stay. Taps
	 * are dropped while a like is pending.
	 */
	private void sendGood(int position) {
		if (!isGoodConnect) {
			AccountCenter account = AccountCenter.getInstance();
			PostsMod mod = mAdapter.getItem(position);
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", "" + account.getDynamicUid());
			params.put("tid", "" + mod.getTid());
			if (mod.isGood()) {
				params.put("type", "0");
			} else {
				params.put("type", "1");
			}
			AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/good", params,
					HttpConnectionClient.HttpMethod.POST, CONNECT_SETGOOD, this);
			isGoodConnect = true;
		}
	}

	/**
	 * Runs on the Timer's thread. It sends the first row's tid, or "0" for an empty list, as the
	 * point to count new posts from, and sends nothing when no dynamic uid is set.
	 */
	private void checkPosts() {
		PostsMod mod = null;

		if (mAdapter.getCount() > 0) {
			mod = mAdapter.getItem(0);
		}

		AccountCenter account = AccountCenter.getInstance();
		String uid = account.getDynamicUid();
		if (uid != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("uid", "" + uid);
			params.put("cid", "" + account.getCid());
			params.put("newid", "" + (mod == null ? 0 : mod.getTid()));
			AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/unceasing", params,
					HttpConnectionClient.HttpMethod.POST, CONNECT_HAVENEWPOSTS, this);
		}
	}

	@Restructure(reason = "小纸条暂时被阉", version = "1.1.10")
	private void checkLetter() {
		AccountCenter account = AccountCenter.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		params.put("un", "" + account.getUserName());
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_LETTER_IP + "/chat/unceasing",
				params, HttpConnectionClient.HttpMethod.POST, CONNECT_HAVENEWLETTER, this);
	}

	/**
	 * Cancels any earlier task and timer first, so repeated view creations do not stack pollers.
	 * The first check comes after 300000 ms and then every 300000 ms.
	 */
	private void startCountDownForUpdatePosts() {
		if (task != null) {
			task.cancel();
			timer.cancel();
		}

		timer = new Timer();
		task = new TimerTask() {
			@Override
			public void run() {
				checkPosts();
			}
		};
		// 每5分钟检查一次新动态
		timer.schedule(task, 5 * 60 * 1000, 5 * 60 * 1000);
	}

	/**
	 * Responses that arrive while no account is logged in are dropped before any branch runs.
	 */
	@Override
	public void onHttpResponse(int flag, HttpErrorCode errorCode, String result, Map<String, String> params) {
		MediaManager manager = MediaManager.getInstance();
		AccountCenter account = AccountCenter.getInstance();
		if (account == null || !account.isLogin()) {
			return;
		}

		switch (flag) {
		// Top page: hide the empty image, then act on the server's error code. 0 merges the posts.
		// 3 asks for a nickname: on success it renames and fetches again, on cancel it asks the
		// activity to exit. 2 shows a toast and the empty image. Visibility is then set from the
		// adapter count.
		case CONNECT_GETTOPPOSTS:
			mDialogPresenter.dismiss();
			mIvNoContent.setVisibility(View.GONE);
			switch (errorCode) {
			case SUCCESS:
				PostsResponseMod mod = GetMsgListParam.parsePostsJson(result, account.getDynamicUid());
				if (mod.getError() == 0) {
					if (isClearAllPosts) {
						isClearAllPosts = false;
						isFooterEnd = false;
						mPostsManager.clearPosts();
					}
					// UpdateDynamicInfo merges the parsed page into the manager and returns the
					// full list. The third argument repeats the request's sort value.
					List<PostsMod> list = mPostsManager.UpdateDynamicInfo(manager, mod, "5");
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
					if (list.size() > 0) {
						mListView.setVisibility(View.VISIBLE);
					}
					mBtnNewPosts.setVisibility(View.GONE);
				} else if (mod.getError() == 3) {
					if (isAdded()) {
						NickNameInputFragment dialog = new NickNameInputFragment();
						dialog.setOnNickNameResultListener(new OnNickNameResultListener() {
							@Override
							public void onResult(boolean isSuccess, String newName) {
								if (isSuccess) {
									// 请求更名
									DynamicPresenter presenter = new DynamicPresenter();
									presenter.onUpdateUser(newName);
									// 重新请求获取动态数据
									continueRefreshHeadData();
								} else {
									DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_EXIT);
								}
							}
						});
						dialog.show(getFragmentManager(), "DynamicInfoFragment");
					}
				} else if (mod.getError() == 2) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = "这里什么都没有 ...";
					DynamicActivity.getHandler().sendMessage(msg);
					mIvNoContent.setVisibility(View.VISIBLE);
				}

				if (mAdapter.getCount() > 0) {
					mListView.setVisibility(View.VISIBLE);
				} else {
					mIvNoContent.setVisibility(View.VISIBLE);
				}
				break;
			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}

			// The header is collapsed and the flag cleared for every outcome, including timeouts
			// and server errors.
			mListView.hideFlexibleHeader();
			((LifeMessageListHeader) mListView.getFlexibleHeader()).changeState(FlexibleState.PROGRESS_STOP);

			isHeaderConnect = false;
			break;

		// Newer posts: 0 merges them and hides the new-posts button, 2 says nothing newer exists,
		// and any other code shows the server's message.
		case CONNECT_GETNEWPOSTS:
			mDialogPresenter.dismiss();
			switch (errorCode) {
			case SUCCESS:
				PostsResponseMod mod = GetMsgListParam.parsePostsJson(result, account.getDynamicUid());
				if (mod.getError() == 0) {
					List<PostsMod> list = mPostsManager.UpdateDynamicInfo(manager, mod, "1");
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
					mBtnNewPosts.setVisibility(View.GONE);
				} else if (mod.getError() == 2) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = "已经没有更新的了";
					DynamicActivity.getHandler().sendMessage(msg);
				} else {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = mod.getWhat();
					DynamicActivity.getHandler().sendMessage(msg);
				}
				if (mAdapter.getCount() > 0) {
					mListView.setVisibility(View.VISIBLE);
				}

				break;
			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}

			mListView.hideFlexibleHeader();
			((LifeMessageListHeader) mListView.getFlexibleHeader()).changeState(FlexibleState.PROGRESS_STOP);
			isHeaderConnect = false;
			break;

		case CONNECT_GETOLDPOSTS:
			switch (errorCode) {
			case SUCCESS:
				PostsResponseMod mod = GetMsgListParam.parsePostsJson(result, account.getDynamicUid());
				if (mod.getError() == 0) {
					List<PostsMod> list = mPostsManager.UpdateDynamicInfo(manager, mod, "-1");
					if (list.size() > 0) {
						// The list is replaced only when the merged tail differs from the
						// adapter's tail. Example: the adapter ends at tid X and the merged list
						// also ends at X, so nothing older was added and no redraw happens.
						if (!mAdapter.getItem(mAdapter.getCount() - 1).getTid()
								.equals(list.get(list.size() - 1).getTid())) {
							mAdapter.setList(list);
							mAdapter.notifyDataSetChanged();
						}
					}
					// An empty page means the bottom is reached, and scrolling stops requesting
					// more.
					if (mod.getInfo().size() == 0) {
						isFooterEnd = true;
					} else {
						isFooterEnd = false;
					}
				}

				if (mAdapter.getCount() > 0) {
					mListView.setVisibility(View.VISIBLE);
				}

				break;
			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;
			default:
				break;
			}
			isFooterConnect = false;
			break;

		case CONNECT_SETGOOD:
			switch (errorCode) {
			case SUCCESS:
				PostsResponseMod mod = GetMsgListParam.parsePostsJson(result, account.getDynamicUid());
				if (mod.getError() == 0) {
					int type = Integer.parseInt(params.get("type"));
					PostsMod posts = mPostsManager.findPostsModById(params.get("tid"));
					if (posts == null) {
						DpLog.d("findPostsModById(String) return null, "
								+ "the method will do nothing and return soon.");
						break;
					}

					// Rebuilds the liker array locally rather than refetching. Example: likers
					// [a,b], type 1, uid c gives [a,b,c] and liked true; likers [a,b], type 0, uid
					// b gives [a] and liked false.
					String[] users = posts.getGood();
					if (users == null) { // no likers yet
						users = new String[0];
					}
					String targetUid = params.get("uid");
					int length = users == null ? 0 : users.length;
					boolean isFind = false;
					for (String user : users) {
						if (user.equals(targetUid)) {
							isFind = true;
						}
					}

					// The array changes only when the state actually flips. Liking an uid already
					// listed, or unliking one that is absent, leaves it as is.
					if (type == 1 && !isFind) {
						String[] newUsers = new String[length + 1];
						System.arraycopy(users, 0, newUsers, 0, length);
						newUsers[length] = targetUid;
						posts.setGood(newUsers);
						posts.setGood(true);
					} else if (type == 0 && isFind) {
						String[] newUsers = new String[length - 1];
						int i = 0;
						for (String uid : users) {
							if (!uid.equals(targetUid)) {
								newUsers[i++] = uid;
							}
						}

						posts.setGood(newUsers);
						posts.setGood(false);
					}

					// Converts the post's list index into a child index among the visible rows,
					// the +1 offsetting one row before the adapter items. Example: index 4 with
					// first visible 2 gives child 3. That row's like text is updated in place, and
					// when no child is found the adapter is reloaded from the manager only if the
					// index is within range.
					int index = mAdapter.getList().indexOf(posts) + 1 - mListView.getFirstVisiblePosition();
					View view = mListView.getChildAt(index);
					if (view != null) {
						TextView tv = (TextView) view.findViewById(R.id.dynamic_tv_good);
						changeGoodSelect(tv, posts.isGood(), posts.getGood().length);
					} else {
						if (index >= 0 && index < mListView.getChildCount()) {
							mAdapter.setList(mPostsManager.getPosts());
							mAdapter.notifyDataSetChanged();
						}
					}

				} else {
					if (isAdded()) {
						Message msg = new Message();
						msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
						msg.obj = mod.getWhat();
						DynamicActivity.getHandler().sendMessage(msg);
					}
				}
				break;

			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;

			default:
				break;
			}
			isGoodConnect = false;
			break;

		case CONNECT_HAVENEWPOSTS:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				// A count above 10 sets isClearAllPosts, so the button reloads from the top.
				// Example: 12 sets the flag and shows the button, 3 shows it for a newer-posts
				// fetch, and 0 hides it and clears the flag.
				PostsUpdateResponseMod mod = gson.fromJson(result, PostsUpdateResponseMod.class);
				if (mod.getCount() > 0) {
					if (mod.getCount() > 10) {
						isClearAllPosts = true;
					}
					mBtnNewPosts.setVisibility(View.VISIBLE);
				} else {
					mBtnNewPosts.setVisibility(View.GONE);
					isClearAllPosts = false;
					Log.e("MainActivity", "meiyoushenmexuyaogengxinde");
				}
				break;

			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;

			default:
				break;
			}
			break;
		// 因为小纸条暂时被阉，此功能被迫暂停使用
		case CONNECT_HAVENEWLETTER:
			switch (errorCode) {
			case SUCCESS:
				Gson gson = new Gson();
				ReportInfoResponseMod mod = gson.fromJson(result, ReportInfoResponseMod.class);
				if (mod.getError() == 0) {
					if (mod.getInfo().getCount() > 0) {
						DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NEWLETTERON);
					} else {
						DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NEWLETTEROFF);
					}
				} else {
					if (isAdded()) {
						Message msg = new Message();
						msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
						msg.obj = mod.getWhat();
						DynamicActivity.getHandler().sendMessage(msg);
					}
				}
				break;

			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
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
				ReportResponseBean mod = gson.fromJson(result, ReportResponseBean.class);

				if (mod.getError() == 0) {
					// The uuid param names the author. Focus flips between 0 and 1, and following
					// also resets shield to 0. This case ends by running on into default, which
					// only breaks.
					String id = params.get("uuid");
					PostsUserMod user = mPostsManager.getPostsUserManager().findPostsUserById(id);
					user.setFocus(user.getFocus() == 0 ? 1 : 0);
					if (user.getFocus() == 1) {
						user.setShield(0);
					}
				} else {
					if (isAdded()) {
						Message msg = new Message();
						msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
						msg.obj = mod.getWhat();
						DynamicActivity.getHandler().sendMessage(msg);
					}
				}
				break;

			case TIMEOUT:
				if (isAdded()) {
					Message msg = new Message();
					msg.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					msg.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(msg);
				}
				break;

			default:
				break;
			}

		default:
			break;
		}

	}

	/**
	 * Picks the selected or normal icon and shows the count. setCompoundDrawables uses the
	 * drawable's bounds as set, so they are set to its intrinsic size first. The icon sits in the
	 * left slot.
	 */
	private void changeGoodSelect(TextView tv, boolean isGood, int number) {
		if (isAdded()) {
			Drawable right = null;
			if (isGood) {
				right = getActivity().getResources().getDrawable(R.drawable.info_btn_good_selected);
				right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
				tv.setCompoundDrawables(right, null, null, null);
			} else {
				right = getActivity().getResources().getDrawable(R.drawable.info_btn_good_normal);
				right.setBounds(0, 0, right.getIntrinsicWidth(), right.getIntrinsicHeight());
				tv.setCompoundDrawables(right, null, null, null);
			}
			tv.setText("" + number);
		}
	}

	@Override
	public void onImageTableClick(String[] imgsUrl, int position) {
		DynamicImagePagerFragment dialog = new DynamicImagePagerFragment();
		Bundle bundle = new Bundle();
		bundle.putStringArray(DynamicImagePagerFragment.DYNAMIC_IMAGE_ARRAY, imgsUrl);
		bundle.putInt(DynamicImagePagerFragment.DYNAMIC_IMAGE_POSITION, position);
		dialog.setArguments(bundle);
		dialog.show(getFragmentManager(), "dialog");
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}

	/**
	 * The like text toggles the like, and the comment text opens the reply fragment with the whole
	 * post as a serializable argument.
	 */
	@Override
	public void onTextViewClick(TextViewSwitch t, int position) {
		switch (t) {
		case TEXTVIEW_GOOD:
			sendGood(position);
			break;

		case TEXTVIEW_COMMENT:
			Bundle bundle = new Bundle();
			bundle.putSerializable(DynamicReplyFragment.DYNAMIC_SPACE_MOD, mAdapter.getItem(position));
			startFragment(this, DynamicActivity.FRAGMENT_REPLY, bundle, true);
			break;

		default:
			break;
		}
	}

	@Override
	public void onSpaceEnter(int position) {
		// Opening an author's space happens only when RELEASE_DYNAMIC is true.
		if (DP600Application.RELEASE_DYNAMIC) {
			PostsMod mod = mAdapter.getItem(position);
			Bundle bundle = new Bundle();
			bundle.putString(DynamicSpaceFragment.USER_ID, mod.getAuthorid());
			startFragment(this, DynamicActivity.FRAGMENT_SPACE, bundle, true);
		}
	}

	@Override
	public void onOtherClick(int position) {
		PostsMod post = mAdapter.getItem(position);
		AccountCenter account = AccountCenter.getInstance();
		final String postsUserId = post.getAuthorid();
		if (!postsUserId.equals(account.getDynamicUid())) {
			PostsUserMod user = mPostsManager.getPostsUserManager().findPostsUserById(postsUserId);
			String[] array = { user.getFocus() == 1 ? "取消关注" : "关注用户" };
			showOtherDialog(array, position, postsUserId, false);
		} else {
			String[] array = { "删除帖子" };
			showOtherDialog(array, position, postsUserId, true);
		}
	}

	/**
	 * Each menu has one item, so only which 0 acts: delete goes through the data presenter, follow
	 * goes through postFollow.
	 */
	private void showOtherDialog(String[] array, final int position, final String postsUserId,
			final boolean isCurrentUser) {
		new AlertDialog.Builder(getActivity()).setItems(array, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case 0:
					if (isCurrentUser) {
						mDataPresenter.onDeletePosts(position);
					} else {
						postFollow(postsUserId);
					}
					break;
				default:
					break;
				}
			}
		}).show();
	}

	/**
	 * The same request serves follow and unfollow. The CONNECT_FOLLOW branch flips the cached
	 * focus once the server accepts it.
	 */
	private void postFollow(String postsUserId) {
		AccountCenter account = AccountCenter.getInstance();
		Map<String, String> params = new HashMap<String, String>();
		params.put("uuid", postsUserId);
		params.put("id", "" + account.getDynamicUid());
		AsyncManager.getInstance().excuteHttpConnect(DpRunEnvironment.WEB_DYNAMIC_IP + "/focusu", params,
				HttpConnectionClient.HttpMethod.POST, CONNECT_FOLLOW, this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Older posts load only when scrolling has stopped with the last row visible, and only if
		// no bottom request is pending and the end has not been reached.
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
			// 判断滚动到底部
			if (view.getLastVisiblePosition() == (view.getCount() - 1)) {
				DPMyLog.print(Log.VERBOSE, "MainActivity", "getOldestPosts");
				if (!isFooterConnect && !isFooterEnd) {
					getOldestPosts();
					isFooterConnect = true;
				}
			}
		}
	}

	@Restructure(reason = "让listview的list作为副本，操作时处理原件然后再做一份副本给listview", version = "1.2.1")
	public void notifyListView() {
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * The position is saved only when the activity stays alive, so returning restores it without a
	 * reload. The poller is stopped so it does not outlive the view.
	 */
	@Override
	public void onDestroyView() {
		// 保存listview位置，返回时不刷新

		if (!getActivity().isFinishing()) {
			mListViewSaver = mListView.onSaveInstanceState();
		}

		if (task != null) {
			task.cancel();
			timer.cancel();
		}

		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dynamic_btn_newPosts:
			if (isClearAllPosts || mAdapter.getCount() == 0) {
				getTopPosts();
			} else {
				getNewestPosts();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onActionReceive(Message msg, int resultCode) {
		return false;
	}

}
