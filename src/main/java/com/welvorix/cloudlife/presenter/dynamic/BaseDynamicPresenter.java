package com.welvorix.cloudlife.presenter.dynamic;

import android.os.Message;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.mod.PostsUserMod;
import com.welvorix.cloudlife.presenter.listview.PostsListObserver;
import com.welvorix.lib.action.DynamicAction;
import com.welvorix.lib.presenter.CombinablePresenter;

import java.util.List;

/**
 * Shared base for the dynamic presenters. It forwards list changes to an optional observer and
 * turns handler messages into connect and response checks.
 */
public class BaseDynamicPresenter extends
        CombinablePresenter<DynamicAction> {

    private PostsListObserver mObserver = null;

    public BaseDynamicPresenter() {
    }

    public BaseDynamicPresenter(BaseDynamicPresenter presenter) {
        super(presenter);
    }

    public void setObserver(PostsListObserver observer) {
        mObserver = observer;
    }

    @Override
    protected DynamicAction createInstance() {
        return new DynamicAction();
    }

    /**
     * The observer is optional. With none set, this notification and the one below are dropped
     * without error.
     */
    protected void notifyGood(int postionInList, PostsMod mod) {
        if (mObserver != null) {
            mObserver.notifyGood(postionInList, mod);
        }
    }

    protected void notifyNewPostsList(PostsListObserver.Direction dir, List<PostsMod> list) {
        if (mObserver != null) {
            mObserver.notifyNewPostsList(dir, list);
        }
    }

    /**
     * 删除帖子
     * @param positionInList The position in the list.
     * @param fromWhereOfList The type of the list the post is in.
     * @return False if the position is outside the list, otherwise the result of the delete action.
     */
    protected final boolean onDeletePosts(int positionInList, int fromWhereOfList) {
        DynamicAction action = getAction();

        List<PostsMod> list = action.getList(fromWhereOfList);
        // A position equal to or past the end returns false and sends no delete request.
        if (list.size() <= positionInList) {
            return false;
        }
        PostsMod mod = list.get(positionInList);
        return action.doDeletePosts(mod, fromWhereOfList);
    }

    /**
     * 关注用户
     */
    public boolean onFollowUser(PostsUserMod mod) {
        return getAction().doFollowUser(mod.getMuserid());
    }

    /**
     * 屏蔽用户
     */
    public boolean onShieldUser(PostsUserMod mod) {
        return getAction().doShieldUser(mod.getMuserid());
    }

    protected final boolean onGoodUser(PostsMod mod, int fromWhereOfList) {
        return getAction().doGoodUser(mod, fromWhereOfList);
    }

    /**
     * Check whether the connect is good or bad.
     *
     * @param msg
     * @return True if there is no message, which means the connect failed.
     */
    protected boolean checkConnectFail(Message msg) {
        // A null message is treated as a timeout. The timeout toast is shown and true tells the
        // caller to stop.
        if (msg == null) {
            showToast(R.string.dynamic_timeOut);
            return true;
        }
        return false;
    }

    /**
     * Check whether the response is good or bad.
     *
     * @param msg
     * @return True if the response reports a failure.
     */
    protected boolean checkResponseFail(Message msg) {
        // Any nonzero arg1 means failure, and obj, if present, is shown as the message. The
        // message must be non-null, so call checkConnectFail first.
        if (msg.arg1 != 0) {
            Object obj = msg.obj;
            if (obj != null) {
                showToast("" + obj);
            }
            return true;
        }
        return false;
    }
}
