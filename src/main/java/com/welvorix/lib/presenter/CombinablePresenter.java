/*
 * Lets presenters share one lazily created action and chain its results. A presenter built from
 * another takes that one's action and registers its own proxy as the other's listener. A message
 * then goes from the action through the first presenter's proxy and callback, then this
 * presenter's proxy, then this presenter's own listener. Setting the listener to null unhooks the
 * proxy from the action or from the upstream presenter.
 */
package com.welvorix.lib.presenter;

import android.os.Message;

import com.welvorix.lib.action.BaseAction;
import com.welvorix.lib.content.listener.OnActionReceiveListener;

import java.lang.ref.WeakReference;

public abstract class CombinablePresenter<T extends BaseAction> extends BasePresenter {
    private OnProxyActionReceiveListener mProxyListener = null;
    private T mAction = null;

    public CombinablePresenter() {
        // do nothing.
    }

    /**
     * With null, the proxy has no upstream and is registered straight on this presenter's own
     * action; otherwise the proxy records the upstream so clear can later detach from it.
     */
    public CombinablePresenter(CombinablePresenter<T> presenter) {
        mProxyListener = new OnProxyActionReceiveListener(presenter);
        if (presenter == null) {
            getAction().setOnActionReceiveListener(mProxyListener);
        } else {
            // Resolves to the private overload, since the argument's static type is
            // CombinablePresenter<T>.
            setOnActionReceiveListener(presenter);
        }
    }

    private void setOnActionReceiveListener(CombinablePresenter<T> presenter) {
        if (this != presenter) {
            presenter.setOnActionReceiveListener(mProxyListener);
            // Copied after the call above, so an action the upstream creates there is the one both
            // presenters share.
            mAction = presenter.mAction;
        }
    }

    @Override
    public final void setOnActionReceiveListener(OnActionReceiveListener listener) {
        // check weak reference is clear or not.
        if (listener != null) {
            // A proxy with no upstream is rebuilt and re-registered on every non-null set; a proxy
            // tied to an upstream presenter is kept.
            if (mProxyListener == null || mProxyListener.ref == null) {
                mProxyListener = new OnProxyActionReceiveListener(null);
                getAction().setOnActionReceiveListener(mProxyListener);
            }
        } else {
            if (mProxyListener != null) {
                // Detaches before dropping the proxy, so neither the action nor the upstream keeps
                // calling into it.
                mProxyListener.clear();
                mProxyListener = null;
            }
        }
        super.setOnActionReceiveListener(listener);
    }
    
    protected final T getAction() {
        if (mAction == null) {
            mAction = createInstance();
        }
        return mAction;
    }
    
    protected abstract T createInstance();
    
    /**
     * Proxies call this hook; subclasses can override it to intercept results before they reach
     * this presenter's listener.
     */
    public boolean onActionReceive(Message msg, int resultCode) {
        return callback(msg, resultCode);
    }
    
    private class OnProxyActionReceiveListener implements OnActionReceiveListener {
        
        WeakReference<CombinablePresenter<T>> ref = null;
        
        public OnProxyActionReceiveListener(CombinablePresenter<T> presenter) {
            if (presenter != null) {
                ref = new WeakReference<CombinablePresenter<T>>(presenter);
            }
        }

        @Override
        public boolean onActionReceive(Message msg, int resultCode) {
            // Calls the presenter that owns this proxy, not the one held in ref.
            return CombinablePresenter.this.onActionReceive(msg, resultCode);
        }
        
        public void clear() {
            if (ref != null) {
                CombinablePresenter<T> presenter = ref.get();
                if (presenter != null) {
                    presenter.setOnActionReceiveListener((OnActionReceiveListener)null);
                }
            } else {
                CombinablePresenter.this.getAction().setOnActionReceiveListener(null);
            }
        }
    }
}
