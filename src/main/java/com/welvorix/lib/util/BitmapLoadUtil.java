/*
 * Loads bitmaps for MediaBean and visitor records into ImageViews. It first tries a bitmap the
 * bean already holds. Otherwise it decodes the bean's local file or downloads it on an
 * AsyncManager task, then posts a UiCallbackRunnable to the given Handler. View tags guard against
 * recycled rows: a view only receives a bitmap if its tag still equals the tag passed in. The
 * ListView and GridView variants fall back to finding the row's current ImageView by adapter
 * position. Background jobs read and fill the DiskLruCache fast-hit entries keyed by name and use,
 * and pending callbacks hold views through weak references.
 */
package com.welvorix.lib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvorix.cloudlife.R;
import com.welvorix.cloudlife.jni.JniClass;
import com.welvorix.cloudlife.widget.flexiblelistview.FlexibleListView;
import com.welvorix.lib.async.AsyncConnect;
import com.welvorix.lib.async.AsyncManager;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.content.listener.annotation.Restructure;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.media.DiskLruCache;
import com.welvorix.lib.media.MediaManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class BitmapLoadUtil {

	private static final String TAG = "BitmapLoadUtil";
	
	/**
	 * Shows the bean's bitmap at once if the view still carries the tag. Otherwise it clears the
	 * bean from the cache and loads it asynchronously. The callback checks the tag again, because
	 * by then the view may have been rebound to another item.
	 */
	public static void setImageSrc(Handler handler, DiskLruCache cache,
			final MediaBean bean, ImageView iv, final Object tag) {
		if (!setImageSrcSync(bean, iv, tag)) {
			cache.clear(bean);
			// The queued job holds the view only weakly. If it has been collected, checkView gets
			// null and the callback does nothing.
			final WeakReference<ImageView> refIv = new WeakReference<ImageView>(iv);
			setImageSrcAsync(handler, cache, bean, new UiCallbackRunnable() {
				@Override
				public void run(Bitmap b) {
					ImageView iv = refIv.get();
					if (checkView(iv, tag)) {
						iv.setImageBitmap(b);
					}
				}
			});
		}
	}

	public static void setImageSrc(Handler handler, DiskLruCache cache,
			final MediaBean bean, final ListView lv, ImageView iv,
			final Object tag, final int position, final int imageViewId) {
		// If iv no longer carries the tag (its row was recycled), the view now shown at position
		// is looked up among the visible children. A null tag is passed so that setImageSrcSync
		// skips the tag check for that view.
		if (checkView(iv, tag)) {
			if (setImageSrcSync(bean, iv, tag)) {
				return;
			}
		} else if (checkViewVisible(lv, position, lv.getHeaderViewsCount(), tag)) {
			ImageView imageView = getImageView(lv, lv.getHeaderViewsCount(), imageViewId, position);
			if (setImageSrcSync(bean, imageView, null)) {
				return;
			}
		}
		// Reached only when neither synchronous attempt put an image on screen.
		cache.clear(bean);
		final WeakReference<ListView> reflistView = new WeakReference<ListView>(lv); 
		final WeakReference<ImageView> refIv = new WeakReference<ImageView>(iv);
		setImageSrcAsync(handler, cache, bean, new UiCallbackRunnable() {
			@Override
			public void run(Bitmap b) {
				ListView listView = reflistView.get();
				ImageView iv = refIv.get();
				// If the list has been collected, the loaded bitmap is dropped.
				if(listView != null) {
					if (checkView(iv, tag)) {
						iv.setImageBitmap(b);
					} else if (checkViewVisible(listView, position,
							listView.getHeaderViewsCount(), tag)) {
						iv = getImageView(listView, listView.getHeaderViewsCount(), imageViewId, position);
						if (iv != null) {
							iv.setImageBitmap(b);
						}
					}
				}
			}
		});
	}

	/**
	 * Same flow as the ListView variant, with offset 0 because a GridView has no header rows.
	 */
	public static void setImageSrc(Handler handler, DiskLruCache cache,
			final MediaBean bean, final GridView gv, ImageView iv,
			final Object tag, final int position, final int imageViewId) {
		if (checkView(iv, tag)) {
			if (setImageSrcSync(bean, iv, tag)) {
				return;
			}
		} else if (checkViewVisible(gv, position, 0, tag)) {
			ImageView imageView = getImageView(gv, 0, imageViewId, position);
			if(setImageSrcSync(bean, imageView, null)) {
				return;
			}
		}
		cache.clear(bean);
		final WeakReference<GridView> refGridView = new WeakReference<GridView>(gv); 
		final WeakReference<ImageView> refIv = new WeakReference<ImageView>(iv);
		setImageSrcAsync(handler, cache, bean, new UiCallbackRunnable() {
			@Override
			public void run(Bitmap b) {
				GridView gridView = refGridView.get();
				ImageView iv = refIv.get();
				if (gridView != null) {
					if (checkView(iv, tag)) {
						iv.setImageBitmap(b);
					} else if (checkViewVisible(gridView, position, 0, tag)) {
						iv = getImageView(gridView, 0, imageViewId, position);
						if(iv != null) {
							iv.setImageBitmap(b);
						}
					}
				}
			}
		});
	}

	/**
	 * 同步加载，只是将bitmap展示在ImageView上
	 */
	public static boolean setImageSrcSync(MediaBean bean, ImageView iv, Object tag) {
		// Returns false when the bean is null, has no bitmap, has a recycled bitmap, or the view
		// fails the tag check. It returns true only after the bitmap was set.
		boolean b = false;
		if(bean != null) {
			Bitmap bitmap = bean.getBitmap();
			if(bitmap != null && !bitmap.isRecycled()) {
				b = setImageSrcSync(iv, bitmap, tag);
			}
		}
		return b;
	}
	
	public static boolean setImageSrcSync(ImageView iv, Bitmap bitmap, Object tag) {
		boolean bool = false;
		// A null tag accepts any non-null view.
		if (checkView(iv, tag)) {
			iv.setImageBitmap(bitmap);
			bool = true;
		}
		return bool;
	}	
	
	
	/**
	 * Does nothing if the bean already holds a bitmap. The file path is path + fname + "." + type,
	 * e.g. "/c/" + "a" + "." + "jpg" gives "/c/a.jpg"; String.valueOf turns a null path into
	 * "null".
	 */
	public static void setImageSrcAsync(final Handler handler,
			final DiskLruCache cache, final MediaBean bean,
			final UiCallbackRunnable callback) {
		final Bitmap bitmap = bean.getBitmap();
		if (bitmap == null) {
			AsyncManager async = AsyncManager.getInstance();
			final String nameType = new StringBuilder(String.valueOf(bean.getFname()))
					.append(".").append(bean.getType()).toString();
			final String filePath = new StringBuilder(String.valueOf(bean.getPath()))
					.append(nameType).toString();
			// 耗时操作，重新判断一次, 由外部函数保证bitmapFile的正确性, 仅判断null情况
			final File bmpFile = new File(filePath);
			
			if (bmpFile.exists() && bmpFile.isFile()) {
				final String sname = bean.getSname();
				final int use = bean.getUse();
				// On the worker, the fast-hit cache is checked again for sname/use, since another
				// job may have decoded the same image meanwhile. Only on a miss is the file
				// decoded and stored on the bean and in the cache.
				async.excuteFileGetPhoto(new Runnable() {
					@Override
					public void run() {
						MediaBean b = cache.getFastHit(sname, use);
						Bitmap bitmap = b == null ? null : b.getBitmap();
						if (bitmap == null) {
							bitmap = BitmapFactory.decodeFile(bmpFile
									.getAbsolutePath());
							bean.setBitmap(bitmap);
							cache.putFastHit(bean);		
						}
						
						// bmp must be set before posting. UiCallbackRunnable.run ignores a null
						// bitmap, e.g. when decodeFile could not decode the file.
						callback.bmp = bitmap;
						handler.post(callback);
					}
				});
			} else {
				// 耗时操作，重新判断一次, 由外部函数保证bitmapFile的正确性, 仅判断null情况
				if (bmpFile.isDirectory()) {
					bmpFile.delete();
				}
				final String httpUrl = bean.getUrl();
				// With no URL, nothing is loaded and the callback never runs.
				if (httpUrl != null) {
					async.excuteHttpGetPhoto(new Runnable() {
						@Override
						public void run() {
							int use = bean.getUse(); 
							String sname = bean.getSname();
							MediaBean b = cache.getFastHit(sname, use);
							Bitmap bitmap = b == null ? null : b.getBitmap();
							if (bitmap == null) {
								// Null bytes mean the request failed. The job returns without
								// posting, so the view keeps its current image.
								byte[] bytes = HttpUtil.httpGetBytes(httpUrl);
								// 发生网络异常
								if(bytes == null) {
									return;
								}						
								bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								MediaManager manager = MediaManager.getInstance();
								MediaDao.MediaUse u = MediaDao.MediaUse.getUse(use);
								// The downloaded bitmap is handed to MediaManager with sname, URL
								// and use. The cache is then read again, and whatever bitmap it
								// now holds for sname/use is preferred over the freshly decoded
								// one.
								manager.addFileMediaResources(bitmap, sname,
										bean.getUrl(), u);
								MediaBean mediaBean = cache.getFastHit(sname,
										use);
								if (mediaBean != null) {
									bitmap = mediaBean.getBitmap();
								}
							}
							callback.bmp = bitmap;
							handler.post(callback);
						}
					});
				}
			}
		}
	}
	
	/**
	 * Leaves the current image untouched when the record has no picture (pic equals
	 * IMAGE_NO_RECORD). vbean.getPic() must therefore be non-null.
	 */
	public static void setVisitorImageSrc(Handler handler, DiskLruCache cache,
			  final MediaBean mbean,  final VisitorBean vbean, final MediaDao.MediaUse use, 
			  final ListView lv, final ImageView iv, final Object tag, final int position, final int imageViewId) {
		// 如果没有图片，则默认图片不会更改
		if (vbean.getPic().equals(VisitorBean.IMAGE_NO_RECORD)) {
			// Do nothing
			DpLog.d("No visitor Image in " + vbean.getId() + ", the method will do nothing and return soon.");
			return;
		}
		
		boolean success = false;
		// ListView 纠错机制
		// 主函数调用一定是立即显示的，因此默认iv肯定是对的
		// 下面涉及同步调用，如果能找到ImageView一定显示其视图，如果找不到时，success 为false，需要走异步调用的流程
		if (checkView(iv, tag)) {
			if (setImageSrcSync(mbean, iv, tag)) {
				success = true;
			}
		} else if (checkViewVisible(lv, position, lv.getHeaderViewsCount(), tag)) {
			ImageView imageview = getImageView(lv, lv.getHeaderViewsCount(), imageViewId, position);
			if (setImageSrcSync(mbean, imageview, null)) {
				success = true;
			}
		}
		
		// success 为false时，要重新显示图片
		if (!success) {
			// mbean may be null. In that case there is no cache entry to clear, and the async path
			// goes straight to the server request.
			if (mbean != null) {
				cache.clear(mbean);
			}
			final WeakReference<ListView> refListView = new WeakReference<ListView>(lv); 
			setVisitorImageSrcAsync(handler, cache, use, mbean, vbean, new UiCallbackRunnable() {
				
				@Override
				public void run(Bitmap b) {
					ListView lv = refListView.get();
					
					// iv is captured directly and only the list is held weakly. Either way, the
					// image is set only while the list is still reachable.
					if (checkView(iv, tag)) {
						if(lv != null) {
							iv.setImageBitmap(b);
						}
					} else if(lv != null && checkViewVisible(lv, position, lv.getHeaderViewsCount(), tag)) {
						ImageView imageview = getImageView(lv, lv.getHeaderViewsCount(), imageViewId, position);
						if (imageview != null) {
							imageview.setImageBitmap(b);
						}
					} 
				}
			});
		}
	}
	
	/**
	 * Bitmap结构比较简单，并不考虑listView
	 */
	public static void setVisitorImageSrc(Handler handler, DiskLruCache cache,
			  final MediaBean mbean,  final VisitorBean vbean, final MediaDao.MediaUse use, ImageView iv,
			  final Object tag, final int position) {
		// 如果没有图片，则显示默认图片
		if (vbean.getPic().equals(VisitorBean.IMAGE_NO_RECORD)) {
			// The no-record case shows the default visitor drawable instead of returning silently.
			iv.setImageResource(R.drawable.jpg_visitor_item_img);
			DpLog.d("No visitor Image in " + vbean.getId() + ", the method will do nothing and return soon.");
		} else {
			// When the view's tag no longer matches, only a warning is logged and nothing is
			// loaded.
			if (checkView(iv, tag)) {
				if (!setImageSrcSync(mbean, iv, tag)) {
					if (mbean != null) {
						cache.clear(mbean);
					}
					final WeakReference<ImageView> refIv = new WeakReference<ImageView>(iv);
					// 异步查询
					setVisitorImageSrcAsync(handler, cache, use, mbean, vbean, new UiCallbackRunnable() {
						
						@Override
						public void run(Bitmap b) {
							ImageView iv = refIv.get();
							if (iv != null) {
								if(checkView(iv, tag)) {
									iv.setImageBitmap(b);
								} else {
									DpLog.w(TAG, "setVisitorImageSrc can not locate the true ImageView, the method will return soon");
								}
							}
							
						}
					});
				}
			
			} else {
				DpLog.w(TAG, "setVisitorImageSrc can not locate the true ImageView, the method will return soon");
			}
			
		}
	}	
	
	
	/**
	 * With a local file for mbean, the file is decoded on a file task and the method returns.
	 * Otherwise use selects the server command and cache directory, and AsyncConnect fetches the
	 * image. Callers must pass VISITOR_PIC_SMALL or VISITOR_PIC_DETAIL; any other use leaves cmd
	 * and fromPath null.
	 */
	public static void setVisitorImageSrcAsync(final Handler handler,
			final DiskLruCache cache, final MediaDao.MediaUse use, final MediaBean mbean,
			final VisitorBean vbean, final UiCallbackRunnable callback) {
		final AsyncManager async = AsyncManager.getInstance();
		final String name = vbean.getPic();

		String cmd = null;
		// 加载视频的图片
		String fromPath = null;
		if (mbean != null) {
			final String nameType = new StringBuilder(String.valueOf(mbean.getFname()))
					.append(".").append(mbean.getType()).toString();
			final String filePath = new StringBuilder(String.valueOf(mbean.getPath()))
					.append(nameType).toString();
			final File bmpFile = new File(filePath);

			// 由外部函数保证bitmapFile的正确性, 仅判断null情况
			if (bmpFile.exists() && bmpFile.isFile()) {
				async.excuteFileGetPhoto(new Runnable() {
					@Override
					public void run() {
						// The cache key is the visitor's pic name with use, not mbean's sname.
						MediaBean b = cache.getFastHit(name, use);
						Bitmap bitmap;
						if (b == null) {
							bitmap = BitmapFactory.decodeFile(bmpFile
									.getAbsolutePath());
							if (bitmap == null) {
								// An undecodable local file is deleted and no callback is posted,
								// so a later call takes the server path.
								bmpFile.delete();
								return;
							}
						} else {
							bitmap = b.getBitmap();
						}
						// 必定执行
						mbean.setBitmap(bitmap);
						callback.bmp = bitmap;
						handler.post(callback);
					}
				});
				
				// Returning here keeps the server request from running when a local file exists.
				return; 
			} 
			
		}
		
		// 如果本地不存在
		switch (use) {
		case VISITOR_PIC_SMALL:
			cmd = AsyncConnect.GetCallLogImgSmall;
			fromPath = new StringBuilder(String.valueOf(DpRunEnvironment.PATH_CACHE))
					.append(DpRunEnvironment.PATH_CACHE_VISITOR).toString();
			break;
		case VISITOR_PIC_DETAIL:
			cmd = AsyncConnect.GetCallLogImg;
			fromPath = new StringBuilder(String.valueOf(DpRunEnvironment.PATH_CACHE))
					.append(DpRunEnvironment.PATH_CACHE_VISITOR_HIGHT).toString();
			break;
		default:
			DpLog.w("MediaManager warinig :" + use + " is unexpected in the method used for visitor");
			break;
		}
		// 确定文件保存路径
		File fs = new File(fromPath);
		fs.mkdirs();
		
		// The temporary file name is the cache directory plus the pic name plus "Temp.jpeg", e.g.
		// "X" and "p1" give "Xp1Temp.jpeg".
		fromPath = new StringBuilder(String.valueOf(fromPath)).append(name).append("Temp.jpeg").toString();
		
		// The request, saving and posting of callback are left to AsyncConnect.getCallLogImg. The
		// visitor id is cast to int here.
		AsyncConnect.getCallLogImg(JniClass.getInstance(), handler,
				MediaManager.getInstance(), cache, use, vbean, cmd, fromPath, (int)vbean.getId(),
				vbean.getPic(), callback);
	}
	
	
/************************************	
 * Common
 *  
 * **********************************/
	/**
	 * 核查一个view是否正确标签所指
	 */
	public static boolean checkView(View iv, Object tag) {
		// A null view never matches. A null tag matches any non-null view. Otherwise the view's
		// tag must be non-null and equal to tag.
		if (iv != null) {
			Object iTag = iv.getTag();
			if (tag == null || (iTag != null && tag.equals(iTag))) {
				return true;
			}
		}
		return false;
	}

	public static boolean checkViewVisible(AbsListView v, int position,
			int offset, Object tag) {
		int first = v.getFirstVisiblePosition();
		// 一部分机型中headerview 已经隐藏起来了，所以不应该再有所加减
		int index = position + (first == 0 ? offset : 0);
		DpLog.i(position + " " + index + " " + v.getFirstVisiblePosition() + " " + v.getLastVisiblePosition());
		if (v != null && index >= v.getFirstVisiblePosition()
				&& index <= v.getLastVisiblePosition()) {
			DpLog.i("true");
			return true;
		}
		return false;
	}

	/**
	 * Converts an adapter position into a child index relative to the first visible row. For
	 * FlexibleListView the offset is added to first only when first is 0, e.g. position 4, offset
	 * 1, first 0 gives index 3. Other views use position + offset - first, e.g. 4 + 1 - 2 = 3.
	 */
	public static ImageView getImageView(AbsListView alv, int offset, int id,
			int position) {
		ImageView iv = null;
		View v = null;
		int first = alv.getFirstVisiblePosition();

		int index;
		if (alv instanceof FlexibleListView) {
			if (first == 0) {
				first = first + offset;
			}
			index = position - first;
		} else {
			index = position + offset - first;
		}
		v = alv.getChildAt(index);

		DpLog.i(position + " " + index + " "
				+ alv.getFirstVisiblePosition() + " "
				+ alv.getLastVisiblePosition());
		DpLog.i(v + "");
		// An id of -1 means the child row itself is the ImageView. Otherwise the view with that id
		// inside the row is used.
		if (id != -1 && v != null) {
			iv = (ImageView) v.findViewById(id);
		} else {
			iv = (ImageView) v;
		}

		return iv;
	}

	/**
	 * 返回圆角处理后的Bitmap，并将其以PNG格式保存到headPath
	 * 
	 * @param borderThickness
	 *            是在原来的Bitmap图上加的
	 */
	public static Bitmap saveRoundImage(Bitmap bitmap, int borderColor,
			int borderThickness, String headPath, int quality) {
		// 圆角处理,borderThickness边框厚度是在原来的图上加的
		Bitmap b = ImageUtil.createRoundImage(bitmap, borderColor,
				borderThickness);
		// The rounded copy, not the input, is saved and returned. For PNG, Bitmap.compress ignores
		// quality.
		ImageUtil.saveBitmap(b, headPath, Bitmap.CompressFormat.PNG, quality);
		return b;
	}

	/**
	 * Producers set bmp and then post the runnable to a Handler. run() forwards to run(Bitmap)
	 * only when bmp is non-null and not recycled, so subclasses can draw it directly.
	 */
	public abstract static class UiCallbackRunnable implements Runnable {
		/**
		 * Written on the worker thread before posting and read on the handler's thread in run().
		 */
		public Bitmap bmp = null;

		@Restructure(reason = "bmp == null 是非正常现象，但是确实发生了", version = "1.1.10")
		@Override
		public void run() {
			if (bmp == null) {
				DpLog.w("UiCallbackRunnable call run() warinig : bmp == null, " +
					"不可预期的问题，方法将不做任何事情并退出。");
				return;
			} else if (!bmp.isRecycled()) {
				run(bmp);
			}
		}

		public abstract void run(Bitmap b);
	}
}
