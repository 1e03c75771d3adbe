/*
 * Extends a ListView with a stretchable header, a bottom bounce made from padding, swipe handling
 * and footer notifications. Touch events drive one state value through reportScrollState. A drag
 * at the top resizes the header through the Flexible callback, and a drag at the bottom grows the
 * list's padding through OverScrollRunnable. On release, the state decides whether the header
 * collapses, stays open at its content height for a refresh, or the padding rebounds. Scrollers
 * animate both rebounds, computeScroll steps them each frame, and onScroll and the touch handlers
 * recheck how the last row meets the bottom edge for the footer listener.
 */
package com.welvorix.cloudlife.widget.flexiblelistview;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Scroller;

public class FlexibleListView extends ListView implements AbsListView.OnScrollListener {

    // /////////////////////////////////////////////////////////////////////////////
    // 通用定义

    private final String TAG = "FlexibleListView";

    // /////////////////////////////////////////////////////////////////////////////
    // 变量定义

    private final int SCROLL_DURATION = 400; // 滚动时间

    /**
     * Scroller Y from the previous frame; computeScroll turns the difference into a per-frame
     * header delta, and startHeaderScroller seeds it with the start value.
     */
    private int mLastScrollY = 0;
    /**
     * Content height recorded when the header hit its maximum; while critical, the header
     * shrinking below it drops the state back to scrolling. Integer.MAX_VALUE means nothing is
     * recorded, so that test can't pass.
     */
    private int keepRefreshHeight = Integer.MAX_VALUE;

    /**
     * Current SCROLL_STATE_* value, written only by reportScrollState.
     */
    private int flexibleScrollState = 0;
    /**
     * One of the FLAG_PULL_* values, naming the edge the current drag works on; 10 is
     * FLAG_PULL_NONE.
     */
    private int currentMotionDir = 10;
    /**
     * Y baseline taken on down and on pointer changes; the intercept check measures total travel
     * from it against the touch slop.
     */
    private float mLastMotionY = 0;
    /**
     * Y of the previous processed move, so onTouchEvent works with per-event deltas.
     */
    private float mCurrentMotionY = 0;

    private FlexibleContainerLayout flexibleHeader = null; // 过滑头部区域
    private Flexible headerCallback = null;

    private int mActivePointerId;

    /**
     * Set once the swipe helper reports handling a touch in this gesture, and then blocks
     * performItemClick; cleared on the next down.
     */
    private boolean isInterceptItemClick = false;
    /**
     * Bit set holding SCROLL_MOTION_ENABLE once a header is installed and SCROLL_OVER_BEGIN while
     * a top overscroll is under way.
     */
    private int mHeaderFlag = 0;

    /**
     * Bit set sharing SCROLL_CHECK_OFTEN (recheck the footer) and SCROLL_OVER_BEGIN (bottom
     * overscroll under way). It starts at 10, binary 1010, so the bit for 8 is already set and
     * footer checks run from the first scroll.
     */
    private int mListViewFlag = FLAG_PULL_NONE;
    /**
     * Last state from AbsListView's scroll callback: 0 idle, 1 touch scroll, 2 fling.
     */
    private int mScrollState;
    /**
     * Last visible position from the previous check, used as the input to the next footer check.
     */
    private int mCurrentLastVisibleItem;
    /**
     * True when the last row was found fully on screen outside a fling; it lets an upward drag
     * start the bottom bounce.
     */
    private boolean onPullUpCritical = false;

    /**
     * Drives the header collapse and refresh animations.
     */
    private Scroller mScroller;

    private int mTouchSlop = 0;
    private SwipeScroller mSwipeScroller = null;
    /**
     * Built with OVERSCROLL_REBOUND_UP, so it handles the bottom edge by pushing the content up.
     */
    private OverScrollRunnable mOverScrollDownRunner = null;

    /**
     * The caller's scroll listener; this view registers itself with the superclass and forwards
     * each callback here.
     */
    private OnScrollListener mScrollListener = null;
    private OnHeaderRefreshListener mHeaderRefreshListener = null;
    private OnFooterRefreshListener mFooterRefreshListener = null;

    // /////////////////////////////////////////////////////////////////////////////
    // 常量定义

    public static final int SCROLL_STATE_REST 			= 0; // 复位
    public static final int SCROLL_STATE_READY 			= 1; // 准备滚动
    public static final int SCROLL_STATE_ONSCROLL 		= 2; // 滚动中
    public static final int SCROLL_STATE_ONFLING 		= 3; // 甩动状态
    public static final int SCROLL_STATE_ONCRITICAL 	= 4; // 临界状态（此刻释放，可进入下一态）
    public static final int SCROLL_STATE_SUSSESS 		= 5; // 完成状态，准备复位
    public static final int SCROLL_STATE_FAILE 			= 6; // 未完成状态，准备复位
    public static final int SCROLL_STATE_BACK 			= 7; // 回到原状态
    public static final int SCROLL_CHECK_OFTEN 			= 8; // 需要检查翻页标志 
    public static final int SCROLL_VIEW_VISIBLE 		= 4; // 可见
    public static final int SCROLL_OVER_BEGIN 			= 1; // 可过滑
    public static final int SCROLL_MOTION_ENABLE 		= 2; // 启用滑动

    public static final int FLAG_PULL_NONE 				= 10; // 忽略滑动
    public static final int FLAG_PULL_UP 				= 11; // 上拉
    public static final int FLAG_PULL_DOWN 				= 12; // 下拉

    /**
     * The header's size contract: onScroll receives a height change in pixels and returns a mask
     * of FLEXIBLE_SIZE_* bits, which updateHeaderHeight maps to state changes.
     */
    public static interface Flexible {

        public static final int FLEXIBLE_SIZE_NONE = 0; // 无效
        public static final int FLEXIBLE_SIZE_ONCHANGE = 1; // 高度变化
        public static final int FLEXIBLE_SIZE_MAXSIZE = 2; // 达到最大值
        public static final int FLEXIBLE_SIZE_MINSIZE = 4; // 回到原始值

        public int onScroll(int dY);

        public boolean onScrollStateChanged(int newState);
    }

    /**
     * Asked when the header is released past its maximum; true keeps the header open at its
     * content height, false collapses it.
     */
    public static interface OnHeaderRefreshListener {
        public boolean onPreRefresh(FlexibleListView lView);
    }

    /**
     * Receives one of the FOOTER_* values on each check that finds the last row visible, so the
     * same value can arrive many times.
     */
    public static interface OnFooterRefreshListener {

        public static final int FOOTER_INTERSECT = 1; // 相交
        public static final int FOOTER_ADJOIN = 2; // 相邻
        public static final int FOOTER_CONTAIN = 3; // 包含
        
        public void onRefresh(FlexibleListView lView, int state);
    }

    /**
     * Bounces the list by padding: for REBOUND_UP the top padding is the negative of the
     * accumulated amount and the bottom padding the positive, shifting the content up by that many
     * pixels. A Scroller animates the amount back to zero; run starts the frames and computeScroll
     * continues them.
     */
    private class OverScrollRunnable implements Runnable {

        public static final int OVERSCROLL_REBOUND_UP 	=  1; // overscroll回弹向上
        public static final int OVERSCROLL_REBOUND_DOWN =  2; // overscroll 回弹向下

        private Scroller mOverScroller = null;
        private int totalOverScroll = 0;
        private int overScrollDirection = 0;

        public OverScrollRunnable(int type) {
            mOverScroller = new Scroller(getContext(), new DecelerateInterpolator());
            overScrollDirection = type;
        }

        /**
         * Adds y to the running total and clamps it to 0..height-1, e.g. height 800, total 790 and
         * y 20 give 799; a negative y shrinks it but never below 0.
         */
        public void overScrollBy(int x, int y) {
            int sceenHeight = getBottom() - getTop();
            switch (overScrollDirection) {
            case OVERSCROLL_REBOUND_UP:
                totalOverScroll += y;
                if (totalOverScroll < 0) {
                    totalOverScroll = 0;
                } else if (totalOverScroll >= sceenHeight - 1) {
                    totalOverScroll = sceenHeight - 1;
                }
                setPadding(getPaddingLeft(), -totalOverScroll, getPaddingRight(), totalOverScroll);
                break;
            // Only applies the current total as top padding; y is not accumulated here.
            case OVERSCROLL_REBOUND_DOWN:
                setPadding(getPaddingLeft(), totalOverScroll, getPaddingRight(), getPaddingBottom());
                break;
            }
        }

        /**
         * Returns true while the rebound is still running, copying its current value into the
         * total and the padding; false once it has ended.
         */
        public boolean invokeOnOverScrolling() {
            boolean result = false;
            if (mOverScroller.computeScrollOffset()) {
                totalOverScroll = mOverScroller.getCurrY();
                setOverScrollPadding(totalOverScroll);
                result = true;
            }
            return result;
        }

        public void stop() {
            if (mOverScroller.computeScrollOffset()) {
                mOverScroller.abortAnimation();
            }
        }

        private void setOverScrollPadding(int overScrollValue) {
            switch (overScrollDirection) {
            case OVERSCROLL_REBOUND_UP:
                setPadding(getPaddingLeft(), -overScrollValue, getPaddingRight(), overScrollValue);
                break;
            case OVERSCROLL_REBOUND_DOWN:
                setPadding(getPaddingLeft(), overScrollValue, getPaddingRight(), getPaddingBottom());
                break;
            }
        }

        /**
         * Drops the bounce at once with no animation, setting the padding offsets to zero.
         */
        public void reset() {
            setOverScrollPadding(0);
            totalOverScroll = 0;
        }

        /**
         * Animates from the current total to zero over SCROLL_DURATION; nothing moves until
         * invokeOnOverScrolling is called, which run and computeScroll do.
         */
        public void startScroll() {
            mOverScroller.startScroll(0, totalOverScroll, 0, -totalOverScroll, SCROLL_DURATION);
        }

        @Override
        public void run() {
            // Takes one step now; the invalidate leads to computeScroll, which keeps stepping
            // until the scroller ends.
            if (invokeOnOverScrolling()) {
                ViewCompat.postInvalidateOnAnimation(FlexibleListView.this);
            }
        }

        public int getOverScrollHeight() {
            return totalOverScroll;
        }
    }

    // /////////////////////////////////////////////////////////////////////////////
    // 相应方法

    public FlexibleListView(Context context) {
        this(context, null);
    }

    public FlexibleListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public FlexibleListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSwipeScroller = new SwipeScroller(context, attrs);
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();        
        // setOnScrollListener is overridden to store the caller's listener, so this superclass
        // call is what keeps the view registered; without it onScroll and the footer checks would
        // stop.
        super.setOnScrollListener(this);
        setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mScroller = new Scroller(context, new DecelerateInterpolator());
        mOverScrollDownRunner = new OverScrollRunnable(OverScrollRunnable.OVERSCROLL_REBOUND_UP);
    }

    /**
     * Adds the header as a list header view, so it scrolls with the rows, and routes every height
     * change to the callback. Later code reads the header whenever state changes come from the
     * callback, so both should be given together.
     */
    public void setOverscrollHeader(FlexibleContainerLayout header, Flexible callback) {
        flexibleHeader = header;
        headerCallback = callback;
        mHeaderFlag |= SCROLL_MOTION_ENABLE;
        addHeaderView(flexibleHeader);
    }

    public FlexibleContainerLayout getFlexibleHeader() {
        return flexibleHeader;
    }

    // ////////////////////////////////////////////////////////////////////////////////////////
    // 设置监听
    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener l) {
        mScrollListener = l;
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener l) {
        mHeaderRefreshListener = l;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener l) {
        mFooterRefreshListener = l;
    }

    /**
     * Collapses the header from its current height to zero through computeScroll and reports BACK;
     * a header must have been set.
     */
    public void hideFlexibleHeader() {
        startHeaderScroller(flexibleHeader.getContainerHeight());
        ViewCompat.postInvalidateOnAnimation(FlexibleListView.this);
        reportScrollState(FLAG_PULL_DOWN, SCROLL_STATE_BACK);
    }

    /**
     * Passes a height change to the header and maps the returned bits to states. The critical
     * check runs first: with content 120, reaching the maximum records 120; if the header later
     * shrinks to 100, the state falls back to scrolling, and a MAXSIZE result in the same call
     * sets it critical again. MAXSIZE wins over MINSIZE when both bits are set.
     */
    private void updateHeaderHeight(float dY) {
        if(null != headerCallback) {
            int code = headerCallback.onScroll((int) dY);
            if (flexibleScrollState == SCROLL_STATE_ONCRITICAL 
                    && keepRefreshHeight > flexibleHeader.getContainerHeight()) {
                keepRefreshHeight = Integer.MAX_VALUE;
                reportScrollState(FLAG_PULL_DOWN, SCROLL_STATE_ONSCROLL);
            }            
            // 达到最大高度
            if((code & Flexible.FLEXIBLE_SIZE_MAXSIZE) > 0) {
                if (null != flexibleHeader) {
                    keepRefreshHeight = flexibleHeader.getContentHeight();
                }
                reportScrollState(FLAG_PULL_DOWN, SCROLL_STATE_ONCRITICAL);
            }
            // 满足正常回卷条件
            else if((code & Flexible.FLEXIBLE_SIZE_MINSIZE) > 0) {
                reportScrollState(FLAG_PULL_DOWN, SCROLL_STATE_FAILE);
            }
            // 头部尺寸还有变化
            if((code & Flexible.FLEXIBLE_SIZE_ONCHANGE) > 0) {
                if (flexibleScrollState == SCROLL_STATE_ONSCROLL
                        || flexibleScrollState == SCROLL_STATE_ONCRITICAL) {
                    // Scrolls back to position 0 so the resized header stays at the top instead of
                    // the rows moving under it.
                    setSelection(0);
                }
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Claims the gesture once total travel since down reaches the touch slop, so later moves reach
     * onTouchEvent. It then stops both running animations and rechecks the footer. The swipe
     * helper sees every event before this.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        // 侦测侧滑
        {
            mSwipeScroller.onInterceptTouchEvent(this, ev);
        }
        // 侦测滚动
        switch (ev.getAction()) {
        case MotionEvent.ACTION_DOWN: {
            mCurrentMotionY = mLastMotionY = ev.getY(0);
            mActivePointerId = ev.getPointerId(0);
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            int pointerIndex = ev.findPointerIndex(mActivePointerId);
            // If the tracked pointer is missing from this event, fall back to the first one.
            if (pointerIndex == -1) {
                pointerIndex = 0;
                mActivePointerId = ev.getPointerId(pointerIndex);
            }
            // Measured from the down position, which moves don't update: with down at 100 and slop
            // 16, a move to 110 gives 10 and no claim, a move to 120 gives 20 and a claim.
            int delta = (int) (ev.getY(pointerIndex) - mLastMotionY);
            if (Math.abs(delta) >= mTouchSlop) {
                reportScrollState(currentMotionDir, SCROLL_STATE_READY);
                mOverScrollDownRunner.stop();
                result = true;
                if (mScroller.computeScrollOffset() || !mScroller.isFinished()) {
                    mScroller.abortAnimation();
                }
                // 检测翻页：MOVE动作
                if ((mListViewFlag & SCROLL_CHECK_OFTEN) > 0) {
                    // Uses the last visible position from the previous check, then stores the
                    // current one.
                    onPullUpCritical = checkPullUpCritical(mCurrentLastVisibleItem);
                }
                mCurrentLastVisibleItem = getLastVisiblePosition();
            }
            break;
        }
        default:
            break;
        }
        return result;
    }

    /**
     * Runs the drag state machine: down prepares, moves steer the header or the bottom padding by
     * per-event deltas, and up settles the state and starts the matching animation. The superclass
     * handles the event first, so normal list scrolling continues alongside.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = super.onTouchEvent(ev);
        // 侧滑拖动时拦截item点击
        {
            // Runs before the down case clears the flag, so the down's own result is discarded.
            isInterceptItemClick |= mSwipeScroller.onTouchEvent(this, ev);
        }
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
            isInterceptItemClick = false;
            reportScrollState(currentMotionDir, SCROLL_STATE_READY);
            mOverScrollDownRunner.stop();
            if (mScroller.computeScrollOffset() || !mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            // 检测翻页：DOWN动作
            if ((mListViewFlag & SCROLL_CHECK_OFTEN) > 0) {
                onPullUpCritical = checkPullUpCritical(mCurrentLastVisibleItem);
            }
            mCurrentLastVisibleItem = getLastVisiblePosition();
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            int pointerIndex = ev.findPointerIndex(mActivePointerId);
            if (pointerIndex == -1) {
                pointerIndex = 0;
                mActivePointerId = ev.getPointerId(pointerIndex);
            }
            // Delta since the previous move, not since down.
            float deltaY = ev.getY(pointerIndex) - mCurrentMotionY;
            // 头部回弹修改
            if (flexibleScrollState == SCROLL_STATE_FAILE) {
                reportScrollState(currentMotionDir, SCROLL_STATE_READY);
                currentMotionDir = FLAG_PULL_NONE;
            }
            // 进入滑动状态：头部
            if (flexibleScrollState == SCROLL_STATE_READY) {
                // Down drags, and up drags while the header is open, take the header path; it
                // starts only when position 0 is the first visible.
                if ((deltaY > 0) || (deltaY < 0 && flexibleHeader != null && flexibleHeader.getContainerHeight() > 0)) {
                    if (getFirstVisiblePosition() == 0 && flexibleHeader != null) {
                        // The change is reported with the old direction, usually NONE, which also
                        // notifies the header callback.
                        reportScrollState(currentMotionDir, SCROLL_STATE_ONSCROLL);
                        currentMotionDir = FLAG_PULL_DOWN;
                    }
                }
                // 进入滑动状态：尾部
                else if ((deltaY < 0) || (deltaY > 0 && mOverScrollDownRunner.getOverScrollHeight() > 0)) {
                    if (onPullUpCritical) {
                        reportScrollState(currentMotionDir, SCROLL_STATE_ONSCROLL);
                        currentMotionDir = FLAG_PULL_UP;
                    }
                }
            }
            // 滑动位置
            if (flexibleScrollState == SCROLL_STATE_ONSCROLL || flexibleScrollState == SCROLL_STATE_ONCRITICAL) {
                switch (currentMotionDir) {
                case FLAG_PULL_DOWN: {
                    // Pulling down meets resistance, so a 30 px move grows the header by 10;
                    // pushing up shrinks it one to one.
                    if (deltaY > 0) {
                        updateHeaderHeight(deltaY / 3);
                    } else if (deltaY < 0) {
                        updateHeaderHeight(deltaY);
                    }
                    break;
                }
                case FLAG_PULL_UP: {
                    // Holds the list at its last row so that padding, not list scrolling, shows
                    // the bounce.
                    setSelection(getLastVisiblePosition());
                    if (deltaY < 0) {
                        // Finger up 30 px adds 10 px of padding; finger down removes the full
                        // distance, and reaching zero ends the bounce as failed without a header
                        // notification, since the direction is up.
                        mOverScrollDownRunner.overScrollBy(0, (int) (-deltaY / 3));
                    } else if (deltaY > 0) {
                        mOverScrollDownRunner.overScrollBy(0, (int) -deltaY);
                        if (mOverScrollDownRunner.getOverScrollHeight() == 0) {
                            reportScrollState(currentMotionDir, SCROLL_STATE_FAILE);
                        }
                    }
                    break;
                }
                default:
                    break;
                }
            }
            // 更新滑动位置
            mCurrentMotionY = ev.getY(pointerIndex);
            break;
        }
        case MotionEvent.ACTION_POINTER_DOWN: {
            int index = ev.getActionIndex();
            // The new finger becomes the tracked one, and both baselines move to it so the delta
            // doesn't jump.
            mCurrentMotionY = mLastMotionY = ev.getY(index);
            mActivePointerId = ev.getPointerId(index);
            break;
        }
        case MotionEvent.ACTION_POINTER_UP: {
            onSecondaryPointerUp(ev);
            break;
        }
        case MotionEvent.ACTION_UP: {
            // These checks run in sequence: ready becomes scrolling, scrolling becomes failed, and
            // critical becomes success, so a release without a drag ends as failed and then back.
            if (flexibleScrollState == SCROLL_STATE_READY) {
                reportScrollState(currentMotionDir, SCROLL_STATE_ONSCROLL);
            }
            // 如果拖动尚未完成，重置状态
            if (flexibleScrollState == SCROLL_STATE_ONSCROLL) {
                reportScrollState(currentMotionDir, SCROLL_STATE_FAILE);
            }
            // 临界状态，进入完成状态
            if (flexibleScrollState == SCROLL_STATE_ONCRITICAL) {
                reportScrollState(currentMotionDir, SCROLL_STATE_SUSSESS);
            }
            if (flexibleScrollState == SCROLL_STATE_FAILE) {
                // Failed: rebound any bottom padding and collapse any open header, then report
                // back.
                if (mOverScrollDownRunner.getOverScrollHeight() > 0) {
                    mOverScrollDownRunner.startScroll();
                    post(mOverScrollDownRunner);
                }
                if (flexibleHeader != null) {
                    startHeaderScroller(flexibleHeader.getContainerHeight());
                }
                reportScrollState(currentMotionDir, SCROLL_STATE_BACK);
            }
            // 完成状态，回弹至内容高度
            else if (flexibleScrollState == SCROLL_STATE_SUSSESS) {
                // Success: clear the recorded height. If the listener accepts a refresh, only the
                // excess collapses, e.g. container 200 and content 120 animate down 80 and leave
                // 120 shown, with the state left at success.
                keepRefreshHeight = Integer.MAX_VALUE;
                if (null != mHeaderRefreshListener) {
                    boolean refresh = mHeaderRefreshListener.onPreRefresh(this);
                    if (refresh) {
                        startHeaderScroller(flexibleHeader.getContainerHeight() - flexibleHeader.getContentHeight());
                    } else {
                        startHeaderScroller(flexibleHeader.getContainerHeight());
                        reportScrollState(currentMotionDir, SCROLL_STATE_BACK);
                    }
                }
                // 未定义回弹处理
                else {
                    startHeaderScroller(flexibleHeader.getContainerHeight());
                    reportScrollState(currentMotionDir, SCROLL_STATE_BACK);
                }
            }
            // 普通状态，收起头部
            else if (flexibleHeader != null && flexibleHeader.getContainerHeight() > 0) {
                // Any other state with the header still open just collapses it.
                startHeaderScroller(flexibleHeader.getContainerHeight());
                reportScrollState(currentMotionDir, SCROLL_STATE_BACK);
            }
            // 重置滑动方向
            currentMotionDir = FLAG_PULL_NONE;
            // 开启翻页检查
            requestListViewScrollCheck(true);
            break;
        }
        default:
            break;
        }
        return result;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    /**
     * Returns true only when a footer listener exists and was called.
     */
    public boolean performFooterRefresh(int position) {
        boolean performed = false;
        if(mFooterRefreshListener != null) {
        	mFooterRefreshListener.onRefresh(this, position);
        	performed = true;
        }
        return performed;
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // Losing window focus drops the bottom padding and the header at once and clears the
        // direction; the state value itself is kept.
        if (!hasWindowFocus) {
            if (mOverScrollDownRunner != null) {
                mOverScrollDownRunner.reset();
            }
            if (flexibleHeader != null) {
                flexibleHeader.reset();
            }
            currentMotionDir = FLAG_PULL_NONE;
        }
        super.onWindowFocusChanged(hasWindowFocus);
    }

    private void requestListViewScrollCheck(boolean enable) {
        if (enable) {
            mListViewFlag |= SCROLL_CHECK_OFTEN;
        } else {
            mListViewFlag &= ~SCROLL_CHECK_OFTEN;
        }
    }

    /**
     * Animates from dY down to zero; computeScroll feeds the per-frame differences to
     * updateHeaderHeight, and they add up to -dY. For zero or negative dY no animation starts, but
     * the baseline is still set.
     */
    private void startHeaderScroller(int dY) {
        if (dY > 0) {
            mScroller.startScroll(0, dY, 0, -dY, SCROLL_DURATION);
        }
        mLastScrollY = dY;
    }

    /**
     * Moves tracking to pointer 1 if pointer 0 lifted, otherwise to pointer 0, and resets both
     * baselines to it; nothing changes when an untracked pointer lifts.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = ((ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            // This was our active pointer going up. Choose a new
            // active pointer and adjust accordingly.
            final int newPointerIndex = (pointerIndex == 0 ? 1 : 0);
            mActivePointerId = ev.getPointerId(newPointerIndex);
            mCurrentMotionY = mLastMotionY = ev.getY(newPointerIndex);
        }
    }

    /**
     * Frame loop for both animations: with baseline 200 and current 150, the header shrinks by 50.
     * Invalidating while either animation moves schedules the next call, so the loop stops when
     * both end.
     */
    @Override
    public void computeScroll() {
        boolean refresh = false;
        if (mScroller.computeScrollOffset()) {
            int currY = mScroller.getCurrY();
            int dY = currY - mLastScrollY;
            mLastScrollY = currY;
            updateHeaderHeight(dY);
            refresh = true;
        }
        if(mOverScrollDownRunner.invokeOnOverScrolling()) {
            refresh = true;
        }
        if(refresh) {
            ViewCompat.postInvalidateOnAnimation(FlexibleListView.this);
        }
        super.computeScroll();
    }

    // ////////////////////////////////////////////////////////////////////
    // ScrollListener setting

    private void reportScrollState(int dir, int state) {
        // A repeated state is ignored, so callbacks fire only on changes; bottom-edge changes
        // update the state without notifying the header, while all other directions notify it.
        if (flexibleScrollState != state) {
            flexibleScrollState = state;
            switch (dir) {
            case FLAG_PULL_DOWN: { // 头部
                if (null != headerCallback) {
                    headerCallback.onScrollStateChanged(state);
                }
                break;
            }
            case FLAG_PULL_UP: { // 尾部
                break;
            }
            default: {
                if (null != headerCallback) {
                    headerCallback.onScrollStateChanged(state);
                }
                break;
            }
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (null != mScrollListener) {
            mScrollListener.onScrollStateChanged(view, scrollState);
        }
        // Kept for checkPullUpCritical, which treats a fling differently.
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(
    		AbsListView view, 
    		int firstVisibleItem, 
    		int visibleItemCount,
    		int totalItemCount) {
        if (null != mScrollListener) {
            mScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
        
    	// First 5 with 10 visible gives 14; with no visible rows it is first minus one.
    	int lastVisibleItem = firstVisibleItem + visibleItemCount - 1;
    	// 检测翻页：LayoutComplete动作
        if ((mListViewFlag & SCROLL_CHECK_OFTEN) > 0) {
            onPullUpCritical = checkPullUpCritical(lastVisibleItem);
        }
        mCurrentLastVisibleItem = lastVisibleItem;
    }
    
    /**
     * Acts only when the last visible position is the list's last, counting header views. Against
     * the inner bottom, less any bottom padding including the bounce, it reports ADJOIN when the
     * last child ends exactly there, CONTAIN when above and INTERSECT when below or with no child:
     * inner bottom 800 gives ADJOIN at 800, CONTAIN at 760, INTERSECT at 820. It returns true only
     * for the first two and scroll state 0 or 1, idle or touch scroll, so a fling never counts.
     */
    private boolean checkPullUpCritical(int lastVisibleItem) {
    	boolean status = false;
		if (lastVisibleItem == getCount() - 1) {
            final View lastChild = getChildAt(getChildCount() - 1);
            final int bottom = getBottom() - getTop() - getPaddingBottom();
            if (lastChild != null && bottom>=lastChild.getBottom()) {
                int pos = (bottom==lastChild.getBottom())?OnFooterRefreshListener.FOOTER_ADJOIN:OnFooterRefreshListener.FOOTER_CONTAIN;
                performFooterRefresh(pos);
                // 依照手势动作调整状态
                if (mScrollState == SCROLL_STATE_REST || mScrollState == SCROLL_STATE_READY) {
                	status = true;
                }
            }
            else {
            	performFooterRefresh(OnFooterRefreshListener.FOOTER_INTERSECT);
            }
        }
		return status;
    }
    
    @Override
    public boolean performItemClick(View view, int position, long id) {
        // 是否拖动事件
        if (isInterceptItemClick) {
            return false;
        }
        return super.performItemClick(view, position, id);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // 侧滑删除相关

    public void hiddenRight() {
        // Delegates to the swipe helper, passing its stored mPreItemView.
        mSwipeScroller.hiddenRight(this, mSwipeScroller.mPreItemView);
    }

    public int getRightViewWidth() {
        // This and the next two accessors read or write the swipe helper's fields directly.
        return mSwipeScroller.mRightViewWidth;
    }

    public void setRightViewWidth(int rightViewWidth) {
        mSwipeScroller.mRightViewWidth = rightViewWidth;
    }

    public boolean isItemFullyShown() {
        return mSwipeScroller.mIsShown;
    }
    
    /**
     * Called when the list scrolls past an edge. Past the top, the overshoot grows the header and
     * marks a top overscroll, and the first call back at zero collapses the header, which must
     * exist. Past the bottom, the overshoot is added to the bounce padding while the list holds
     * its last row, and back at zero the padding rebounds.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // 过滑弹动HEADER
        if(scrollY<0) {
            updateHeaderHeight(-scrollY);
            mHeaderFlag |= SCROLL_OVER_BEGIN;
        }
        else if(scrollY==0 && (mHeaderFlag&SCROLL_OVER_BEGIN)>0) {
            mHeaderFlag &= ~SCROLL_OVER_BEGIN;
            startHeaderScroller(flexibleHeader.getContainerHeight());
        }
        // 底部过滑，以padding实现弹动
        if (scrollY > 0) {
            // 动画没有自动完成，手动强制为完成状态
            if (clampedY) {
                mOverScrollDownRunner.stop();
            }
            setSelection(getLastVisiblePosition());
            mOverScrollDownRunner.overScrollBy(0, scrollY);
            mListViewFlag |= SCROLL_OVER_BEGIN;
        }
        else if (scrollY == 0 && (mListViewFlag & SCROLL_OVER_BEGIN) > 0) {
            mListViewFlag &= ~SCROLL_OVER_BEGIN;
            mOverScrollDownRunner.startScroll();
            post(mOverScrollDownRunner);
        }
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }
}
