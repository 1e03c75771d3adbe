/*
 * A pull-to-refresh header row for a flexible list: it inflates a fixed-height content layout and
 * resizes itself as the list feeds it scroll deltas. onScroll accumulates height into this view's
 * own list layout params, swaps the hint text once the height reaches the content height, and
 * returns size flags to the list. When the list reports its success scroll state, the progress
 * animation starts looping; changeState with PROGRESS_STOP halts it, and reset collapses the
 * header to zero.
 */
package com.welvorix.cloudlife.widget.flexiblelistview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvorix.cloudlife.R;

public class LifeMessageListHeader extends FlexibleContainerLayout implements FlexibleListView.Flexible {


    /**
     * Commands for the progress animation, carried out by changeState.
     */
    public enum FlexibleState {
        PROGRESS_START,
        PROGRESS_STOP
    }

    /**
     * 定义属性成员
     */
    private RelativeLayout mContentLayout = null;
    private ImageView mIvProgress = null;
    private TextView mTvText=null;

    private int layoutHeight = 0;//布局文件的高度

    /**
     * Holds the last value passed to onScrollStateChanged.
     */
    private int currentState = 0;

    /**
     * The same object is passed to setLayoutParams, so changing its height in onScroll and reset
     * resizes this view on the next layout.
     */
    private AbsListView.LayoutParams params = null;

    private String TAG = "RefreshableLayout";

    /**
     * 构造函数
     * @param context
     */
    public LifeMessageListHeader(Context context){
        this(context, null);
    }

    public LifeMessageListHeader(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LifeMessageListHeader(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //加载布局文件
        mContentLayout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.item_flexiblelistview_header, this, false);
        //获取布局文件的属性
        ViewGroup.LayoutParams contentParams = mContentLayout.getLayoutParams();
        layoutHeight = contentParams.height;
        //将相应的布局文件的属性动态的添加到容器里面
        addView(mContentLayout, new FlexibleContainerLayout.LayoutParams(contentParams));

        // These lookups succeed only because the content layout was added just above; it was
        // inflated without attaching, so before addView its children are not in this view's
        // hierarchy.
        mIvProgress=(ImageView)findViewById(R.id.lifeMessage_iv_progress);
        mTvText=(TextView)findViewById(R.id.lifeMessage_tv_headText);
        // changeState casts this drawable to AnimationDrawable, so the resource must be an
        // animation list.
        mIvProgress.setImageResource(R.drawable.progress_rotate);

        // When no params are set yet, the header fills the list width with a WRAP_CONTENT height,
        // a negative constant that onScroll treats as zero.
        params = (AbsListView.LayoutParams) getLayoutParams();
        if(params == null){
            params = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        }
        setLayoutParams(params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onScrollStateChanged(int state) {

        // Only the success state starts the animation; every state is still recorded, and true is
        // always returned.
        switch (state)
        {
            // 刷新中
            case FlexibleListView.SCROLL_STATE_SUSSESS:
                changeState(FlexibleState.PROGRESS_START);
                break;

            default:

                break;
        }

        //记录当前的状态
        currentState = state;

        return true;
    }

    public void changeState(FlexibleState state){

        AnimationDrawable animationDrawable = (AnimationDrawable)mIvProgress.getDrawable();

        switch (state){

            case PROGRESS_START:
                // Looping keeps the spinner running until PROGRESS_STOP is sent.
                animationDrawable.setOneShot(false);
                animationDrawable.start();
                break;

            case PROGRESS_STOP:

                animationDrawable.stop();
                // Showing the first frame leaves the image still and ready for the next start.
                animationDrawable.selectDrawable(0);
                break;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public int onScroll(int scrolls) {

        // Returns bit flags: ONCHANGE normally, replaced by MINSIZE when the height is clamped at
        // zero, with MAXSIZE added once the height reaches layoutHeight. E.g. height 80,
        // layoutHeight 60, scrolls 20 gives 100 and returns ONCHANGE | MAXSIZE.
        int state = FLEXIBLE_SIZE_ONCHANGE;

        // Scroll deltas accumulate into the shared params, which never go below zero (the first
        // pull starts from 0, not from the negative WRAP_CONTENT).
        int height = Math.max(params.height, 0) + scrolls;
        if(height < 0){
            height = 0;
            params.height = height;
            state = FLEXIBLE_SIZE_MINSIZE;
        }else{
            params.height =height;
        }

        if (params.height >= layoutHeight)
            mTvText.setText(R.string.community_releaseToRefresh);
        else
            mTvText.setText(R.string.community_pullToRefresh);

        // requestLayout queues a full pass, while the layout call below sets the new bounds at
        // once.
        requestLayout();

        layout(getLeft(), 0, getRight(), height);

        if(height >= layoutHeight){
            state = state | FLEXIBLE_SIZE_MAXSIZE;
        }

        return state;
    }


    @Override
    public int getContainerHeight() {
        // Before the first onScroll or reset, this can be the negative WRAP_CONTENT value.
        return params.height;
    }

    @Override
    public int getContentHeight() {
        return layoutHeight;
    }

    @Override
    public void reset() {
        // The animation and hint text are left as they are; only the height is collapsed, in the
        // same way onScroll applies it.
        params.height = 0;
        requestLayout();

        layout(getLeft(), 0,getRight(), 0);
    }
}
