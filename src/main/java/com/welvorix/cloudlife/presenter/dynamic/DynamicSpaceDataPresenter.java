package com.welvorix.cloudlife.presenter.dynamic;

import android.os.Message;

import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.presenter.listview.PostsListObserver;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.util.DpLog;

import java.util.List;

public class DynamicSpaceDataPresenter extends BaseDynamicPresenter {

    /**
     * This empties the shared AccountCenter list itself, so every holder of that list sees it
     * empty.
     */
    public void clearSpacePosts() {
        AccountCenter acc = AccountCenter.getInstance();
        acc.getSpacePostsList().clear();
    }

    /**
     * 从网络刷新或加载云堂之窗的内容
     * @param dir
     * {@link com.welvorix.cloudlife.presenter.listview.PostsListObserver.Direction#OLD OLD} or {@link com.welvorix.cloudlife.presenter.listview.PostsListObserver.Direction#TOP TOP}
     * @param muid 用户id
     */
    public void onRequestrefresh(PostsListObserver.Direction dir, String muid) {
        AccountCenter acc = AccountCenter.getInstance();
        List<PostsMod> list = acc.getSpacePostsList();
        switch (dir) {
            case TOP:
                // TOP never reads the cached list, so it works even when the list is empty.
                getAction().doGetSpacePosts(dir, muid, "0", "5");
                break;
            case OLD:
                // OLD pages from the last cached post's tid. With nothing cached there is no
                // anchor, so no request is made.
                if (list.size() == 0) {
                    DpLog.i("DynamicSpaceDataPresenter call onRequestrefresh(Direction , String):");
                    DpLog.i("list.size() == 0, the method will do nothing and return soon.");
                    break;
                }
                String tid = list.get(list.size() - 1).getTid();
                getAction().doGetSpacePosts(dir, muid, tid, "-1");
                break;
        }
    }

    /**
     * 删除帖子
     * @param positionInList The position in the list.
     * @return False if the position is outside the list, otherwise the result of the delete action.
     */
    public boolean onDeletePosts(int positionInList) {
        // Type 2 selects the space list, matching onGoodUser below.
        return onDeletePosts(positionInList, 2);
    }

    /**
     * 赞用户帖子
     * @param mod 帖子对象
     * @return The result of the action.
     */
    public boolean onGoodUser(PostsMod mod) {
        return onGoodUser(mod, 2);
    }

    @Override
    public boolean onActionReceive(Message msg, int action) {
        boolean isFound = true;

        AccountCenter acc = AccountCenter.getInstance();
        List<PostsMod> list = acc.getSpacePostsList();
        // With a null space list, every action is reported unhandled and the superclass is not
        // asked. An empty one (the last post deleted) still reaches the observers.
        if (list != null) {
            switch (action) {
                case 1310725:
                    if (!checkConnectFail(msg)) {
                        if (!checkResponseFail(msg)) {
                            // what == 2 marks space-list results. Other values are left to the
                            // superclass.
                            if (msg.what == 2) {
                                notifyNewPostsList(null, list);
                            } else {
                                isFound = false;
                            }
                        }
                    }
                    break;
                case 1310728:
                    if (!checkConnectFail(msg)) {
                        if (!checkResponseFail(msg)) {
                            if (msg.what == 2) {
                                // arg2 indexes the space list directly, so it must be in range for
                                // the current list.
                                int positionInList = msg.arg2;
                                notifyGood(positionInList, list.get(positionInList));
                            } else {
                                isFound = false;
                            }
                        }
                    }
                    break;
                case 1310736:
                    if (!checkConnectFail(msg)) {
                        if (!checkResponseFail(msg)) {
                            isFound = false;
                            // msg.obj must be a Direction. The superclass is still consulted
                            // afterwards because isFound is false.
                            notifyNewPostsList((PostsListObserver.Direction) msg.obj, list);
                        }
                    }
                    break;
                default:
                    isFound = false;
                    break;
            }
            isFound = isFound || super.onActionReceive(msg, action);
        } else {
            isFound = false;
        }

        return isFound;
    }

}
