package com.welvorix.cloudlife.jni;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Video window handed to the native library through DPCallAccept. init() gives the view a
 * renderer, so the GL context the frames are drawn in exists; a frame is drawn on each
 * requestRender of the view.
 */
public class AndroidVideoWindowImpl implements GLSurfaceView.Renderer {
    private GLSurfaceView mView;

    public AndroidVideoWindowImpl(GLSurfaceView view) {
        mView = view;
    }

    /** Must run before the view is attached to a window. */
    public void init() {
        mView.setRenderer(this);
        mView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }
}
