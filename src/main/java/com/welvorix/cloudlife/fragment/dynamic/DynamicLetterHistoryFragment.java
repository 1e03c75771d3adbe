/*
 * Shows the user's letter history list, fills it from the /chat/info endpoint, and checks
 * /chat/unceasing every minute for new letters. onCreateView builds the list, requests newer data
 * and starts the timer. Every request names an action code and is answered in onHttpResponse,
 * which branches on that code, updates the list held by LetterHistoryManager and hands it to the
 * adapter. The flags isHeaderConnect and isFooterConnect stop a second pull-to-refresh or
 * load-older request from starting while one is pending. onDestroyView cancels the timer that
 * onCreateView started.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.DynamicLetterHistoryAdapter;
import com.welvorix.cloudlife.listener.OnArticleSelectedListener;
import com.welvorix.cloudlife.listener.OnChildOfListItemClickListener;
import com.welvorix.cloudlife.mod.LetterHistoryDto;
import com.welvorix.cloudlife.mod.LetterHistoryResponseDto;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.mod.ReportInfoResponseMod;
import com.welvorix.cloudlife.user.LetterHistoryManager;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.cloudlife.util.DPMyLog;
import com.welvorix.cloudlife.util.VibratorUtil;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView.OnHeaderRefreshListener;
import com.welvorix.cloudlife.widget.flexiblelistview.LifeMessageListHeader;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.async.HttpConnectionClient.HttpErrorCode;
import com.welvorix.lib.async.HttpConnectionClient.HttpMethod;
import com.welvorix.lib.async.HttpConnectionClient.OnHttpResponseListener;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.jsonbeen.ReportResponseBean;
import com.welvorix.lib.media.MediaManager;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class DynamicLetterHistoryFragment extends BaseDynamicFragment implements
		OnHttpResponseListener, OnChildOfListItemClickListener {
	/**
	 * Action codes passed to excuteHttpConnect and returned as the action argument of
	 * onHttpResponse, where they select the branch that parses the reply.
	 */
	private final int CONNECT_GETTOPHISTORY = 1041;
	private final int CONNECT_GETNEWHISTORY = 1042;
	private final int CONNECT_GETOLDHISTORY = 1043;
	private final int CONNECT_DELLETTER = 1044;
	private final int CONNECT_HAVENEWLETTER = 1045;
	private FlexibleListView mListView = null;

	private DynamicLetterHistoryAdapter mAdapter = null;
	private OnArticleSelectedListener mListener = null;
	private LetterHistoryManager mLetterManager = null;
	private TimerTask task = null;
	private Timer timer = null;
	/**
	 * Set true by getNewerData and cleared by the top and new history branches, whatever the error
	 * code; while true, a pull-down only hides the header.
	 */
	private boolean isHeaderConnect = false;
	/**
	 * Guards the older-page request; only the old-history branch of onHttpResponse clears it.
	 */
	private boolean isFooterConnect = false;
	/**
	 * muserid of the conversation last opened from this list, used to skip the vibration when a
	 * refresh returns only that conversation.
	 */
	private String mLastLetter = null;

	public DynamicLetterHistoryFragment() {

	}

	/**
	 * Fails fast with a ClassCastException if the host activity cannot receive item selections.
	 */
	public void onAttach(Activity activity) {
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
		View rootView = inflater.inflate(R.layout.dynamic_letterhistory_fragment, container, false);
		mListView = (FlexibleListView) rootView.findViewById(R.id.letter_Lv_historyList);
		// The manager must be set before init_listView and getNewerData, because both read its
		// list.
		mLetterManager = PostsManager.getInstance().getLetterHistoryManager();
		init_title();
		init_listView(mListView);
		getNewerData();
		startCountDownForUpdatePosts();

		return rootView;
	}

	private void init_title() {
		// Sends the title text to the activity's handler under DYNAMIC_REQUEST_CONVERSATIONMOD.
		Message msg = new Message();
		msg.what = DynamicActivity.DYNAMIC_REQUEST_CONVERSATIONMOD;
		msg.obj = "小纸条";
		DynamicActivity.getHandler().sendMessage(msg);
	}

	private void init_listView(final FlexibleListView listView) {
		// One header instance is passed as both arguments and later cast back in hideHeader.
		final LifeMessageListHeader header = new LifeMessageListHeader(getActivity());
		listView.setOverscrollHeader(header, header);
		// 设置adapter
		ArrayList<LetterHistoryDto> list = mLetterManager
				.getLetterHistoryList();
		mAdapter = new DynamicLetterHistoryAdapter(getActivity(), MediaManager
				.getInstance(), listView, this, list);
		listView.setAdapter(mAdapter);
		// 设置下拉响应事件
		listView
				.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {

					// If a header request is already pending, no second one is sent: the header is
					// hidden after 2000 ms instead. Returns true in both cases.
					@Override
					public boolean onPreRefresh(
							final FlexibleListView v) {
						if (isHeaderConnect) {
							v.postDelayed(new Runnable() {

								@Override
								public void run() {
									v.hideFlexibleHeader();
									header
											.changeState(LifeMessageListHeader.FlexibleState.PROGRESS_STOP);
								}
							}, 2000);
						} else {
							getNewerData();
						}
						return true;
					}
				});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				List<LetterHistoryDto> list = mLetterManager
						.getLetterHistoryList();
				Bundle bundle = new Bundle();
				// The click position is offset by one, so position 1 maps to the first history
				// entry at index 0.
				String targetMUid = list.get(position - 1).getUserinfo()
						.getMuserid();
				mLastLetter = targetMUid;
				bundle.putString(DynamicLetterFragment.TARGET_RECEIVER, targetMUid);
				bundle.putBoolean(DynamicLetterFragment.TARGET_FROMLETTERHISTORY, true);
				mListener.onArticleSelected(DynamicLetterHistoryFragment.this,
						DynamicActivity.FRAGMENT_LETTER, bundle, true);
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads older entries only when scrolling stops with the last row visible and the
				// first visible row is not 0. Example: 15 rows with rows 3 to 14 showing triggers
				// the load, and the flag blocks repeats until the reply arrives.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getFirstVisiblePosition() != 0
							&& view.getLastVisiblePosition() == (view.getCount() - 1)) {
						if (!isFooterConnect) {
							getOldHistory();
							isFooterConnect = true;
						}

					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}

		});
	}

	/**
	 * An empty list gets a first page with time 0. Otherwise only entries newer than the first
	 * entry's curtime are requested.
	 */
	private void getNewerData() {
		if (mLetterManager.getLetterHistoryList()
				.size() == 0) {
			getTopHistory();
		} else {
			getNewHistory();
		}
		isHeaderConnect = true;
	}

	/**
	 * 设置计时器，定时检查是否有新纸条
	 */
	private void startCountDownForUpdatePosts() {
		// Cancels the task and the Timer's thread from an earlier onCreateView so only one check
		// runs per view.
		if (task != null) {
			// Cancelling the task and the timer stops an earlier timer thread, so only one check
			// keeps running.
			task.cancel();
			timer.cancel();
		}
		timer = new Timer();
		task = new TimerTask() {

			@Override
			public void run() {
				checkLetter();
			}
		};
		// The first check runs after 60 s and then every 60 s on the Timer thread; checkLetter
		// only queues an HTTP request.
		timer.schedule(task, 60000L, 60000L);
	}

	@Override
	public void onChildOfListItemClick(View childView, int groupPosition) {
		switch (childView.getId()) {
		case R.id.letterHistory_btn_cancel:
			mListView.hiddenRight();
			break;
		case R.id.letterHistory_btn_delete:
			delLetter(groupPosition);
			break;
		}
	}

	private void getTopHistory() {
		// Requests a page of 10 with time 0 and sort 5, for use when nothing is cached yet.
		Map<String, String> maps = new HashMap<String, String>();
		AccountCenter account = AccountCenter.getInstance();
		maps.put("uid", "" + account.getDynamicUid());
		maps.put("time", "0");
		maps.put("page", "10");
		maps.put("sort", "5");
		AsyncManager.getInstance().excuteHttpConnect(
				DpRunEnvironment.WEB_DYNAMIC_LETTER_IP + "/chat/info", maps,
				HttpMethod.POST, CONNECT_GETTOPHISTORY, this);
	}

	private void getNewHistory() {
		ArrayList<LetterHistoryDto> list = mLetterManager
				.getLetterHistoryList();
		if (list.size() > 0) {
			// The first entry's curtime is sent with sort 1 to fetch newer items. On an empty list
			// no request is sent.
			LetterHistoryDto dto = list.get(0);
			Map<String, String> maps = new HashMap<String, String>();
			AccountCenter account = AccountCenter.getInstance();
			maps.put("uid", "" + account.getDynamicUid());
			maps.put("time", "" + dto.getCurtime());
			maps.put("page", "" + 10);
			maps.put("sort", "1");
			AsyncManager.getInstance().excuteHttpConnect(
					DpRunEnvironment.WEB_DYNAMIC_LETTER_IP + "/chat/info",
					maps, HttpMethod.POST, CONNECT_GETNEWHISTORY, this);
		}
	}

	private void getOldHistory() {
		ArrayList<LetterHistoryDto> list = mLetterManager
				.getLetterHistoryList();
		if (list.size() > 0) {
			LetterHistoryDto dto = list.get(list.size() - 1); // the oldest shown
			// This uses cretime of the last entry, not curtime, together with sort -1.
			Map<String, String> maps = new HashMap<String, String>();
			AccountCenter account = AccountCenter.getInstance();
			maps.put("uid", "" + account.getDynamicUid());
			maps.put("time", "" + dto.getCretime());
			maps.put("page", "" + 10);
			maps.put("sort", "-1");
			AsyncManager.getInstance().excuteHttpConnect(
					DpRunEnvironment.WEB_DYNAMIC_LETTER_IP + "/chat/info",
					maps, HttpMethod.POST, CONNECT_GETOLDHISTORY, this);
		}
	}

	/**
	 * rid is a list index here, but the value sent as rid is that entry's muserid. The delete
	 * branch reads it back from requestData to find the row.
	 */
	private void delLetter(int rid) {
		ArrayList<LetterHistoryDto> list = mLetterManager
				.getLetterHistoryList();
		LetterHistoryDto dto = list.get(rid);
		Map<String, String> maps = new HashMap<String, String>();
		AccountCenter account = AccountCenter.getInstance();
		maps.put("uid", "" + account.getDynamicUid());
		maps.put("rid", "" + dto.getUserinfo().getMuserid());
		maps.put("time", "" + System.currentTimeMillis());
		AsyncManager.getInstance().excuteHttpConnect(
				DpRunEnvironment.WEB_DYNAMIC_LETTER_IP + "/chat/btcdel", maps,
				HttpMethod.POST, CONNECT_DELLETTER, this);
	}

	/**
	 * Runs on the Timer thread and identifies the user by user name, not by the dynamic uid used
	 * in the other requests.
	 */
	private void checkLetter() {
		Map<String, String> maps = new HashMap<String, String>();
		AccountCenter account = AccountCenter.getInstance();
		String un = account.getUserName();
		maps.put("un", "" + un);
		AsyncManager.getInstance().excuteHttpConnect(
				DpRunEnvironment.WEB_DYNAMIC_LETTER_IP + "/chat/unceasing",
				maps, HttpMethod.POST, CONNECT_HAVENEWLETTER, this);
	}

	@Override
	public void onHttpResponse(int action, HttpErrorCode errorCode,
			String response, Map<String, String> requestData) {
		DPMyLog.print(Log.VERBOSE, "MainActivity", ""
				+ response);
		// The naming strategy below makes muserid and userid fields read the server's _id and
		// username keys.
		Gson gson = new GsonBuilder().setFieldNamingStrategy(
				new MenuTreeFieldNamingStrategy()).create();
		switch (action) {
		// A successful first page replaces the whole cached list. The header is hidden and the
		// flag cleared even on failure.
		case CONNECT_GETTOPHISTORY:
			if (errorCode == HttpErrorCode.SUCCESS) {
				LetterHistoryResponseDto topDto = gson.fromJson(response,
						LetterHistoryResponseDto.class);
				if (topDto.getError() == 0) {
					ArrayList<LetterHistoryDto> list = topDto.getObjs();
					mLetterManager.setLetterHistory(MediaManager.getInstance(),
							list);
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
				}
			}
			hideHeader();
			isHeaderConnect = false;
			break;
		case CONNECT_GETNEWHISTORY:
			if (errorCode == HttpErrorCode.SUCCESS) {
				LetterHistoryResponseDto topDto = gson.fromJson(response,
						LetterHistoryResponseDto.class);
				if (topDto.getError() == 0) {
					ArrayList<LetterHistoryDto> list = topDto.getObjs();
					if (list.size() > 0) {
						// Vibrates for any new entries unless the only one comes from mLastLetter.
						// Example: the user opens a chat with X and returns, and one entry for X
						// comes back, so there is no vibration and mLastLetter is reset.
						boolean isVibrate = true;
						if (mLastLetter != null && list.size() == 1
								&& list.get(0).getUserinfo().getMuserid()
										.equals(mLastLetter)) {
							isVibrate = false;
							mLastLetter = null;
						}
						if (isVibrate) {
							VibratorUtil.Vibrate(getActivity(), 400);
						}
					}
					// Passing true adds newer entries and false adds older ones; the merged list
					// is then read back from the manager for the adapter.
					mLetterManager.addLetterHistory(MediaManager.getInstance(),
							true, list);
					list = mLetterManager.getLetterHistoryList();
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
				}
			}
			hideHeader();
			isHeaderConnect = false;
			break;
		case CONNECT_GETOLDHISTORY:
			if (errorCode == HttpErrorCode.SUCCESS) {
				LetterHistoryResponseDto topDto = gson.fromJson(response,
						LetterHistoryResponseDto.class);
				if (topDto.getError() == 0) {
					ArrayList<LetterHistoryDto> list = topDto.getObjs();
					mLetterManager.addLetterHistory(MediaManager.getInstance(),
							false, list);
					list = mLetterManager.getLetterHistoryList();
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
				}
			}
			isFooterConnect = false;
			// The vibration runs whatever the outcome of the older-page request.
			VibratorUtil.Vibrate(getActivity(), 400);
			break;
		case CONNECT_DELLETTER:
			if (errorCode == HttpErrorCode.SUCCESS) {
				ReportResponseBean topDto = gson.fromJson(response,
						ReportResponseBean.class);
				if (topDto.getError() == 0) {
					String rid = requestData.get("rid");
					// If no entry matches rid, userPosition ends equal to the list size and
					// nothing is removed.
					int userPosition = 0;
					ArrayList<LetterHistoryDto> list = mLetterManager
							.getLetterHistoryList();
					for (LetterHistoryDto dto : list) {
						if (dto.getUserinfo().getMuserid().equals(rid)) {
							break;
						}
						userPosition++;
					}
					if (userPosition < list.size()) { // a refresh may have dropped it already
						list.remove(userPosition);
					}
					// When fewer than 10 rows remain after a delete, older entries are fetched to
					// fill the list, unless a load is already pending.
					if (list.size() < 10) {
						if (!isFooterConnect) {
							getOldHistory();
							isFooterConnect = true;
						}
					}
					mAdapter.setList(list);
					mAdapter.notifyDataSetChanged();
				}
			}
			break;
		case CONNECT_HAVENEWLETTER:
			// Only SUCCESS and TIMEOUT are handled; other error codes are ignored silently.
			switch (errorCode) {
			case SUCCESS:
				ReportInfoResponseMod topMod = gson.fromJson(response,
						ReportInfoResponseMod.class);
				if (topMod.getError() == 0) {
					// A count above zero refreshes the list and sends NEWLETTERON to the activity;
					// a zero count sends NEWLETTEROFF.
					if (topMod.getInfo().getCount() > 0) {
						getNewerData();
						DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NEWLETTERON);
					} else {
						DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NEWLETTEROFF);
					}
				} else {
					// isAdded is checked because this reply can come after the fragment has been
					// detached, when getString would fail.
					if (isAdded()) {
						Message message = new Message();
						message.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
						message.obj = topMod.getWhat();
						DynamicActivity.getHandler().sendMessage(message);
					}
				}
				break;
			case TIMEOUT:
				if (isAdded()) {
					Message message = new Message();
					message.what = DynamicActivity.DYNAMIC_REQUEST_SHOWTOAST;
					message.obj = getString(R.string.dynamic_timeOut);
					DynamicActivity.getHandler().sendMessage(message);
				}
				break;
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Resets the overscroll header to PROGRESS_STOP after it is hidden, so the next pull starts
	 * fresh.
	 */
	private void hideHeader() {
		mListView.hideFlexibleHeader();
		((LifeMessageListHeader) mListView.getFlexibleHeader())
				.changeState(LifeMessageListHeader.FlexibleState.PROGRESS_STOP);
	}

	/**
	 * Renames the muserid field to _id only when it is declared in PostsUserMod. A field named
	 * userid becomes username in any class, and every other field keeps its Java name.
	 */
	private static class MenuTreeFieldNamingStrategy implements
			FieldNamingStrategy {

		@Override
		public String translateName(Field f) {
			if ("muserid".equals(f.getName())
					&& f.getDeclaringClass() == PostsUserMod.class) {
				return "_id";
			} else if ("userid".equals(f.getName())) {
				return "username";
			} else {
				return f.getName();
			}
		}
	}

	/**
	 * Switches the activity title back to normal mode and stops the periodic check, so no check
	 * requests are sent for a destroyed view.
	 */
	@Override
	public void onDestroyView() {
		DynamicActivity.getHandler()
				.sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);

		task.cancel();
		timer.cancel();
		super.onDestroyView();
	}
}
