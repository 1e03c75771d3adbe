/*
 * Base activity supplying a reusable centered toast and a chained exit for the activities built on
 * it. Every startActivity call goes through startActivityForResult with one fixed request code and
 * is throttled, so each child reports back to its parent. When a child calls finishAll it sets the
 * exit result and finishes, and its parent's onActivityResult answers that result by calling
 * finishAll too, closing the stack one level at a time. The toast is inflated on first use and
 * dropped in onDestroy.
 */
package com.welvorix.cloudlife.activity;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.welvorix.cloudlife.R;

import java.lang.ref.WeakReference;

public class BaseActivity extends FragmentActivity {

    /**
     * Created once by createToast and reused, so every showToast call replaces the text of the
     * same view rather than stacking toasts.
     */
    private Toast mToast = null;// 提示框
    private TextView mTvToastText = null;
    private long startActivityMillis = 0; // 上次启动Activity的时间
    private final long MILLIS_START_ACTIVITY = 1000;
    private final int ACTIVITY_REQUEST = 1;
    private final int ACTIVITY_RESULT_EXIT = 17;

    /** @param text 提示文字 */
    public void showToast(String text) {
        if (mToast == null) {
            createToast();
        }

        // The view is shared with the icon variant, so an icon left by an earlier success or
        // failure toast must be cleared here.
        mTvToastText.setCompoundDrawables(null, null, null, null);
        mTvToastText.setText(text);
        mToast.show();
    }

    /**
     * @param text 提示文字
     * @param sign 成功或失败图标
     */
    public void showToast(String text, boolean sign) {
        if (mToast == null) {
            createToast();
        }

        Drawable d = null;
        if (sign) {
            d = getResources().getDrawable(R.drawable.png_toast_sign_success);
        } else {
            d = getResources().getDrawable(R.drawable.png_toast_sign_fail);
        }
        // setCompoundDrawables draws with the bounds already set on the drawable, so without this
        // the icon would have no size.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

        mTvToastText.setCompoundDrawables(null, d, null, null);
        mTvToastText.setText(text);
        mToast.show();
    }

    private void createToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_info, (ViewGroup) getWindow()
                .getDecorView(), false);
        mTvToastText = (TextView) layout.findViewById(R.id.toast_tv_descript);

        mToast = new Toast(this);
        mToast.setDuration(Toast.LENGTH_SHORT);
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setView(layout);
    }

    /** {@inheritDoc} */
    public void startActivity(Intent intent) {
        if (canStartActivity()) {
            startActivityForResult(intent, ACTIVITY_REQUEST);
        }
    }

    /**
     * 是否可以启动Activity
     * @return
     */
    private boolean canStartActivity() {
        boolean canStart = false;
        long currentTimeMillis = System.currentTimeMillis();
        // Strictly more than 1000 ms must pass since the last accepted launch: starting from 0, a
        // launch at 5000 passes, one at 5600 is dropped, one at 6001 passes again.
        if (currentTimeMillis - startActivityMillis > MILLIS_START_ACTIVITY) {
            canStart = true;
            startActivityMillis = currentTimeMillis;
        }

        return canStart;
    }

    /** {@inheritDoc} */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ACTIVITY_REQUEST:
            switch (resultCode) {
            case ACTIVITY_RESULT_EXIT:
                finishAll();
                break;
            default:
                break;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 设置结束, 通知上一个界面
     */
    public void finishAll() {
        setResult(ACTIVITY_RESULT_EXIT);
        finish();
    }

    /**
     * {@inheritDoc}
     */
    public void finish() {
        super.finish();
    }

    /**
     * 获取引用
     * @param wRef
     * @return null指为获取不到,当前引用已被销毁
     */
    protected <T> T getReference(WeakReference<T> wRef) {
        T obj = null;
        if (wRef != null) {
            obj = wRef.get();
        }

        return obj;
    }

    @Override
    protected void onDestroy() {
        mToast = null;
        super.onDestroy();
    }
}
