/*
 * Holds shared ARGB color constants (opaque light gray, opaque white, fully transparent) and the
 * default avatar drawable ID.
 */
package com.welvorix.cloudlife.application;

import com.welvorix.cloudlife.R;

public class DpResources {
	public static final int RES_COLOR_GRAY = 0xffe3e3e3;
	public static final int RES_COLOR_WHITE = 0xffffffff;
	public static final int RES_COLOR_ALPHA = 0x00000000;
	// 默认头像的 drawable 资源 ID
	public static final int RES_DEFAULT_HEADER = R.drawable.default_avatar;
}
