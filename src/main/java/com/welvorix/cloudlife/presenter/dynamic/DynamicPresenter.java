/*
 * Passes profile edits from the view to the DynamicAction returned by getAction. Both onUpdateUser
 * variants change the action's UserBean in place and then hand that same bean to doUpdateUser; the
 * three-argument form also stores the id in AccountCenter first. onHttpPostUserInfo only forwards
 * a request, and a head image download is passed to a separate presenter.
 */
package com.welvorix.cloudlife.presenter.dynamic;

import android.widget.ImageView;

import com.welvorix.lib.action.DynamicAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.bean.daobeans.UserBean;

public class DynamicPresenter extends BaseDynamicPresenter {

    public DynamicPresenter() {
    }

    /**
     * 更新用户昵称
     */
    public void onUpdateUser(String nickName) {
        DynamicAction action = getAction();
        UserBean userBean = action.getUserBean();
        userBean.setNickName(nickName);
        action.doUpdateUser(userBean);
    }

    public void onUpdateUser(String dynamicId, String nickName, String bmppath) {
        AccountCenter acCenter = AccountCenter.getInstance();
        DynamicAction action = getAction();
        UserBean userBean = action.getUserBean();
        acCenter.setDynamicUid(dynamicId);
        userBean.setNickName(nickName);
        userBean.setPhotoPath(bmppath);
        action.doUpdateUser(userBean);
    }

    /**
     * 请求更新用户信息
     */
    public void onHttpPostUserInfo() {
        getAction().doHttpPostUserInfo();
    }

    /**
     * 用户头像更新
     */
    public void onUpdateUserHead(UserSetHeadImgPresenter headPresenter, ImageView headImgView, String headPath) {
        // A null or empty path skips the download entirely, so headPresenter is never called.
        if (headPath != null && !headPath.equals("")) {
            headPresenter.onDownLoadHeadImg(headImgView, headPath);
        }
    }
}
