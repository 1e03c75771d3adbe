/*
 * Holds one media record: names, path, type, url, a numeric use code and an optional in-memory
 * Bitmap, with -1 marking an unset id or use. MediaDao maps the string fields and use to table
 * columns and calls allEquals to decide whether a stored row needs rewriting. equals matches two
 * beans on sname plus use, the same pair MediaDao looks rows up by. length reports the bitmap's
 * memory size, and clone copies the fields and gives the copy its own String instances.
 */
package com.welvorix.lib.content.bean.daobeans;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;

import com.welvorix.lib.util.VersionUtils;

/**
 * 保存多媒体, 文件路径等
 */
public class MediaBean implements Cloneable {
	/**
	 * Row id: -1 from the no-arg constructor until MediaDao sets it from the value insert returns.
	 */
	public long _id;

	public String sname; // 服务端定义文件名称

	public String fname; // 客户端文件名称

	public String path;

	public String type;

	public String url;

	public int use; // 0:个人动态头像 1:个人动态小图 2:个人详图 3:访客小图 4:访客详图

	/**
	 * Kept only in memory: MediaDao's content values never include it, so it is not persisted and
	 * reads from the table leave it null.
	 */
	public Bitmap bitmap;

	public MediaBean() {
		// -1 for _id and use marks them as unset; MediaDao.toContentValuesNotNull leaves out a use
		// of -1 when it builds its column set.
		this._id = -1;
		this.sname = null;
		this.fname = null;
		this.path = null;
		this.type = null;
		this.url = null;
		this.use = -1;
		this.bitmap = null;
	}

	public MediaBean(long _id, String sname, String fname, String path,
			String type, String url, int use, Bitmap bitmap) {
		this._id = _id;
		this.sname = sname;
		this.fname = fname;
		this.path = path;
		this.type = type;
		this.url = url;
		this.use = use;
		this.bitmap = bitmap;
	}

	public long get_id() {
		return _id;
	}

	public void set_id(long _id) {
		this._id = _id;
	}

	public String getSname() {
		return sname;
	}

	public void setSname(String sname) {
		this.sname = sname;
	}

	public String getFname() {
		return fname;
	}

	public void setFname(String fname) {
		this.fname = fname;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getUse() {
		return use;
	}

	public void setUse(int use) {
		this.use = use;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	/**
	 * Only for memory
	 * 
	 * @return bitmap length
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	public int length() {
		// No bitmap counts as zero bytes.
		if (bitmap == null) {
			return 0;
		}
		// Bitmap.getByteCount only exists from HONEYCOMB_MR1 on, so when VersionUtils reports an
		// earlier platform the size is bytes per row times rows. For example, 400 bytes per row
		// times 100 rows gives 40000.
		if (VersionUtils.isEarlyVersion(Build.VERSION_CODES.HONEYCOMB_MR1)) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		} else {
			return bitmap.getByteCount();
		}
	}

	@Override
	public MediaBean clone() throws CloneNotSupportedException {
		// super.clone copies every field, including the primitives and the bitmap reference. The
		// steps below then give the copy fresh String instances, and null strings stay null as
		// copied.
		MediaBean copy = (MediaBean) super.clone();
		copy._id = this._id;
		if (this.sname != null) {
			copy.sname = new String(sname);
		}
		if (this.fname != null) {
			copy.fname = new String(fname);
		}
		if (this.path != null) {
			copy.path = new String(path);
		}
		if (this.type != null) {
			copy.type = new String(type);
		}
		if (this.url != null) {
			copy.url = new String(url);
		}
		copy.use = this.use;
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		// Compares the text of sname followed by use. For example, sname "img" with use 3 gives
		// "img3", and a null sname is written as "null".
		MediaBean img = (MediaBean) o;
		return new StringBuilder(String.valueOf(this.sname)).append(this.use)
				.toString()
				.equals(new StringBuilder(String.valueOf(img.sname)).append(
						img.use).toString());
	}

	/**
	 * Every member(_id: invlid) is equals
	 * <p>
	 * used for DB update
	 * </p>
	 */
	public boolean allEquals(MediaBean o) {
		// Compares every persisted column except _id and bitmap, and two nulls count as equal. A
		// null on this side against a non-null in o gives false, and o itself must not be null.
		boolean equal = true;

		equal &= this.sname == null ? this.sname == o.sname : this.sname
				.equals(o.sname);

		equal &= this.fname == null ? this.fname == o.fname : this.fname
				.equals(o.fname);

		equal &= this.path == null ? this.path == o.path : this.path
				.equals(o.path);

		equal &= this.type == null ? this.type == o.type : this.type
				.equals(o.type);

		equal &= this.url == null ? this.url == o.url : this.url
				.equals(o.url);

		equal &= this.use == o.use;

		return equal;
	}
}
