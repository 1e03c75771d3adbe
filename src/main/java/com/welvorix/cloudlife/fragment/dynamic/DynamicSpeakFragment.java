/*
 * Composes a new post from typed text plus a grid of chosen images, where the grid position equal
 * to the list size acts as an add button. Tapping that position opens a bottom popup with camera,
 * gallery and cancel choices. The camera writes to a temporary file at mTmpPath, which is kept
 * across recreation through saved state. onActivityResult shrinks the chosen image, stores it
 * through MediaManager and appends a MediaBean, and the hosting activity calls onSend to collect
 * the text and file names. Handler messages tell DynamicActivity to switch modes: speak mode on
 * creation, overlay on or off around the popup, and normal mode on destroy.
 */
package com.welvorix.cloudlife.fragment.dynamic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.DynamicActivity;
import com.welvorix.cloudlife.adapter.SpeakPhotoAdapter;
import com.welvorix.cloudlife.mod.PostsMod;
import com.welvorix.cloudlife.util.StateDrawableUtil;
import com.welvorix.cloudlife.widget.BaseLineEditText;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 动态发表说说的fragment
 * 
 * 布局有图片列表和内容两部分，用文本编辑框对内容进行编辑，用GridView对选择的图片进行展示和删除
 * 
 */
public class DynamicSpeakFragment extends BaseDynamicFragment implements DynamicActivity.OnSendPostListener,
		View.OnClickListener {
	/**
	 * Both request codes are matched in onActivityResult; because the intents are started from the
	 * activity, results reach this fragment only if the host passes them on.
	 */
	private final int IMAGE_REQUEST_CODE = 11;// 从相册选择图片的Intent的标识
	private final int CAMERA_REQUEST_CODE = 12;// 拍照选择图片的Intent的标识

	private BaseLineEditText mEdtContent;// 输入的说说内容
	private GridView mGvImgTable;// 用于展示选择后的图片
	private PopupWindow mPopup;// 选择图片来源的popup
	private SpeakPhotoAdapter mPhotoAdapter;// 展示所选择图片的adapter
	/**
	 * This list is the source of truth, and the adapter is handed a fresh array copy after each
	 * change.
	 */
	private List<MediaBean> mMediaArray;// 保存用户选择的图片
	/**
	 * The camera output path is set before the camera launches, read back in onActivityResult and
	 * then cleared.
	 */
	private String mTmpPath;

	public DynamicSpeakFragment() {
		mEdtContent = null;
		mGvImgTable = null;
		mPopup = null;
		mPhotoAdapter = null;
		mMediaArray = null;
		mTmpPath = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) { // the camera may still be writing to it
			// Pairs with the "mTmpPath" key written in onSaveInstanceState.
			mTmpPath = savedInstanceState.getString("mTmpPath");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mTmpPath", mTmpPath);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.dynamic_speak_fragment, container, false);
		mEdtContent = (BaseLineEditText) rootView.findViewById(R.id.speak_edt_content);
		mGvImgTable = (GridView) rootView.findViewById(R.id.speak_gv_img);

		init_PhotoGrid();
		init_PopupWindow(inflater, container);
		init_EditText();

		// Sent after init_PhotoGrid's normal-mode message, so speak mode is the one left in
		// effect.
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_SPEAKMOD);

		return rootView;
	}

	private void init_PhotoGrid() {
		mMediaArray = new ArrayList<MediaBean>();
		mPhotoAdapter = new SpeakPhotoAdapter(getActivity(), MediaManager.getInstance(), mMediaArray
				.toArray(new MediaBean[0]));
		mGvImgTable.setAdapter(mPhotoAdapter);
		mGvImgTable.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on position equal to the list size means the add cell; for example, with 2
				// photos, position 2 opens the popup.
				if (mMediaArray.size() == position) {
					// 点击添加按钮，弹出选择图片的popup
					DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_OVERLAYON);

					hideInput();
					if (mPopup != null) {
						mPopup.showAtLocation(mGvImgTable, Gravity.BOTTOM, 0, 0);
					}
				} else {
					// 点击单张照片，将其从列表中删除
					mMediaArray.remove(position);
					mPhotoAdapter.setArray(mMediaArray.toArray(new MediaBean[0]));
					mPhotoAdapter.notifyDataSetChanged();
				}
			}
		});

		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);
	}

	private void hideInput() {
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The keyboard is hidden only when the input method is active, so it does not cover the
		// popup.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

	private void init_PopupWindow(LayoutInflater inflater, ViewGroup container) {
		View rootView = inflater.inflate(R.layout.popup_speak_select, container, false);
		Button btnPhoto = (Button) rootView.findViewById(R.id.speak_btn_photo);
		Button btnGarrery = (Button) rootView.findViewById(R.id.speak_btn_gallery);
		Button btnCancel = (Button) rootView.findViewById(R.id.speak_btn_cancel);
		btnPhoto.setOnClickListener(this);
		btnGarrery.setOnClickListener(this);
		btnCancel.setOnClickListener(this);
		StateDrawableUtil.setPressedBackground(btnPhoto, R.drawable.png_btn_first_select_normal,
				R.drawable.png_btn_first_select_selected);
		StateDrawableUtil.setPressedBackground(btnGarrery, R.drawable.png_btn_second_select_normal,
				R.drawable.png_btn_second_select_selected);
		StateDrawableUtil.setPressedBackground(btnCancel, R.drawable.png_btn_cancel_select_normal,
				R.drawable.png_btn_cancel_select_selected);

		PopupWindow popup = new PopupWindow(rootView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setFocusable(true);
		popup.setOutsideTouchable(true);
		// A background drawable is set so that outside touches can dismiss the popup.
		popup.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.alpha)));
		popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Every dismissal path, including cancel, a picked result and onDestroyView, sends
				// overlay-off to match the overlay-on sent when the popup opens.
				DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_OVERLAYOFF);
			}
		});

		mPopup = popup;
	}

	private void init_EditText() {
		mEdtContent.setBaseLineColor(R.color.dynamic_speak_baseline);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("MainActivity", "onActivityResult");
		// A cancelled or failed pick leaves the photo list unchanged.
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		switch (requestCode) {
		// 如果是直接从相册获取
		case IMAGE_REQUEST_CODE:
			Uri uri = data.getData();
			// The gallery Uri is turned into a file path through the MediaStore DATA column.
			mTmpPath = getFilePath(uri);
			addPhotoToList(mTmpPath);
			mTmpPath = null;

			mPopup.dismiss();
			break;
		// 如果是调用相机拍照时
		case CAMERA_REQUEST_CODE:
			// The camera wrote to mTmpPath; the temp file is deleted once a scaled copy has been
			// stored.
			addPhotoToList(mTmpPath);

			File tempFile = new File(mTmpPath);
			tempFile.delete();
			mTmpPath = null;

			mPopup.dismiss();
			break;
		}
	}

	private String getFilePath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		// The query asks for the DATA column only and reads the first row.
		Cursor cursor = MediaStore.Images.Media.query(getActivity().getContentResolver(), uri, proj);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		String path = cursor.getString(column_index);
		cursor.close();
		return path;
	}

	private void addPhotoToList(String fromPath) {
		if (fromPath != null) {
			int size = DpRunEnvironment.SIZE_HD_PHOTO;
			// The image is downscaled through ImageUtil, bounded by SIZE_HD_PHOTO in both
			// directions.
			Bitmap bmp = ImageUtil.getSmallBitmap(fromPath, size, size, 80);
			
			MediaManager manager = MediaManager.getInstance();
			// MediaManager stores the bitmap and returns its name; the bean records that name, the
			// "jpeg" type and the cache directory so onSend can rebuild the full file path.
			String name = manager.addFileMediaResources(bmp, MediaDao.MediaUse.DYNAMIC_PIC_SMALL);

			MediaBean bean = new MediaBean();
			bean.setSname(name);
			bean.setType("jpeg");
			bean.setPath(DpRunEnvironment.PATH_CACHE + DpRunEnvironment.PATH_CACHE_DYNAMIC);
			mMediaArray.add(bean);

			mPhotoAdapter.setArray(mMediaArray.toArray(new MediaBean[0]));
			mPhotoAdapter.notifyDataSetChanged();

			// The bitmap is recycled once MediaManager has stored it and nothing else here uses
			// it.
			bmp.recycle();
		}
	}

	@Override
	public void onDestroyView() {
		DynamicActivity.getHandler().sendEmptyMessage(DynamicActivity.DYNAMIC_REQUEST_NORMALMOD);
		if (mPopup != null) {
			mPopup.dismiss();
		}
		// Nulling the popup makes later add-cell taps and cancel clicks skip it.
		mPopup = null;
		super.onDestroyView();
	}

	@Override
	public DynamicActivity.SendPostInfo onSend() {
		DynamicActivity.SendPostInfo info = new DynamicActivity.SendPostInfo();
		String content = mEdtContent.getText().toString();
		PostsMod mod = new PostsMod();

		int count = mMediaArray.size();
		// For a bean with sname "a", type "jpeg" and path P, urls gets "a.jpeg" and bmpArray gets
		// P + "a.jpeg"; an empty list yields two empty arrays.
		String[] urls = new String[count];
		info.bmpArray = new String[count];

		int index = 0;
		for (MediaBean bean : mMediaArray) {
			String nameType = bean.getSname() + "." + bean.getType();
			urls[index] = nameType;
			info.bmpArray[index++] = bean.getPath() + nameType;
		}

		mod.setUrls(urls);
		mod.setContent(content);
		info.mod = mod;
		return info;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.speak_btn_cancel:
			if (mPopup != null) {
				mPopup.dismiss();
			}
			break;

		case R.id.speak_btn_gallery:
			Intent intentFromGallery = new Intent();
			// 如果是直接从相册获取
			intentFromGallery.setType("image/*");
			// Asks any app that returns content to supply an image of any subtype.
			intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
			getActivity().startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
			break;

		case R.id.speak_btn_photo:
			Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// 拍照结果保存到缓存目录下的临时文件
			mTmpPath = DpRunEnvironment.PATH_CACHE + System.currentTimeMillis() + "IMG.png";
			intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mTmpPath)));
			getActivity().startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
			break;
		}
	}
}
