/*
 * Shows and removes the unlock fragment and forwards unlock requests to the UserAction. A weak
 * reference to the shown fragment also serves as the "already showing" flag: a fragment is added
 * only while it is empty, and dismissal, the clear method and the result handler reset it. When
 * the action reports a result carrying "openlock_result", a success or failure toast is shown and
 * the fragment is exited. Result codes this class does not handle are passed on to the superclass.
 */
package com.welvorix.cloudlife.presenter.user;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.fragment.main.OpenLockFragment;
import com.welvorix.lib.content.AccountCenter;

import java.lang.ref.WeakReference;

/**
 * 开锁菜单
 *
 */
public class OpenLockPresenter extends BaseUserPresenter {

	private WeakReference<OpenLockFragment> mRefOpenLockFragment = null;
	
	public OpenLockPresenter(BaseActivity activity) {
		super(null);
		setActivity(activity);
	}
	
	public OpenLockPresenter(BaseActivity activity, BaseUserPresenter pre){
		super(pre);
		setActivity(activity);
	}
	
	/**
	 * 展示开锁页面
	 * @return
	 */
	public boolean onShowOpenLockFragment(){
		BaseActivity act = getActivity();
		boolean res = false;
		// Returns false without adding anything when there is no activity or a fragment is still
		// tracked, so repeated calls do not stack fragments.
		if(act != null && getReference(mRefOpenLockFragment) == null){
			OpenLockFragment frag = new OpenLockFragment();
			Bundle args = new Bundle();
			args.putLong(OpenLockFragment.OPENLOCK_INTERCOM_OID, AccountCenter.getInstance().getOid());
			frag.setArguments(args);
			// The fragment gets this presenter so that it can call back into it.
			frag.setOpenLockPresenter(this);
			
			FragmentManager fragmentManager = act.getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			fragmentTransaction.add(R.id.main_layout_container, frag).commit();
			mRefOpenLockFragment = new WeakReference<OpenLockFragment>(frag);
			res = true;
		}
		return res;
	}
	
	/**
	 * 消除开锁的页面
	 * @return
	 */
	public boolean onDismissOpenLockFragment(){
		boolean res = false;
		OpenLockFragment frag = getReference(mRefOpenLockFragment);
		// The reference is cleared before exiting, so a later show call can add a new fragment
		// even if this one was already collected.
		mRefOpenLockFragment = null;
		if(frag != null){
			frag.exitFragment();
			res = true;
		}
		return res;
	}
	
	/**
	 * 开锁操作 
	 * @param moduleId
	 * @return
	 */
	public boolean onOpenLock(String moduleId) {
		// Returns whatever doOpenLock reports; the outcome is read later in the onActionReceive
		// case that carries "openlock_result".
		return getAction().doOpenLock(moduleId);
	}

	public void onClearOpenLockFragmentReference() {
		this.mRefOpenLockFragment = null;
	}

	@Override
	public boolean onActionReceive(Message msg, int resultCode) {
		boolean res = false;
		Bundle data = msg.getData();
		switch(resultCode){
		case 1048593:{
			// A missing key counts as failure, so the failure toast is shown.
			final boolean result = data.getBoolean("openlock_result", false);
			showToast(result ? R.string.main_lockOpen : R.string.main_openLockFail, result);
			OpenLockFragment frag = getReference(mRefOpenLockFragment);
			if(frag != null) {
				frag.exitFragment();
			}else{
				onClearOpenLockFragmentReference();
			}
			res = true;
		}	
			break;
		default:
			break;
		}
		// Codes this switch does not claim are handled by the superclass.
		return res || super.onActionReceive(msg, resultCode);
	}
}
