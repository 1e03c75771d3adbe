/*
 * Keeps one process-wide manager that registers images in a DiskLruCache under a name and a
 * MediaUse, and puts them into image views. createInstance must run first because it also creates
 * the MediaDbHelper and the cache, and getInstance returns null before that and after
 * releaseInstance. The add methods save or register an image and return its name, and most of
 * their paths register two entries per image, such as a large and a small or round variant.
 * Callers later pass that name with a MediaUse to setImageSrc, setVisitorImageSrc or
 * getMediaNamePath, which look the entry up in the cache and hand it to BitmapLoadUtil with the
 * shared Handler.
 */
package com.welvorix.lib.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.welvorix.cloudlife.util.MD5Util;
import com.welvorix.lib.content.DpRunEnvironment;
import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.content.bean.daobeans.VisitorBean;
import com.welvorix.lib.content.protocol.ProtocolTable;
import com.welvorix.lib.dao.MediaDao.MediaUse;
import com.welvorix.lib.util.BitmapLoadUtil;
import com.welvorix.lib.util.DpLog;
import com.welvorix.lib.util.FileUtil;
import com.welvorix.lib.util.ImageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 媒体数据管理类
 * (提供创建、增加、清除、释放媒体资源管理器，提供向媒体资源加入资源、获取资源的方法)
 *
 */
public class MediaManager {

	/**
	 * Replaced by each createInstance call and set to null by releaseInstance; it is never created
	 * lazily.
	 */
	private static MediaManager mInstance = null;
	/**
	 * Shared with BitmapLoadUtil on every load, so lookups and later loads see the same entries.
	 */
	private DiskLruCache mCache = null;
	/**
	 * Passed to BitmapLoadUtil on every asynchronous load.
	 */
	private Handler mHandler = null;

	/**
	 * 私有构造
	 */
	private MediaManager() {
		// new Handler() binds to the Looper of the calling thread, so createInstance must be
		// called on a thread that has one.
		this.mHandler = new Handler();
		mCache = DiskLruCache.createInstance();
	}

	/**
	 * 创建媒体资源管理器(创建时请确保新任务的数据不会依赖于老任务中未处理完或处理中的数据)
	 * 
	 * @param context
	 *            上下文对象
	 * @warning 创建前请确保已负责关闭磁盘操作的对象已经释放！
	 */
	public static void createInstance(Context context) {
		// The database helper is created before the old instance check, so it is recreated even
		// when a manager already exists.
		MediaDbHelper.createInstance(context);
		// An existing instance is only logged, not released: its cache reference is dropped and
		// replaced by a new one.
		if (mInstance != null) {
			DpLog.w("Warning : MediaManager instance was already exists!");
		}
		mInstance = new MediaManager();
	}

	/**
	 * 获取资源管理器
	 * 
	 * @return 媒体资源管理器
	 * @warning 请确保已创建！
	 */
	public static MediaManager getInstance() {
		return mInstance;
	}

	/**
	 * 释放媒体资源管理器(释放后请确保该任务队列中不存在依赖于该对象中的数据)
	 */
	public static void releaseInstance() {
		// The cache singleton is released first, so a held MediaManager reference keeps a cache
		// object that has already been released.
		DiskLruCache.releaseInstance();
		mInstance = null;
	}

	/**
	 * 将对应资源设置到图片控件上
	 * 
	 * @param name
	 *            资源名称
	 * @param use
	 *            资源用途
	 * @param iv
	 *            图片控件
	 * @param obj
	 *            封装参数对象
	 */
	public void setImageSrc(String name, MediaUse use, ImageView iv,
			Object obj) {
		// A null bean, meaning nothing is registered for this name and use, is still passed on,
		// and BitmapLoadUtil decides what to show.
		MediaBean bean = this.mCache.get(name, use);
		BitmapLoadUtil.setImageSrc(mHandler, mCache, bean, iv, obj);
	}

	/**
	 * 将对应资源设置到图片控件并配合ListView进行优化
	 * 
	 * @param name
	 *            资源名称
	 * @param use
	 *            资源用途
	 * @param lv
	 *            列表控件
	 * @param iv
	 *            图片控件
	 * @param obj
	 *            封装参数对象
	 * @param position
	 *            资源在列表中的位置
	 * @param posId
	 *            位置对应的列表项ID
	 */
	public void setImageSrc(String name, MediaUse use, ListView lv,
			ImageView iv, Object obj, int position, int posId) {
		MediaBean bean = this.mCache.get(name, use);
		BitmapLoadUtil.setImageSrc(mHandler, mCache, bean, lv, iv, obj,
				position, posId);
	}

	/**
	 * 将对应资源设置到图片控件并配合GridView进行优化
	 * 
	 * @param name
	 *            资源名称
	 * @param use
	 *            资源用途
	 * @param gv
	 *            网格控件
	 * @param iv
	 *            图片控件
	 * @param obj
	 *            封装参数对象
	 * @param position
	 *            资源在网格中的位置
	 * @param posId
	 *            位置对应的网格项ID
	 */
	public void setImageSrc(String name, MediaUse use, GridView gv,
			ImageView iv, Object obj, int position, int posId) {
		MediaBean bean = this.mCache.get(name, use);
		BitmapLoadUtil.setImageSrc(mHandler, mCache, bean, gv, iv, obj,
				position, posId);
	}

	/**
	 * 将访客对应图片资源设置到图片控件并配合ListView进行优化
	 * 
	 * @param vbean
	 *            访客数据对象
	 * @param lv
	 *            列表控件
	 * @param iv
	 *            图片控件
	 * @param tag
	 *            图片控件标签对象
	 * @param position
	 *            资源在列表中的位置
	 * @param posId
	 *            位置对应的列表项ID
	 * @param use
	 *            资源用途
	 */
	public void setVisitorImageSrc(VisitorBean vbean, ListView lv,
			ImageView iv, Object tag, int position, int posId, MediaUse use) {
		// The cache key is the visitor's pic value, which must match the name returned by
		// addVisitorMediaResources, for example "Visitor42".
		String name = vbean.getPic();
		MediaBean mbean = this.mCache.get(name, use);
		BitmapLoadUtil.setVisitorImageSrc(mHandler, mCache, mbean, vbean, use, lv,
				iv, tag, position, posId);
	}
	
	/**
	 * 将访客对应图片资源设置到图片控件
	 * 
	 * @param vbean
	 *            访客数据对象
	 * @param iv
	 *            图片控件
	 * @param tag
	 *            图片控件标签对象
	 * @param position
	 *            资源在列表中的位置
	 * @param use
	 *            资源用途
	 */
	public void setVisitorImageSrc(VisitorBean vbean, ImageView iv, Object tag, int position, MediaUse use) {
		String name = vbean.getPic();
		MediaBean mbean = this.mCache.get(name, use);
		BitmapLoadUtil.setVisitorImageSrc(mHandler, mCache, mbean, vbean, use, iv, tag, position);
	}

	/**
	 * 直接向图片控件设置指定名称的图片
	 * 
	 * @param name
	 *            资源名称
	 * @param use
	 *            资源用途
	 * @param iv
	 *            图片控件
	 * @return 是否设置成功
	 * @note 该方法请不要轻易使用！
	 */
	public boolean setImageSrcSync(String name, MediaUse use, ImageView iv) {
		boolean result = false;
		// Unlike the other setters, this runs on the calling thread and can decode a file there.
		MediaBean bean = this.mCache.get(name, use);
		if (bean != null) {
			Bitmap bmp = bean.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				iv.setImageBitmap(bean.getBitmap());
				result = true;
			} else {
				// 如果图片已被置空,更新bean的状态并重新获取图片
				this.mCache.clear(bean);
				// The file path is built the same way as in getMediaNamePath: path, then fname,
				// then a dot and the type.
				bmp = BitmapFactory.decodeFile(bean.getPath() + bean.getFname()
						+ "." + bean.getType());
				if (bmp != null) {
					iv.setImageBitmap(bmp);
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * 增加远程媒体资源(远程指网络资源)
	 * 
	 * @param urlPath
	 *            远程媒体资源的URL
	 * @param use
	 *            资源的用途(头像或动态图片)
	 * @return 资源名称
	 */
	public String addNetMediaResources(String urlPath, MediaUse use) {
		// The trailing .* makes the match cover the whole URL, so replaceAll with a group
		// reference returns only that group. For n=abc&dir=d&type=jpg the name is "abc" and the
		// type is "jpg".
		Pattern pattern = Pattern.compile(".*?n=([^&]+).*?&dir=([^&]+).*?&type=([^&]+)&?.*"); 
		Matcher matcher = pattern.matcher(urlPath);
		
		String name = null;
		String type = null;
		// If the URL does not match, name and type stay null and are passed to the cache as null.
		if (matcher.find()) {
			name = matcher.replaceAll("$1");
			matcher.replaceAll("$2");
			type = matcher.replaceAll("$3");
			
		} 
		// The stored download URL is the protocol prefix followed by the full urlPath, not only
		// the parsed name.
		String url = ProtocolTable.DynamicProtocol.PROTOCOL_DYNAMIC_DOWNLOADFILE
				+ urlPath;
		switch (use) {
		case DYNAMIC_HEAD: {
			// A head registers two entries under the same name: a png in the head folder, and a
			// small picture in the cache root that uses the parsed type.
			this.mCache.put(name, DpRunEnvironment.PATH_CACHE
					+ DpRunEnvironment.PATH_CACHE_HEAD, url, "png", use);
			this.mCache.put(name, DpRunEnvironment.PATH_CACHE, url, type,
					MediaUse.DYNAMIC_PIC_SMALL);
			break;
		}
		case DYNAMIC_PIC:
		case DYNAMIC_PIC_SMALL: {
			// Either dynamic use registers both the small entry and the full-size entry, so both
			// sizes resolve by the same name.
			this.mCache.put(name, DpRunEnvironment.PATH_CACHE, url, type,
					MediaUse.DYNAMIC_PIC_SMALL);
			this.mCache.put(name, DpRunEnvironment.PATH_CACHE
					+ DpRunEnvironment.PATH_CACHE_DYNAMIC, url, type,
					MediaUse.DYNAMIC_PIC);
			break;
		}
		case VISITOR_PIC_SMALL:
		case VISITOR_PIC_DETAIL: {
			// Visitor uses register nothing and return the parsed name.
			DpLog.e("MediaManager call addNetMediaResources(String, MediaUse) error : wrong use, call addVisitorMediaResources(long, MediaUse) instead.");
			break;
		}
		}
		return name;
	}

	/**
	 * 增加访客图片资源(仅登记资源信息，不保存图片数据)
	 * 
	 * @param id
	 *            访客PIC ID
	 * @param use
	 *            资源的用途(大图或小图)
	 * @return 资源名称
	 */
	public String addVisitorMediaResources(long id, MediaUse use) {
		// The name depends only on the id, so id 42 always gives "Visitor42".
		String name = "Visitor" + id;
		String type = "jpeg";
		switch (use) {
		case DYNAMIC_HEAD:
		case DYNAMIC_PIC_SMALL:
		case DYNAMIC_PIC: {
			DpLog.e("MediaManager call addVisitorMediaResources(long, MediaUse) error : wrong use, call addNetMediaResources(String, MediaUse) instead.");
			break;
		}
		case VISITOR_PIC_SMALL:
		case VISITOR_PIC_DETAIL: {
            // Either visitor use registers both sizes, with no URL and no bitmap, so nothing is
            // saved here.
            this.mCache.put(name, DpRunEnvironment.PATH_CACHE
					+ DpRunEnvironment.PATH_CACHE_VISITOR, null, type,
					MediaUse.VISITOR_PIC_SMALL);
            this.mCache.put(name, DpRunEnvironment.PATH_CACHE
                    + DpRunEnvironment.PATH_CACHE_VISITOR_HIGHT, null, type,
                    MediaUse.VISITOR_PIC_DETAIL);
			break;
		}
		}
		return name;
	}

	/**
	 * 增加本地媒体资源(本地指存在于SD卡上的图片内容)
	 * 
	 * @param bitmap
	 *            本地图片Bitmap对象
	 * @param use
	 *            资源用途(头像、动态圖片、访客圖片)
	 * @return 资源名称
	 */
	public String addFileMediaResources(Bitmap bitmap, MediaUse use) {
		return this.addFileMediaResources(bitmap, null, null, use);
	}

	/**
	 * 增加本地媒体资源(本地指存在于SD卡上的图片内容)
	 * 
	 * @param bitmap
	 *            本地图片Bitmap对象
	 * @param easyname
	 *            资源易读名评
	 * @param urlPath
	 *            网络图片URL(访客可填入null)
	 * @param use
	 *            资源用途(头像、动态圖片、访客圖片)
	 * @return 资源名称
	 */
	public String addFileMediaResources(Bitmap bitmap, String easyname,
			String urlPath, MediaUse use) {
		String name = null;
		// A null bitmap stores nothing and returns null.
		if (bitmap == null) {
			// Do nothing!
		} else {
			byte[] bitmapBytes;
			String namePath;
			File file, absFile;
			Bitmap smallBitmap, roundBitmap;
			switch (use) {
			case DYNAMIC_HEAD: {
				// The head is scaled to 128 by 128 and the source bitmap is recycled at once.
				// Every later step uses smallBitmap.
				smallBitmap = ImageUtil.getSmallBitmap(bitmap,
						CompressFormat.JPEG, 128, 128, 100);
				bitmap.recycle();
				bitmapBytes = ImageUtil
						.getByte(smallBitmap, CompressFormat.JPEG, 100);
				// The name is the lowercase MD5 of the JPEG bytes held in memory at quality 100.
				name = MD5Util.getMD5String(bitmapBytes).toLowerCase();
				if (easyname == null) {
					easyname = name;
				}
				namePath = DpRunEnvironment.PATH_CACHE
						+ DpRunEnvironment.PATH_CACHE_DYNAMIC + name + ".jpeg";
				ImageUtil.saveBitmap(smallBitmap, namePath,
						CompressFormat.JPEG, 100);
				this.mCache.put(easyname, name, DpRunEnvironment.PATH_CACHE
						+ DpRunEnvironment.PATH_CACHE_DYNAMIC, null, "jpeg",
						MediaUse.DYNAMIC_PIC, smallBitmap);

				namePath = DpRunEnvironment.PATH_CACHE
						+ DpRunEnvironment.PATH_CACHE_HEAD;
				absFile = new File(namePath);
				// The head folder is created before saveRoundImage writes the png into it.
				absFile.mkdirs();
				namePath = namePath + name + ".png";
				// The round image has a border 2 wide in the header color and is saved as png. It
				// is registered as the head entry, while the square JPEG is registered as
				// DYNAMIC_PIC.
				roundBitmap = BitmapLoadUtil.saveRoundImage(smallBitmap,
						DpRunEnvironment.HEADER_BORDER_COLOR, 2, namePath, 100);
				this.mCache.put(easyname, name, DpRunEnvironment.PATH_CACHE
						+ DpRunEnvironment.PATH_CACHE_HEAD, urlPath, "png",
						use, roundBitmap);
				break;
			}
			case DYNAMIC_PIC:
			case DYNAMIC_PIC_SMALL: {
				// 先保存临时文件
				// 再获取文件MD5值
				// 然后把临时文件转移到真实位置
				smallBitmap = ImageUtil.getSmallBitmap(bitmap, CompressFormat.JPEG, DpRunEnvironment.SIZE_HD_PHOTO, DpRunEnvironment.SIZE_HD_PHOTO, 80);
				// 保存临时图片文件
				file = new File(DpRunEnvironment.PATH_CACHE + "temp" + "." + "jpeg");
				// The image is written once to a fixed temp file in the cache root, then hashed
				// and renamed. This way the stored file and its name come from the same bytes.
				ImageUtil.saveBitmap(smallBitmap, file.getAbsolutePath(), CompressFormat.JPEG, 80);

				// 计算完成名称和路径
				try {
					// The name is the MD5 of the bytes actually written to disk, so it matches the
					// stored file. If the file cannot be opened, nothing is stored and null returned.
					bitmapBytes = FileUtil.getBytes(new FileInputStream(file));
					name = MD5Util.getMD5String(bitmapBytes).toLowerCase(Locale.getDefault()).toLowerCase();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					return null;
				}
				
				if (easyname == null) {
					easyname = name;
				}
				namePath = DpRunEnvironment.PATH_CACHE + DpRunEnvironment.PATH_CACHE_DYNAMIC 
						+ name + "." + "jpeg";
				
				// 使用临时图片重命名保存至正常路径
				File dstFile = new File(namePath);
				// Parent folders are created before the rename so the dynamic folder exists.
				dstFile.getParentFile().mkdirs();
				file.renameTo(dstFile);
				
				// The full-size entry carries no bitmap, so it is loaded from disk when it is
				// needed.
				this.mCache.put(easyname, name, DpRunEnvironment.PATH_CACHE
						+ DpRunEnvironment.PATH_CACHE_DYNAMIC, null, "jpeg",
						MediaUse.DYNAMIC_PIC);

				// The source bitmap is scaled a second time here, so it can only be recycled after
				// this step.
				smallBitmap = ImageUtil.getSmallBitmap(bitmap,
						CompressFormat.JPEG, 300, 300, 40);
				bitmap.recycle();
				// The small copy is stored in the cache root under the same name, next to the
				// full-size copy in the dynamic folder.
				namePath = DpRunEnvironment.PATH_CACHE + name + "." + "jpeg";
				ImageUtil.saveBitmap(smallBitmap, namePath, CompressFormat.JPEG,
						80);
				this.mCache.put(easyname, name, DpRunEnvironment.PATH_CACHE, null,
						"jpeg", MediaUse.DYNAMIC_PIC_SMALL, smallBitmap);
				break;
			}
			case VISITOR_PIC_SMALL: {
				bitmapBytes = ImageUtil
						.getByte(bitmap, CompressFormat.JPEG, 40);
				// Unlike the dynamic cases, this MD5 is not lowercased. It is taken from an
				// in-memory JPEG at quality 40.
				name = MD5Util.getMD5String(bitmapBytes);
				if (easyname == null) {
					easyname = name;
				}
				namePath = DpRunEnvironment.PATH_CACHE
						+ DpRunEnvironment.PATH_CACHE_VISITOR + name + ".jpeg";
				// The source bitmap is not scaled or recycled. It is saved as it is and kept in
				// the cache entry.
				ImageUtil.saveBitmap(bitmap, namePath, CompressFormat.JPEG, 40);
				
				this.mCache.put(easyname, name,
						DpRunEnvironment.PATH_CACHE
								+ DpRunEnvironment.PATH_CACHE_VISITOR, urlPath,
						"jpeg", use, bitmap);
				break;
			}
            case VISITOR_PIC_DETAIL: {
                bitmapBytes = ImageUtil
                        .getByte(bitmap, CompressFormat.JPEG, 80);
                // The detail image uses quality 80 and its own folder, so the small and detail
                // copies of one bitmap get different names.
                name = MD5Util.getMD5String(bitmapBytes);
                if (easyname == null) {
                    easyname = name;
                }
                namePath = DpRunEnvironment.PATH_CACHE
                        + DpRunEnvironment.PATH_CACHE_VISITOR_HIGHT + name + ".jpeg";
                ImageUtil.saveBitmap(bitmap, namePath, CompressFormat.JPEG, 80);
                this.mCache.put(easyname, name,
                        DpRunEnvironment.PATH_CACHE
                                + DpRunEnvironment.PATH_CACHE_VISITOR_HIGHT, urlPath,
                        "jpeg", use, bitmap);
                break;
            }
			}
		}
		return name;
	}

	/**
	 * 获取媒体名称对应的本地资源名称
	 * 
	 * @param name
	 *            媒体名称
	 * @param use
	 *            媒体用途
	 * @return 图片本地对应路径
	 */
	public String getMediaNamePath(String name, MediaUse use) {
		String result = null;
		// A null or empty name returns null without a cache lookup, as does a name not cached.
		if (name != null && !name.equals("")) {
			MediaBean bean = this.mCache.get(name, use);
			if (bean != null) {
				// Path, fname and type are joined directly. For example, a path "/c/", fname "abc"
				// and type "jpeg" give "/c/abc.jpeg".
				result = bean.getPath() + bean.getFname() + "." + bean.getType();
			}
		}
		return result;
	}

	/**
	 * 清除资源管理器中的所有数据
	 */
	public void clear() {
		// This empties the cache but keeps the instance, so the manager can still be used without
		// calling createInstance again.
		this.mCache.clear();
	}
}
