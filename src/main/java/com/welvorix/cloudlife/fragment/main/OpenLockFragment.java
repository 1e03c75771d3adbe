/*
 * Shows the intercoms stored for one id passed in the arguments and opens a lock when one is
 * tapped. onCreateView finds the views, wires the listeners, loads the list from the database and
 * then lays it out. An even count goes to the grid adapter alone; an odd count also puts the last
 * entry in a separate text view. Taps on the grid or on that text view go through openLock to
 * UserAction. A tap on the root runs exitFragment, which animates out, removes the fragment and
 * tells the presenter given to setOpenLockPresenter to drop its reference.
 */
package com.welvorix.cloudlife.fragment.main;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.adapter.OpenLockTableAdapter;
import com.welvorix.cloudlife.presenter.user.OpenLockPresenter;
import com.welvorix.cloudlife.util.AnimationUtil;
import com.welvorix.cloudlife.util.StateDrawableUtil;
import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.IntercomBean;
import com.welvorix.lib.content.database.DbHelper;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.dao.IntercomDao;

import java.util.List;

public class OpenLockFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Set as the id of the inflated root view so that onClick can tell a root tap from a tap on
     * the single-intercom view; being a constant lets it serve as a switch case label.
     */
    private final int                      OPENLOCK_ROOTVIEW_ID     = 74565;

    /**
     * Argument key for the id whose intercoms are listed; when the key is absent, the value reads
     * as -1 and the fragment pops itself.
     */
    public static final String             OPENLOCK_INTERCOM_OID    = "openlock_list_oid";

    private ImageView                      mIvBackground            = null;
    private RelativeLayout                 mLayoutContainer         = null;
    private ImageView                      mIvDivider               = null;
    private GridView                       mGvTable                 = null;
    private LinearLayout                   mLayoutSingleIntercom    = null;
    private TextView                       mTvIntercom              = null;

    private OpenLockPresenter              mPresenter               = null;

    /**
     * Index in mIntercomList of the entry shown on its own in mTvIntercom; it stays -1 when the
     * count is even, and the view is then GONE, so it can't be clicked.
     */
    private int                            mSingleIntercomIndex     = -1;

    private long                           mCurrentOid              = -1;
    private List<IntercomBean>             mIntercomList            = null;
    private OpenLockTableAdapter           mAdapter                 = null;

    /**
     * Every openLock call goes through this instance, which each onCreateView creates anew.
     */
    @Restructure(reason = "改为Presenter", version = "1.2.1")
    private UserAction                     mAction                  = null;

    // ======================================================================
    // Android
    // ======================================================================

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_openlock, container, false);

        mAction = new UserAction();

        // The order matters: the listeners need the views that init_id finds, and init_view needs
        // the list that init_data loads.
        init_id(rootView);
        init_listener(rootView);
        init_data();
        init_view();

        // 动画
        AnimationUtil.translate(mLayoutContainer, 0f, 0f, 1f, 0f, 300L);
        // Entry animation: the background fades in while the container runs its translation, both
        // with 300 as the duration argument; exitFragment plays the reverse.
        AnimationUtil.alpha(mIvBackground, 0f, 1f, 300L);

        return rootView;
    }

    private void init_id(View rootView) {
        mIvBackground = (ImageView) rootView.findViewById(R.id.openlock_iv_bg);
        mLayoutContainer = (RelativeLayout) rootView.findViewById(R.id.openlock_layout_container);
        mIvDivider = (ImageView) rootView.findViewById(R.id.openlock_iv_divider);

        LinearLayout singleIntercomLayout = (LinearLayout) rootView.findViewById(R.id.openlock_layout_singleintercom);
        mTvIntercom = (TextView) singleIntercomLayout.findViewById(R.id.openlock_tv_intercom);
        mGvTable = (GridView) rootView.findViewById(R.id.openlock_table_intercom);
    }

    private void init_listener(View rootView) {
        mTvIntercom.setOnClickListener(this);
        mGvTable.setOnItemClickListener(this);
        // The root gets a fixed id and a click listener, so a click the root itself receives
        // reaches onClick and closes the fragment.
        rootView.setId(OPENLOCK_ROOTVIEW_ID);
        rootView.setOnClickListener(this);
    }

    private void init_data() {
        Bundle bundle = getArguments();
        if (bundle == null) {

            getFragmentManager().popBackStack();
            return;
        }

        // A missing bundle and a missing key end the same way: the fragment is popped and
        // mIntercomList stays null, so init_view lays out nothing.
        long oid = bundle.getLong(OPENLOCK_INTERCOM_OID, -1);
        mCurrentOid = oid;
        if (oid == -1) {

            getFragmentManager().popBackStack();
            return;
        }

        IntercomDao dao = new IntercomDao();
        List<IntercomBean> intercomList = dao.queryIntercomList(DbHelper.getInstance(), AccountCenter.getInstance().getUid(), oid);

        UserAction action = new UserAction();
        // A separate UserAction, not mAction, runs doFirstConnect before the list is stored.
        action.doFirstConnect();

        mIntercomList = intercomList;
    }

    private void init_view() {
        if (mIntercomList == null) { // init_data found no oid and popped this fragment
            return;
        }
        int len = mIntercomList.size();

        mAdapter = new OpenLockTableAdapter(getActivity(), mIntercomList);
        // Example: with 4 intercoms the single view and the divider are hidden; with 5,
        // mSingleIntercomIndex becomes 4 and that entry fills mTvIntercom. Either way the adapter
        // gets the full list.
        if (len % 2 == 0) {
            mTvIntercom.setVisibility(View.GONE);
            mIvDivider.setVisibility(View.GONE);
        } else {
            // odd count: the last intercom is shown on its own below the grid
            mSingleIntercomIndex = len - 1;
            IntercomBean bean = mIntercomList.get(mSingleIntercomIndex);

            mTvIntercom.setText(bean.getPos());
            // The adapter applies to the standalone view the drawable it derives from the bean;
            // the line below makes its background white, and 0xFFE3E3E3 while pressed.
            mAdapter.setDrawable(mTvIntercom, bean);

            StateDrawableUtil.setPressedBackgroundColor(mTvIntercom, Color.WHITE, 0xFFE3E3E3);
        }

        mGvTable.setAdapter(mAdapter);
    }

    // ======================================================================
    // Set
    // ======================================================================

    public void setOpenLockPresenter(OpenLockPresenter presenter) {
        // Optional: without it, exitFragment still removes the fragment but has no presenter to
        // notify.
        mPresenter = presenter;
    }

    // ======================================================================
    // Listener
    // ======================================================================

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        openLock(mIntercomList.get(position));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case OPENLOCK_ROOTVIEW_ID:
            exitFragment();
            break;
        case R.id.openlock_tv_intercom:
            openLock(mIntercomList.get(mSingleIntercomIndex));
            break;
        default:
            break;
        }
    }

    private void openLock(IntercomBean bean) {
        // doOpenLock gets the intercom's user; on a false result the userCheck_waitForCountDown
        // string is shown as a toast, and the cast assumes the host activity extends BaseActivity.
        boolean success = mAction.doOpenLock(bean.getUser());
        if (!success) {

            ((BaseActivity) getActivity()).showToast(getString(R.string.userCheck_waitForCountDown));
        }
    }

    // ======================================================================
    // 提供方法
    // ======================================================================

    public void exitFragment() {
        // Removal waits for the exit animation to finish, so the slide-out stays visible.
        AnimationUtil.alpha(mIvBackground, 1f, 0f, 300L);
        AnimationUtil.translate(mLayoutContainer, 0f, 0f, 0f, 1f, 300L, new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fragment is removed here rather than popped off the back stack as in
                // init_data. The presenter reference is cleared after the callback, so a repeated
                // exit notifies it at most once.
                getFragmentManager().beginTransaction().remove(OpenLockFragment.this).commit();

                if (mPresenter != null) {
                    mPresenter.onClearOpenLockFragmentReference();
                    mPresenter = null;
                }
            }
        });
    }

}
