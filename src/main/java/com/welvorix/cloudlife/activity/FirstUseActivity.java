/*
 * Shows a three-page introduction in a ViewPager and then moves on to the main or login screen.
 * All three pages come from one layout, and each page's start button uses this activity as its
 * click listener. A click advances one page; on the last page it starts the next screen, records
 * that first use is done and closes with a fade.
 */
package com.welvorix.cloudlife.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.adapter.FirstUsePagerAdapter;
import com.welvorix.lib.action.AppAction;
import com.welvorix.lib.content.AccountCenter;

import java.util.ArrayList;

public class FirstUseActivity extends Activity implements View.OnClickListener
{
	private ViewPager mPager = null;
	
	private ImageButton mBtnStart1 = null;
	private ImageButton mBtnStart2 = null;
	private ImageButton mBtnStart3 = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Remove title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.activity_firstuse);

		mPager = (ViewPager) findViewById(R.id.firstuse_pager);
		mPager.setOnPageChangeListener(new MyPageChangeListener());
		
		LayoutInflater li = LayoutInflater.from(this);
		
		// Inflated with the pager as parent for layout params but not attached; the adapter
		// receives them through the list below.
		View view1 = li.inflate(R.layout.item_firstuse_page, mPager, false);
		View view2 = li.inflate(R.layout.item_firstuse_page, mPager, false);
		View view3 = li.inflate(R.layout.item_firstuse_page, mPager, false);
		
		mBtnStart1 = (ImageButton) view1.findViewById(R.id.firstuse_btn_start);
		mBtnStart2 = (ImageButton) view2.findViewById(R.id.firstuse_btn_start);
		mBtnStart3 = (ImageButton) view3.findViewById(R.id.firstuse_btn_start);
		
		mBtnStart1.setOnClickListener(this);
		mBtnStart2.setOnClickListener(this);
		mBtnStart3.setOnClickListener(this);
		
		ArrayList<View> views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		
		FirstUsePagerAdapter pagerAdapter = new FirstUsePagerAdapter(views);
		mPager.setAdapter(pagerAdapter);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onClick(View v)
	{
		// All three buttons share one id, so the pager's current page, not the button pressed,
		// decides what happens.
		switch (v.getId()) {
		case R.id.firstuse_btn_start:
			if (mPager.getCurrentItem() == 0) {
				mPager.setCurrentItem(1);
			} else if (mPager.getCurrentItem() == 1) {
				mPager.setCurrentItem(2);
			} else {
				// A logged-in account goes straight to the main screen, any other to login.
				if (AccountCenter.getInstance().isLogin()) {
					startActivity(new Intent(this, MainActivity.class));
				} else {
					startActivity(new Intent(this, LoginActivity.class));
				}
				AppAction appAction = new AppAction();
				// Marks the first launch as done before the screen closes.
				appAction.setFirstLoginApp(this, false);
				finish();
				// Called right after finish so the fade animations replace the default exit
				// transition.
				overridePendingTransition(R.anim.fadein, R.anim.fadeout);
			}
			break;
		}
	}
	
	class MyPageChangeListener implements ViewPager.OnPageChangeListener 
	{
		@Override
		public void onPageScrollStateChanged(int state) { }

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }

		@Override
		public void onPageSelected(int position) { }
	}
}
