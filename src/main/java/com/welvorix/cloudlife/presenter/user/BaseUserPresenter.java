/*
 * Declares the user-module presenter base with UserAction as its action type: createInstance
 * returns a new UserAction, and the second constructor hands another presenter to the
 * CombinablePresenter superclass.
 */
package com.welvorix.cloudlife.presenter.user;

import com.welvorix.lib.action.UserAction;
import com.welvorix.lib.presenter.CombinablePresenter;

/**
 * 用户模块父类（用来启动用户相关的Action）
 *
 */
public class BaseUserPresenter extends CombinablePresenter<UserAction> {

	public BaseUserPresenter() {
		super();
	}
	
	public BaseUserPresenter(BaseUserPresenter pre) {
		super(pre);
	}

	@Override
	protected UserAction createInstance() {
		return new UserAction();
	}
}
