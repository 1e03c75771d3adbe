/*
 * Runs password recovery in two steps, a user-check fragment and a confirm-password fragment, both
 * added to one container with the second hidden. Moving between steps only shows one and hides the
 * other, so each keeps its entered state, and currentStep records which is visible. Going forward
 * copies the user name from step one into step two. Going back, by the title's back arrow or the
 * Back key, happens only when the confirm fragment allows it, and that fragment's user info is
 * then cleared.
 */
package com.welvorix.cloudlife.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.fragment.findpsd.ConfirmPsdFragment;
import com.welvorix.cloudlife.fragment.findpsd.UserCheckFragment;

public class ForgetPsdActivity extends ActionBarActivity {

	private ImageButton mIBtnPullSelect = null;
	private ImageButton mIBtnBack = null;
	private TextView mTvTitle = null;
	
	private final int INDEX_FIRSTSTEP = 0;
	private final int INDEX_SECONDSTEP = 1;
	
	private int currentStep  = INDEX_FIRSTSTEP;
	
	private UserCheckFragment mUserCheckFragment = null;
	private ConfirmPsdFragment mConfirmPsdFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_findpsd);

		init_title();
		init_fragment();
	}

	private void init_title() {

		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		View viewTitleBar = getLayoutInflater().inflate(
				R.layout.main_title_actionbar,
				(ViewGroup) getWindow().getDecorView(), false);

		mIBtnPullSelect = (ImageButton) viewTitleBar
				.findViewById(R.id.mainTitle_ibtn_pull);
		mIBtnBack = (ImageButton) viewTitleBar
				.findViewById(R.id.mainTitle_ibtn_back);
		mTvTitle = (TextView) viewTitleBar
				.findViewById(R.id.mainTitle_tv_title);

		mTvTitle.requestFocus();

		ActionBar actionBar = getSupportActionBar();
		actionBar.setCustomView(viewTitleBar, lp);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setDisplayShowCustomEnabled(true);
		// Color.alpha(0) evaluates to 0, a fully transparent color, so only the custom title view
		// is visible.
		actionBar.setBackgroundDrawable(new ColorDrawable(Color.alpha(0)));

		mTvTitle.setText("找回密码");
		
		// 设置下拉框不可见
		mIBtnPullSelect.setVisibility(View.INVISIBLE);
		// The back arrow does what the Back key does: step 2 returns to step 1, step 1 closes.
		mIBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentStep == INDEX_SECONDSTEP)
					turnToFirstStep();
				else
					finish();
			}
		});
	}
	
	private void init_fragment(){
		
		mUserCheckFragment = new UserCheckFragment();
		mConfirmPsdFragment = new ConfirmPsdFragment();
		
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction ft = fManager.beginTransaction();
		// Both fragments are added in one commit with the second hidden, which makes step one the
		// starting state.
		ft.add(R.id.findPsd_layout_userCheckContainer, mUserCheckFragment)
			.add(R.id.findPsd_layout_userCheckContainer, mConfirmPsdFragment)
			.hide(mConfirmPsdFragment)
			.commit();
	}

	public void turnToFirstStep(){
		// If the confirm fragment refuses, nothing changes and currentStep stays at step two, so
		// Back keeps the screen open.
		if(mConfirmPsdFragment.canTurnBack()){
			mConfirmPsdFragment.clearUserInfo();
			FragmentManager fManager = getSupportFragmentManager();
			FragmentTransaction ft = fManager.beginTransaction();
			ft.show(mUserCheckFragment)
			.hide(mConfirmPsdFragment)
			.commit();
			currentStep = INDEX_FIRSTSTEP;
		}
	}
	
	public void turnToSecondStep(){
		FragmentManager fManager = getSupportFragmentManager();
		FragmentTransaction ft = fManager.beginTransaction();
		ft.show(mConfirmPsdFragment)
			.hide(mUserCheckFragment)
			.commit();
		
		// The name is read from the first fragment at this moment, so it reflects what was entered
		// when moving on.
		mConfirmPsdFragment.setUserName(mUserCheckFragment.getUserName());
		
		currentStep = INDEX_SECONDSTEP;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;
		
		// Only the first key-up of Back is acted on; at step two it is consumed, so default back
		// handling, which fires on key-up, does not close the screen. Key-down and other keys pass
		// through unchanged.
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_UP 
				&& event.getRepeatCount() == 0){
			if(currentStep==INDEX_SECONDSTEP){
				turnToFirstStep();
				ret = true;
			}else{
				ret = super.dispatchKeyEvent(event);
			}
		}else{
			ret = super.dispatchKeyEvent(event);
		}
		
		return ret;
	}
}
