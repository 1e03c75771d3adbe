package com.welvorix.cloudlife.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;

/**
 * Surface the call video is drawn on, with a GLES 2 context. AndroidVideoWindowImpl sets its
 * renderer.
 */
public class GlVedioView extends GLSurfaceView {

	public GlVedioView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
	}

	public GlVedioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setEGLContextClientVersion(2);
	}
}
