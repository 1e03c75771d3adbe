/*
 * Empty support-library Fragment subclass used as a common base by the app's fragments.
 */
package com.welvorix.cloudlife.fragment;

import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
}
