/*
 * Shows a user's head image in an ImageView: it decodes a local file when one exists and can be
 * decoded, and otherwise falls back to the default avatar and, when downloading, to a network
 * image loaded through MediaManager.
 */
package com.welvorix.cloudlife.presenter.dynamic;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.welvorix.cloudlife.R;
import com.welvorix.lib.content.AccountCenter;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.MediaManager;
import com.welvorix.lib.presenter.BasePresenter;

public class UserSetHeadImgPresenter extends BasePresenter {

	public boolean onSetHeadImage(ImageView head) {
		String path = AccountCenter.getInstance().getPhotoPath();
		return onSetHeadImage(head, path);
	}
	
	/**
	 * Returns true only when the file decodes; a null path or an undecodable file sets the default
	 * avatar and returns false.
	 */
	public boolean onSetHeadImage(ImageView head, String path) {
		if (path == null) {
			head.setImageResource(R.drawable.default_avatar);
		} else {
			Bitmap bmp = BitmapFactory.decodeFile(path);
			if (bmp != null) {
				head.setImageBitmap(bmp);
				return true;
			} else {
				head.setImageResource(R.drawable.default_avatar);
			}
		}
		return false;
	}
	
	public void onDownLoadHeadImg(ImageView head, String httpUrl) {
		String savePath = AccountCenter.getInstance().getPhotoPath();
		// The default avatar stays visible until MediaManager loads the image fetched from httpUrl
		// into the same view.
		if (!onSetHeadImage(head, savePath)) {
			MediaManager manager = MediaManager.getInstance();
			String name = manager.addNetMediaResources(httpUrl, MediaDao.MediaUse.DYNAMIC_HEAD);
			manager.setImageSrc(name, MediaDao.MediaUse.DYNAMIC_HEAD, head, null);
		}
	}

}
