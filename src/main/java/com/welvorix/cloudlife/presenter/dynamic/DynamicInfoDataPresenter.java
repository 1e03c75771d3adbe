package com.welvorix.cloudlife.presenter.dynamic;

import android.os.Message;

import com.welvorix.cloudlife.user.PostsManager;

/**
 * 通知{@linkplain com.welvorix.cloudlife.activity.DynamicActivity}、
 * {@linkplain com.welvorix.cloudlife.fragment.dynamic.DynamicInfoFragment}
 * 更新云堂列表，删除帖子
 */
public class DynamicInfoDataPresenter extends BaseDynamicPresenter {

    /**
     * 删除帖子
     * @param positionInList The position in the list.
     * @return False if the position is outside the list, otherwise the result of the delete action.
     */
    public boolean onDeletePosts(int positionInList) {
        // Type 1 selects the posts list. The space presenter uses 2 for the same call.
        return onDeletePosts(positionInList, 1);
    }

    @Override
    public boolean onActionReceive(Message msg, int action) {
        boolean isFound = true;

        PostsManager pMgr = PostsManager.getInstance();
        switch (action) {
            case 1310725:
                if (!checkConnectFail(msg)) {
                    if (!checkResponseFail(msg)){
                        // Only what == 1 is handled here. Other values fall through to the
                        // superclass.
                        if (msg.what == 1) {
                            // 当从网络接收到云堂最新消息时，通知到所有的云堂列表。
                            notifyNewPostsList(null, pMgr.getPosts());
                        } else {
                            isFound = false;
                        }
                    }
                }
                break;
            default:
                isFound = false;
                break;
        }

        // A timeout or failed response still counts as handled, so the superclass only sees
        // actions this class did not take.
        return isFound || super.onActionReceive(msg, action);
    }

}
