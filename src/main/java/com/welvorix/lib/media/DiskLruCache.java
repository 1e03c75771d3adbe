package com.welvorix.lib.media;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.welvorix.lib.content.bean.daobeans.MediaBean;
import com.welvorix.lib.dao.MediaDao;
import com.welvorix.lib.util.DpLog;

public class DiskLruCache {
	/**
	 * The budget counts MediaBean.length(), not the number of entries. Every entry that leaves the
	 * cache, whether evicted, removed or replaced by another bean, has its bitmap set to null.
	 */
	private static class MediaCache extends LruCache<String, MediaBean> {
		public MediaCache(int maxSize) {
			super(maxSize);
		}

		@Override
		protected int sizeOf(String key, MediaBean value) {
			return value.length();
		}

		@Override
		protected void entryRemoved(boolean evicted, String key,
				MediaBean oldValue, MediaBean newValue) {
			if (oldValue != newValue) { // a bean put again under its own key keeps its bitmap
				oldValue.setBitmap(null);
			}
		}
	}

	private static DiskLruCache mInstance = null;

	private MediaCache mCache = null;
	private MediaDao mDao = null;

	private DiskLruCache() {
		// The budget is one eighth of the heap limit. For example, a 268435456-byte limit gives
		// 33554432, logged as 32Mb; the Mb figure is truncated by integer division.
		int maxBitmapMemory = (int) Runtime.getRuntime().maxMemory();
		final int cacheSize = maxBitmapMemory / 8;
		DpLog.i("创建Bitmap缓存 ："+cacheSize+"byte, "+(cacheSize/1024/1024)+"Mb");
		mCache = new MediaCache(cacheSize);
		mDao = new MediaDao();
	}

	public static DiskLruCache createInstance() {
		// The older instance is cleared first, so its cached bitmaps are dropped before it is
		// replaced.
		if (mInstance != null) {
			DpLog.w("Warning : DiskLruCache instance was already exists!");
			mInstance.clear();
		}
		mInstance = new DiskLruCache();
		return mInstance;
	}

	public static DiskLruCache getInstance() {
		return mInstance;
	}

	/**
	 * Precondition: createInstance must have run, otherwise mInstance is null here. getInstance
	 * returns null after this call.
	 */
	public static void releaseInstance() {
		mInstance.mDao.close();
		mInstance = null;
	}

	/**
	 * 添加一条缓存记录（不带文件名），只会添加到DB里，不会将Bitmap缓存住
	 * 
	 * @param sname
	 *            缓存者，例如当前界面名字，这里是类的名字
	 * @param path
	 *            缓存的媒体数据路径
	 * @param urlPath
	 *            网络路径
	 * @param type
	 *            类型
	 * @param use
	 *            用途
	 */
	public MediaBean put(String sname, String path, String urlPath,
			String type, MediaDao.MediaUse use) {
		MediaBean bean = toMediaBean(sname,null,path,urlPath,type,use);
		return mDao.insertMediaBeanNotNull(MediaDbHelper.getInstance(), bean, true);
	}

	/**
	 * 添加一条缓存记录，只会添加到DB里，不会将Bitmap缓存住
	 * 
	 * @param sname
	 *            缓存者，例如当前界面名字，这里是类的名字
	 * @param fname
	 *            缓存的媒体数据文件名
	 * @param path
	 *            缓存的媒体数据路径
	 * @param urlPath
	 *            网络路径
	 * @param type
	 *            类型
	 * @param use
	 *            用途
	 */
	public MediaBean put(String sname, String fname, String path,
			String urlPath, String type, MediaDao.MediaUse use) {
		return put(sname,fname,path,urlPath,type,use,null);
	}

	/**
	 * 添加一条缓存记录到DB里，如果bmp不为空，也会将其放入Cache里
	 * 
	 * @param sname
	 *            缓存者，例如当前界面名字，这里是类的名字
	 * @param fname
	 *            缓存的媒体数据文件名
	 * @param path
	 *            缓存的媒体数据路径
	 * @param urlPath
	 *            网络路径
	 * @param type
	 *            类型
	 * @param use
	 *            用途
	 * @param bmp
	 *            要缓存的Bitmap，可以为空
	 */
	public MediaBean put(String sname, String fname, String path,
			String urlPath, String type, MediaDao.MediaUse use, Bitmap bmp) {
		MediaBean bean = toMediaBean(sname,fname,path,urlPath,type,use);
		if(bmp != null){
			bean.setBitmap(bmp);
			// The memory key is sname followed by the use number, e.g. "MainActivity" and 2 give
			// "MainActivity2". get and getFastHit build the same key.
			mCache.put(bean.getSname() + bean.getUse(), bean);
		}
		return mDao.insertMediaBean(MediaDbHelper.getInstance(), bean, true);
	}
	
	private MediaBean toMediaBean(String sname, String fname, String path,
			String urlPath, String type, MediaDao.MediaUse use){
		MediaBean bean = new MediaBean();
		bean.setSname(sname);
		bean.setFname(fname);
		bean.setPath(path);
		bean.setUrl(urlPath);
		bean.setType(type);
		bean.setUse(use.getUse());
		return bean;
	}

	/**
	 * 添加一条缓存记录到DB里，长度大于0时也会放入Cache里
	 * 
	 * @param bean
	 */
	public MediaBean put(MediaBean bean) {
		// Beans of length 0 go only to the DB.
		if (bean.length() > 0) {
			mCache.put(bean.getSname() + bean.getUse(), bean);
		}
		return mDao.insertMediaBean(MediaDbHelper.getInstance(), bean, true);
	}

	/**
	 * A memory miss falls back to the DB, and the DB result is not added to memory.
	 */
	public MediaBean get(String sname, MediaDao.MediaUse use) {
		MediaBean bean = mCache.get(sname + use.getUse());
		if (bean == null) {
			bean = mDao.queryMediaBean(MediaDbHelper.getInstance(), sname, use);
		}
		return bean;
	}

	/**
	 * 缓存一条数据到LruCache中，用于存储最频繁使用的数据
	 * 
	 * @param bean
	 * @return 是否放入了缓存
	 */
	public boolean putFastHit(MediaBean bean) {
		if (bean.length() > 0) {
			mCache.put(bean.getSname() + bean.getUse(), bean);
			return true;
		}
		return false;
	}

	public MediaBean getFastHit(String sname, MediaDao.MediaUse use) {
		return getFastHit(sname, use.getUse());
	}

	public MediaBean getFastHit(String sname, int useFlag) {
		return mCache.get(sname + useFlag);
	}

	/**
	 * 将缓存记录（包括从数据库和内存中）删除
	 * 
	 * @param bean
	 */
	public void remove(MediaBean bean) {
		// The memory entry goes first, then the row is deleted by its _id.
		clear(bean);
		mDao.deleteMediaBean(MediaDbHelper.getInstance(), bean.get_id());
	}

	public void clear(MediaBean bean) {
		// 从缓存中移除时会回调entryRemoved()，由它清空bitmap；
		// 如果缓存里没有这条记录（返回null），则在这里清空bitmap
		if (mCache.remove(bean.getSname() + bean.getUse()) == null) {
			bean.setBitmap(null);
		}
	}

	public void clear() {
		// 清空整个缓存，每条被移除的记录都会通过entryRemoved()清空bitmap
		mCache.trimToSize(-1);
	}
}
