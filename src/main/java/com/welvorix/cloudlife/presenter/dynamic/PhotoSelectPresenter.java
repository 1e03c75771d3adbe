/*
 * Lets the signed-in user change their head photo and nickname through dialogs, external
 * activities and asynchronous server replies. For the photo, a dialog opens the gallery or the
 * camera. The hosting activity must forward its onActivityResult here, which sends the chosen
 * image to a square 128x128 crop; the cropped file is then decoded, stored as a media resource and
 * uploaded. The nickname dialog posts the entered text. Both requests set isConnecting, which
 * blocks further requests until onActionReceive clears it on the matching reply and updates the
 * weakly held view.
 */
package com.welvorix.cloudlife.presenter.dynamic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.activity.BaseActivity;
import com.welvorix.cloudlife.presenter.LoadingDialogPresenter;
import com.welvorix.lib.action.DynamicAction;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.content.bean.daobeans.UserBean;
import com.welvorix.lib.content.listener.OnActionReceiveListener;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.DiskLruCache;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.util.ImageUtil;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 头像选择的Presenter
 * 
 */
public class PhotoSelectPresenter extends BaseDynamicPresenter implements
		OnActionReceiveListener {
	private final String TAG = "PhotoSelectPresenter";

	// 照片选取相关常量
	private final String[] PHOTO_SELECT = { "选择本地图片", "拍照" };
	/**
	 * These request codes let onActivityResult tell gallery, camera and crop results apart, so
	 * they must stay distinct.
	 */
	private final int IMAGE_REQUEST_CODE = 11;
	private final int CAMERA_REQUEST_CODE = 12;
	private final int RESULT_REQUEST_CODE = 13;
	/**
	 * Holds the image being worked on; startPhotoZoom replaces the source URI with the crop output
	 * file, which postUserNewHeadImg later reads and deletes.
	 */
	private Uri mResUri = null;
	/**
	 * The camera output path is set only by startCaptureActivity and reset to null once the upload
	 * step deletes the file; it stays null for gallery picks.
	 */
	private String mTmpPath = null;
	/**
	 * Kept until the server replies, so the label changes only when the change succeeds.
	 */
	private String mTmpNickname = null;
	/**
	 * Media name of the uploaded head image, reused in the reply to show the image and to build
	 * the saved photo path.
	 */
	private String mTmpHeadname = null;

	// 网络访问标志
	private boolean isConnecting = false;

	// 加载框
	private LoadingDialogPresenter mDialogPresenter = null;

	// 弱引用
	private WeakReference<TextView> mRefNickname = null;
	private WeakReference<ImageView> mRefHeadPhoto = null;

	public PhotoSelectPresenter() {
	}

	/**
	 * 用户点击头像时，弹出选择对话框
	 * 
	 * @param activity
	 * @param iv
	 */
	public void onShowHeadImgSelectDialog(BaseActivity activity, ImageView iv) {
		// The view is held weakly so a pending reply does not keep it alive; onActionReceive
		// checks for null before using it.
		mRefHeadPhoto = new WeakReference<ImageView>(iv);
		AccountCenter account = AccountCenter.getInstance();
		setActivity(activity);
		// A nickname has to be set before a photo; without one only a toast is shown.
		if (account.getNickName() == null) {
			showToast(activity.getString(R.string.me_nickname_first));
		} else {
			// 弹出一个选择本地图片，或者拍一张
			new AlertDialog.Builder(activity)
					.setTitle("设置头像")
					.setItems(PHOTO_SELECT, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// which is the index into PHOTO_SELECT: 0 opens the gallery and 1
							// opens the camera.
							switch (which) {
							case 0:
								startGalleryActivity(activity);
								break;

							case 1:
								startCaptureActivity(activity);
								break;
							}
						}
					})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	/**
	 * 打开本地图库
	 * 
	 * @param activity
	 */
	private void startGalleryActivity(BaseActivity activity) {
		Intent intentFromGallery = new Intent();
		intentFromGallery.setType("image/*"); // 设置文件类型
		intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(intentFromGallery, IMAGE_REQUEST_CODE);
	}

	/**
	 * 打开拍照窗口
	 * 
	 * @param activity
	 */
	private void startCaptureActivity(BaseActivity activity) {
		Intent intentFromCapture = new Intent(
				MediaStore.ACTION_IMAGE_CAPTURE);
		// The timestamp gives each capture its own cache file. The camera writes the image there
		// through EXTRA_OUTPUT, so the camera branch of onActivityResult reads the file and not
		// the result Intent.
		mTmpPath = DpRunEnvironment.PATH_CACHE + System.currentTimeMillis() + "IMG.png";
		intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT,
				Uri.fromFile(new File(mTmpPath)));
		activity.startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
	}

	/**
	 * 该方法需要在本presenter所在的activity的onActivityResult事件中调用
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results fall through with no side effects.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				// The gallery returns the chosen content URI in the Intent data.
				mResUri = data.getData();
				startPhotoZoom(mResUri);
				break;

			case CAMERA_REQUEST_CODE:
				File tempFile = new File(mTmpPath);
				mResUri = Uri.fromFile(tempFile);
				startPhotoZoom(mResUri);
				break;

			// The cropped image is read from the file behind mResUri; data is only checked for
			// null here.
			case RESULT_REQUEST_CODE:
				if (data != null) {
					postUserNewHeadImg(data);
				}
				break;
			}
		}
	}

	/**
	 * 打开裁剪窗口，把图片裁剪为128x128
	 * 
	 * @param uri
	 */
	private void startPhotoZoom(Uri uri) {
		// The aspect extras of 1:1 and output extras of 128 ask the crop activity for a square
		// 128x128 image.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		// 设置裁剪
		intent.putExtra("crop", "true");

		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);

		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 128);
		intent.putExtra("outputY", 128);

		// Every crop writes to the same cache file, so each new crop overwrites the last one;
		// postUserNewHeadImg deletes it after decoding.
		mResUri = Uri.fromFile(new File(DpRunEnvironment.PATH_CACHE + "tmpimg.png"));
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mResUri);
		BaseActivity activity = getActivity();
		// If the activity is gone, no crop is started and the flow ends here.
		if (activity != null) {
			activity.startActivityForResult(intent, RESULT_REQUEST_CODE);
		}
	}

	private void postUserNewHeadImg(Intent data) {
		BaseActivity activity = getActivity();
		// A second upload while a reply is still pending is refused with a toast.
		if (isConnecting) {
			if (activity != null) {
				showToast(activity.getString(R.string.myAccount_tooOften));
			}
		} else {
			showToast(activity.getString(R.string.dynamic_pleaseWait));
			String fromPath = mResUri.getPath();
			// The bitmap is decoded, bounded to 128x128, before the temporary files are deleted,
			// so deleting them does not lose the image.
			Bitmap bmp = ImageUtil.decodeBitmap(fromPath, 128, 128);
			// 删除临时相机胶片
			if (mTmpPath != null) {
				File tempFile = new File(mTmpPath);
				tempFile.delete();
				mTmpPath = null;
			}
			File oldImg = new File(fromPath);
			oldImg.delete();
			MediaManager manager = MediaManager.getInstance();
			// The returned name identifies the image in the cache. It is also the upload file
			// name, with ".jpeg" appended.
			mTmpHeadname = manager.addFileMediaResources(bmp, MediaDao.MediaUse.DYNAMIC_HEAD);
			MediaBean bean = DiskLruCache.getInstance().getFastHit(mTmpHeadname, MediaDao.MediaUse.DYNAMIC_PIC);
			getAction().doPostUserHeadPhoto(new Handler(),
					new Bitmap[] { bean.getBitmap() }, 
					new String[] { mTmpHeadname + ".jpeg" });
			// Cleared only in onActionReceive when reply code 1310723 arrives.
			isConnecting = true;
		}
	}

	/**
	 * 设置新的昵称
	 */
	public void onShowNickNameDialog(final BaseActivity activity, TextView tv) {
		setActivity(activity);
		mRefNickname = new WeakReference<TextView>(tv);
		final EditText edt = new EditText(activity);
		edt.setSingleLine(true);
		// Input is limited to one line of at most 10 characters.
		edt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		new AlertDialog.Builder(activity).setTitle("输入新的昵称").setView(edt)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String nickName = edt.getText().toString();
						// Names made only of spaces are rejected; for example "  " becomes "" and
						// shows the empty-nickname toast.
						if (nickName.replace(" ", "").equals("")) {
							showToast(activity.getString(R.string.dynamic_emptyNickName));
						} else {
							if (isConnecting) {
								showToast(activity.getString(R.string.myAccount_tooOften));
							} else {
								// Only the nickname request shows the loading dialog; both reply
								// branches dismiss it if it exists.
								showLoadingDialog(activity);
								mTmpNickname = nickName;
								getAction().doPostUserNickname(
										new Handler(), nickName);
								isConnecting = true;
							}
						}
					}
				}).setNegativeButton("取消", null).show();
	}
	
	private void showLoadingDialog (BaseActivity activity) {
		// Created on first use and reused on later calls.
		if (mDialogPresenter == null) {
			mDialogPresenter = new LoadingDialogPresenter();
		}
		mDialogPresenter.onShowFragment(activity.getResources(),
				activity.getSupportFragmentManager(),
				"PhotoSelectPresenter", "Loading ...");
	}

	@Override
	public boolean onActionReceive(Message msg, int resultCode) {
		boolean result = true;
		switch (resultCode) {
		case 1310722: // 修改昵称的应答
			// The flag is cleared before the failure check, so a failed reply still allows a
			// retry.
			isConnecting = false;
			if (mDialogPresenter != null) {
				mDialogPresenter.dismiss();
			}
			if (!checkConnectFail(msg)) {
				// arg1 of 0 means success; any other value shows the string carried in msg.obj.
				if (msg.arg1 == 0) {
					TextView tv = getReference(mRefNickname);
					if (tv != null) {
						// The label becomes the resource prefix followed by the nickname saved
						// when the request was sent.
						tv.setText(tv.getResources().getString(R.string.me_item_nickname) + mTmpNickname);
					}
				} else {
					showToast((String) msg.obj);
				}
			}
			break;
		case 1310723: // 上传头像的应答
			isConnecting = false;
			if (mDialogPresenter != null) {
				mDialogPresenter.dismiss();
			}
			if (!checkConnectFail(msg)) {
				if (msg.arg1 == 0) {
					ImageView iv = getReference(mRefHeadPhoto);
					MediaManager.getInstance().setImageSrc(mTmpHeadname, MediaDao.MediaUse.DYNAMIC_HEAD, iv, null);
					DynamicAction action = getAction();
					UserBean bean = action.getUserBean();
					// The local path is the cache root, then the head subfolder, then the media
					// name plus ".png"; it is persisted with doUpdateUser.
					bean.setPhotoPath(DpRunEnvironment.PATH_CACHE + DpRunEnvironment.PATH_CACHE_HEAD + mTmpHeadname + ".png");
					action.doUpdateUser(bean);
				} else {
					showToast((String) msg.obj);
				}
			}
			break;
		default:
			result = false;
		}
		// Handled codes return true without calling callback, because || short-circuits. Any other
		// code is passed to callback, and its result is returned.
		return result || callback(msg, resultCode);
	}
}
