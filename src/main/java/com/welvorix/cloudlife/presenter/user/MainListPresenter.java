/*
 * Fills a LinearLayout with up to three numbered life-message rows and opens a detail screen when
 * a row is clicked. onInit must run first, because both onSetLifeMsgList and onClick read the
 * weakly held activity and layout it stores. The list comes from AccountCenter, with a database
 * query through LifeMsgDao used only when that cached list is null. Each row's TextView carries
 * its LifeMsgBean as a tag, and onClick reads that tag back to fill the Intent extras for
 * LifeMsgDetailActivity.
 */
package com.welvorix.cloudlife.presenter.user;

import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.LifeMsgDetailActivity;
import com.welvorix.cloudlife.activity.MainActivity;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.LifeMsgBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.dao.LifeMsgDao;
import com.welvorix.lib.presenter.BasePresenter;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * 资讯菜单
 *
 */
public class MainListPresenter extends BasePresenter implements View.OnClickListener {

	/**
	 * Held weakly so this presenter does not keep the activity or the layout alive.
	 */
	private WeakReference<MainActivity> mRefActivity = null;
	private WeakReference<LinearLayout> mRefLayout = null;
	

	public MainListPresenter() {
	}

	public void onInit(MainActivity activity, LinearLayout lifeLayout) {
		mRefActivity = new WeakReference<MainActivity>(activity);
		mRefLayout = new WeakReference<LinearLayout>(lifeLayout);
	}
	
	public void onSetLifeMsgList() {
		LifeMsgDao dao = new LifeMsgDao();
		AccountCenter account = AccountCenter.getInstance();
		List<LifeMsgBean> list = account.getLifeMsgList();
		// A null cached list means nothing is cached, so the messages are read from the database
		// for the current uid and oid.
		if(list == null) {
			list = dao.queryLifeMsgList(DbHelper.getInstance(), account.getUid(), account.getOid());
		}
		
		onSetLifeMsgList(list);
	}
	
	public void onSetLifeMsgList(List<LifeMsgBean> list) {
		// A null list leaves the layout as it was; an empty list clears nothing and adds nothing.
		if(list != null) {
			LinearLayout layout = getReference(mRefLayout);
			LayoutInflater inflater = LayoutInflater.from(layout.getContext());
			// Old rows are removed first so that repeated calls replace the rows instead of
			// stacking them.
			layout.removeAllViews();
			// At most three rows are shown: a list of five gives rows 1 to 3, and a list of two
			// gives rows 1 and 2.
			for(int i = 0; i < list.size() && i < 3; i++) {
				LifeMsgBean bean = list.get(i);
				onSetLifeMsg(inflater, layout, bean, i + 1);
			}
		}
	}
	
	public void onSetLifeMsg(LayoutInflater inflater, LinearLayout layout, LifeMsgBean bean, int i) {
		View v = inflater.inflate(R.layout.item_main_lifemsg, layout, false);
		final TextView tv = (TextView) v.findViewById(R.id.main_tv_sumary);
		
		String summary = bean.getSummary();
		// If the last "&" sits within the final five characters of a summary longer than five, the
		// tail from it is cut. For example, "news&amp" (length 8, place 4) becomes "news". With no
		// "&", place is -1 and nothing is cut.
		int place = summary.lastIndexOf("&");
		
		if(summary.length() - place <= 5) {
			if(summary.length() > 5) {
				summary = summary.substring(0, place);
			}
		}
		// The text is parsed as HTML, so with i = 1 and summary "news" the row shows an underlined
		// "1.news".
		tv.setText(Html.fromHtml("<u>" + i + "." + summary + "</u>"));
		// The bean stored here is what onClick reads back to pick the message to open.
		tv.setTag(bean);
		tv.setOnClickListener(this);
		layout.addView(v);
	}

	@Override
	public void onClick(View v) {
		LifeMsgBean bean = (LifeMsgBean) v.getTag();
		MainActivity activity = getReference(mRefActivity);
		Intent i = new Intent(activity, LifeMsgDetailActivity.class);
		i.putExtra(LifeMsgDetailActivity.INTENT_MSG_ID, bean.getMsgid());
		i.putExtra(LifeMsgDetailActivity.INTENT_MSG_TITLE, bean.getTitle());
		activity.startActivity(i);
	}
}
