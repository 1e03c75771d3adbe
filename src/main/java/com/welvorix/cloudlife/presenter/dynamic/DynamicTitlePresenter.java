/*
 * Drives the title bar and the drop-down settings menu of DynamicActivity, and sends a user's
 * post. The constructor shares state with another presenter, builds the inner DynamicTitle from
 * views already in the activity, and creates one PopupWindow that is reused for every opening. In
 * PULL mode the right button opens the menu and sends DYNAMIC_REQUEST_OVERLAYON. A menu item click
 * switches fragments through onArticleSelected, and every dismissal sends
 * DYNAMIC_REQUEST_OVERLAYOFF. In SPEAK mode the post from the registered listener is checked and
 * sent through DynamicAction, and the reply for action 1310724 is handled in onActionReceive.
 */
package com.welvorix.cloudlife.presenter.dynamic;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.DynamicPopupAdapter;
import com.welvorix.cloudlife.fragment.dynamic.DynamicInfoFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicRelationshipFragment;
import com.welvorix.cloudlife.fragment.dynamic.DynamicSpaceFragment;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.presenter.TitlePresenter;
import com.welvorix.cloudlife.user.PostsManager;
import com.welvorix.lib.action.DynamicAction;
import com.welvorix.lib.util.DensityUtil;

import java.io.File;
import java.lang.ref.WeakReference;

public class DynamicTitlePresenter extends BaseDynamicPresenter {

    /**
     * 按钮模式_为空
     */
    public static final int BUTTON_MODE_NONE = 0x01;
    /**
     * 按钮模式_存在
     */
    public static final int BUTTON_MODE_EXIST = 0x02;
    /**
     * 按钮模式_点击下拉
     */
    public static final int BUTTON_MODE_PULL = 0x03;
    /**
     * 按钮模式_发表
     */
    public static final int BUTTON_MODE_SPEAK = 0x04;

    /**
     * Held weakly, so this presenter does not keep the listener alive; sendUserPost goes on only
     * when getReference yields a listener.
     */
    private WeakReference<DynamicActivity.OnSendPostListener> mRefListener = null;       // this is a listener which can send a post.

    /**
     * All the title setters below pass their work to this object.
     */
    private DynamicTitle mTitle = null;

    /**
     * Created once in init_PopupWindow. The item click listener, dissmissPopup, isShowingPopup and
     * the right-button handler all read this same instance.
     */
    private PopupWindow mPopup = null;

    /**
     * Kept so that setOnNewLetter can change the letter flag and redraw the menu rows.
     */
    private DynamicPopupAdapter mPopupAdapter = null;

    /**
     * DynamicTitle looks up its views with findViewById, so the activity's layout must already be
     * set when this constructor runs.
     */
    public DynamicTitlePresenter(DynamicActivity atv, BaseDynamicPresenter presenter) {
        super(presenter);
        setActivity(atv);
        mTitle = new DynamicTitle(atv);

        // 初始化弹出式窗口
        init_PopupWindow(atv);
    }

    private void init_PopupWindow(final DynamicActivity atv) {
        // The decor view is passed only to supply layout params; with attachToRoot false the view
        // is not added to the window, and only the PopupWindow hosts it.
        final View view = atv.getLayoutInflater().inflate(R.layout.popup_main_setting,
                (ViewGroup) atv.getWindow().getDecorView(), false);
        ListView listview = (ListView) view.findViewById(R.id.main_list_setting);
        DynamicPopupAdapter adapter = new DynamicPopupAdapter(atv.getLayoutInflater());
        listview.setAdapter(adapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle bundle = null;
                switch (position) {
                    case 0: // 我的空间
                        bundle = new Bundle();
                        bundle.putString(DynamicSpaceFragment.USER_ID, "");
                        atv.onArticleSelected(null, DynamicActivity.FRAGMENT_SPACE, bundle,
                                true);
                        break;
                    case 1: // 我的帖子
                        // Bundle is still null here, so the posts fragment is opened without
                        // arguments.
                        atv.onArticleSelected(null, DynamicActivity.FRAGMENT_SPEAK, bundle,
                                true);
                        break;
                    case 2: // 屏蔽用户
                        bundle = new Bundle();
                        bundle.putBoolean(DynamicRelationshipFragment.DYNAMIC_SHIELD_PAGE, true);
                        atv.onArticleSelected(null, DynamicActivity.FRAGMENT_SHIELD, bundle,
                                true);
                        break;
                    case 3: // 屏蔽帖子
                        bundle = new Bundle();
                        bundle.putBoolean(DynamicRelationshipFragment.DYNAMIC_SHIELD_PAGE, false);
                        atv.onArticleSelected(null, DynamicActivity.FRAGMENT_SHIELD, bundle,
                                true);
                        break;
                    case 4: // 信件
                        bundle = new Bundle();
                        atv.onArticleSelected(null, DynamicActivity.FRAGMENT_LETTERHISTORY, bundle,
                                true);
                        break;
                }
                // Every click closes the menu, even one at an unmatched position. Closing triggers
                // onDismiss and DYNAMIC_REQUEST_OVERLAYOFF.
                mPopup.dismiss();
            }

        });

        // The click listener above reads the field mPopup, which is
        // assigned below before any click can arrive.
        PopupWindow popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Being focusable and outside-touchable with a background set lets a tap outside close the
        // menu, and that also runs onDismiss below.
        popup.setFocusable(true);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(atv.getResources().getColor(R.color.alpha)));
        // Runs on every kind of dismissal: an item click, dissmissPopup or a tap outside. This
        // keeps an overlay-off message paired with the overlay-on sent when the menu is opened.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // 取消popup窗口的亮点标记
                DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_OVERLAYOFF);
            }
        });
        this.mPopup = popup;
        mPopupAdapter = adapter;
    }

    public boolean isShowingPopup() {
        return mPopup.isShowing();
    }

    /**
     * The rows are redrawn right away, so the change shows even while the menu is open.
     */
    public void setOnNewLetter(boolean bl) {
        mPopupAdapter.setIsNewLetter(bl);
        mPopupAdapter.notifyDataSetChanged();
    }

    private boolean turnBackAndClosePosts = false;

    public void setTurnBackAndClosePosts(boolean isTurnBackAndClosePosts) {
        turnBackAndClosePosts = isTurnBackAndClosePosts;
    }

    /**
     * Goes through the same dismiss listener, so the overlay-off message is sent here too.
     */
    public void dissmissPopup() {
        mPopup.dismiss();
    }

    /**
     * Replaces any listener registered earlier.
     */
    public void setOnSendPostListener(DynamicActivity.OnSendPostListener listener) {
        mRefListener = new WeakReference<DynamicActivity.OnSendPostListener>(listener);
    }

    /**
     * 初始化标题titlebar
     *
     * @param leftBtnDrawableId 左标题按钮图片id
     * @param leftBtnStr        左标题按钮文字
     * @param titleStr          标题文字
     * @param rightBtnDrawableId 右标题按钮图片id
     */
    public void onInitTitle(int leftBtnDrawableId, String leftBtnStr,
                            String titleStr, int rightBtnDrawableId) {

        mTitle.onInitTitle(leftBtnDrawableId, leftBtnStr, titleStr,
                rightBtnDrawableId);
    }

    /**
     * 设置右按钮
     *
     * @param text              按钮文字
     * @param rightBtnDrawableId 按钮右侧图片id
     * @param mode              按钮模式
     */
    public void setRightButton(String text, int rightBtnDrawableId, int mode) {
        // DynamicTitle records the mode before touching the view, and setRedPointVisible reads
        // that mode. Change the mode first, then set the red point.
        mTitle.setRightButton(text, rightBtnDrawableId, mode);
    }


    public void setTitle(String title) {
        mTitle.setTitle(title);
    }

    /**
     * isShow is a View visibility value; it only takes effect while the right button is in PULL
     * mode.
     */
    public void setRedPointVisible(int isShow) {
        mTitle.setRedPointVisible(isShow);
    }

    @Override
    public boolean onActionReceive(Message msg, int action) {
        // For 1310724 this stays true even on a timeout, after checkConnectFail has shown its
        // toast, so the superclass is never asked about that action.
        boolean isFound = true;
        // The cast relies on the constructor having set a DynamicActivity as the activity.
        DynamicActivity atv = (DynamicActivity) getActivity();
        switch (action) {
            case 1310724:
                if (!checkConnectFail(msg)) {
                    // On success the view switches to FRAGMENT_INFO before the toast. On failure
                    // obj must be a String or null.
                    if (msg.arg1 == 0) {
                        atv.onArticleSelected(null, DynamicActivity.FRAGMENT_INFO, null, false);
                        atv.showToast("发表成功", true);
                    } else {
                        String error = (String) msg.obj;
                        showToast(error);
                    }
                    // DYNAMIC_REQUEST_PROGRESSOFF is sent after success or error alike, but not after a timeout.
                    DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_PROGRESSOFF);
                }
                break;
            default:
                isFound = false;
                break;
        }

        return isFound || super.onActionReceive(msg, action);
    }

    /**
     * 标题栏
     *
     */
    private class DynamicTitle extends TitlePresenter {

        /**
         * 小红点的弱引用
         */
        protected WeakReference<ImageView> mRefRedPoint = null;

        /**
         * TitlePresenter is given BUTTON_MODE_EXIST and BUTTON_MODE_PULL as its starting modes,
         * and the red point view is found by id and held weakly.
         */
        public DynamicTitle(BaseActivity atv) {
            super(atv, DynamicTitlePresenter.BUTTON_MODE_EXIST,
                    DynamicTitlePresenter.BUTTON_MODE_PULL);

            ImageView ivPoint = (ImageView) atv
                    .findViewById(R.id.defaulttitle_iv_redpoint);

            mRefRedPoint = new WeakReference<ImageView>(ivPoint);
        }

        /**
         * 设置右按钮
         *
         * @param text              按钮文字
         * @param rightDrawableId 按钮右侧图片id
         * @param mode              按钮模式
         */
        public void setRightButton(String text, int rightDrawableId, int mode) {

            // The mode is stored even when the button view is no longer available and the method
            // returns early.
            setRightBtnMode(mode);

            TextView rightBtn = getReference(mRefRigjtBtn);
            if (rightBtn == null) {
                return;
            }

            // -1 means no icon and clears any drawable left from an earlier call.
            if (rightDrawableId != -1) {
                Resources res = rightBtn.getResources();
                Drawable drawable = res.getDrawable(rightDrawableId);
                // setCompoundDrawables draws with the drawable's own bounds, so without these
                // intrinsic bounds the icon would have zero size.
                drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),
                        drawable.getIntrinsicHeight());// 设置边界
                rightBtn.setCompoundDrawables(null, null, drawable, null);
            } else {
                rightBtn.setCompoundDrawables(null, null, null, null);
            }

            // A null text blanks the button instead of keeping the old label.
            if (text != null) {
                rightBtn.setText(text);
            } else {
                rightBtn.setText("");
            }
        }

        @Override
        public void setTitle(String title) {
            // If the view behind the weak reference is gone, the title change is silently dropped.
            TextView textView = getReference(mRefTitle);
            if (textView != null) {
                textView.setText(title);
            }
        }

        public void setRedPointVisible(int isShow) {
            ImageView ivRedPoint = getReference(mRefRedPoint);
            if (ivRedPoint == null) {
                return;
            }
            // In any other mode the dot is hidden whatever is passed. For example,
            // setRedPointVisible(View.VISIBLE) while in SPEAK mode still sets GONE.
            if (getRightBtnMode() == BUTTON_MODE_PULL) {
                ivRedPoint.setVisibility(isShow);
            } else {
                ivRedPoint.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onLeftButtonClick(BaseActivity activity, Button btn,
                                         int mode) {

            DynamicActivity atv = (DynamicActivity) activity;
            // On FRAGMENT_INFO the back button closes the activity and clears the posts. Any other
            // fragment returns to FRAGMENT_INFO.
            if (atv.getCurrentFragment() == DynamicActivity.FRAGMENT_INFO) {
                atv.finish();
                // 清空云堂信息列表
                PostsManager pMgr = PostsManager.getInstance();
                // The posts are cleared after finish() has been called. Any info fragment that
                // still exists is then told to refresh, so it shows the emptied list.
                pMgr.clearPosts();

                FragmentManager fmgr = atv.getSupportFragmentManager();
                // The fragment is looked up by its class name used as a tag; if none is found, no
                // refresh is done.
                DynamicInfoFragment fragment = (DynamicInfoFragment) fmgr.findFragmentByTag(DynamicInfoFragment.class.getName());
                if (fragment != null) {
                    fragment.notifyListView();
                }
            } else {
                atv.onArticleSelected(null, DynamicActivity.FRAGMENT_INFO, null, false);
            }
        }

        @Override
        protected void onRightButtonClick(BaseActivity activity, Button btn,
                                          int mode) {

            DynamicActivity atv = (DynamicActivity) activity;
            // Modes other than PULL and SPEAK do nothing on a click.
            switch (mode) {
                case BUTTON_MODE_PULL:
                    TextView rightBtn = getReference(mRefRigjtBtn);
                    if (rightBtn != null) {
                        PopupWindow popup = mPopup;
                        // The menu is only opened when hidden, but DYNAMIC_REQUEST_OVERLAYON is sent every time.
                        if (!popup.isShowing()) {
                            // -10 dip is converted to pixels for the current density, for example
                            // -20 px at density 2.0. The negative offset lifts the menu up toward
                            // the button.
                            int offsets = DensityUtil.dip2px(atv, -10.0F);
                            popup.showAsDropDown(rightBtn, 0, offsets);
                        }
                        // 给popup一个亮点标记
                        DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_OVERLAYON);
                    }
                    break;
                case BUTTON_MODE_SPEAK:
                    sendUserPost(atv);
                    break;
            }
        }

        /**
         * Stops silently when no listener is registered or the listener gives no post model.
         * Otherwise it checks the text, then each image's size, and sends only if every check
         * passes.
         */
        private void sendUserPost(DynamicActivity atv) {
            DynamicActivity.OnSendPostListener listener = getReference(mRefListener);
            if (listener != null) {
                DynamicActivity.SendPostInfo info = listener.onSend();
                if (info.mod != null) {
                    PostsMod mod = info.mod;
                    String content = mod.getContent();

                    // 说说内容是否合理
                    if (content == null) {
                        // Writing "" back into the model means the empty-text check below rejects
                        // it.
                        content = "";
                        mod.setContent(content);
                    }
                    if (content.equals("")) {
                        atv.showToast("说说内容为空", false);
                    } else {
                        // 看看图片是否过大
                        String temp;
                        File file;
                        // Counting starts at 1 for the message. If the second path is too large,
                        // the toast names image 2 and nothing is sent, whatever the later images
                        // are.
                        int imageNumber = 1;
                        for (String bmpPath : info.bmpArray) {
                            file = new File(bmpPath);
                            // 307200 bytes is 300 × 1024. A path with no file has length 0 and
                            // passes this check.
                            if (file.length() > 307200L) {
                                temp = "第" + (imageNumber) + "张图片过大";
                                atv.showToast(temp, false);
                                return;
                            }
                            imageNumber++;
                        }

                        // 发表说说
                        DynamicAction action = DynamicTitlePresenter.this.getAction();
                        // The activity's handler is passed so the reply can come back to it; a
                        // false return only shows a "too frequent" toast.
                        if (!action.doHttpSendUserPost(DynamicActivity.getHandler(), mod, info.bmpArray)) {
                            atv.showToast("操作过于频繁，请稍后再试", false);
                        }
                    }
                }
            }
        }
    }

}
