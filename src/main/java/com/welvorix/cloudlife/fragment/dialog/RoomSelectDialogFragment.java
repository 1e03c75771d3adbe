/*
 * Shows a list of rooms from the arguments and, when one is tapped, passes it to a UserPresenter
 * and closes the dialog. The arguments must hold the list under "getRoomList_what", and
 * setUserPresenter must be called before a tap for the choice to take effect.
 */
package com.welvorix.cloudlife.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.adapter.RoomSelectAdapter;
import com.welvorix.cloudlife.presenter.user.UserPresenter;
import com.welvorix.lib.content.bean.daobeans.RoomBean;
import com.welvorix.lib.util.DpLog;

import java.util.ArrayList;

public class RoomSelectDialogFragment extends DialogFragment{

	private ListView mLvList = null;
	private RoomSelectAdapter mAdapter = null;
	private UserPresenter mUserPresenter = null;
	
	public RoomSelectDialogFragment(){
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity(),R.style.dialog_backgroundDim);//设置对话框的样式
		
		View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_dialog_roomselect, null);
		
		//设置界面
		init_listView(rootView,getArguments());
		
		dialog.setContentView(rootView);
		return dialog;
	}
	
	private void init_listView(View rootView,Bundle data){
		mLvList = (ListView) rootView.findViewById(R.id.roomselect_lv);
		// data is used without a null check, so arguments must be set before the dialog is
		// created.
		ArrayList<RoomBean> list = data.getParcelableArrayList("getRoomList_what");
		mAdapter = new RoomSelectAdapter(getActivity().getLayoutInflater(),list);
		mLvList.setAdapter(mAdapter);
		mLvList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Without a presenter the tap is only logged and the dialog stays open.
				if(mUserPresenter == null){
					DpLog.e("RoomSelectDialogFragment call onItemClick error: " +
							"mUserPresenter is null, call setUserPresenter(UserPresenter) first.");
					return;
				}
				RoomBean bean = mAdapter.getItem(position);
				
				mUserPresenter.onDefaultRoomChanged(bean);
				
				//选择好房号后，需要把Dialog隐藏起来
				dismiss();
			}
		});
	}
	
	public void setUserPresenter(UserPresenter presenter){
		this.mUserPresenter = presenter;
	}
}
