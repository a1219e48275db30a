/*
 * Implements just enough of EGL10 to test a config chooser without a GPU. The configs and their
 * sizes come from the constructor. eglChooseConfig offers every config whatever attributes are
 * requested, and it serves both a count-only call with a null array and a fetch into an array.
 * eglGetConfigAttrib answers the six size attributes from the table given at construction.
 */
package com.zalrevan.ProjectY.gf;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * A fake EGL10 for the config chooser: it offers its configs, each described by
 * {red, green, blue, alpha, depth, stencil} sizes. The host's EGL10 needs the GPU library.
 */
class FakeEgl implements EGL10 {
    /**
     * Column order of each sizes row: position a of a row is the value of ATTRIBUTES[a].
     */
    private static final int[] ATTRIBUTES = {EGL_RED_SIZE, EGL_GREEN_SIZE, EGL_BLUE_SIZE,
            EGL_ALPHA_SIZE, EGL_DEPTH_SIZE, EGL_STENCIL_SIZE};
    /**
     * configs[i] is described by sizes[i]; tests compare a chooser's result with these objects by
     * identity.
     */
    final EGLConfig[] configs;
    private final int[][] sizes;

    /**
     * Each argument is one config's six sizes in ATTRIBUTES order. A row with fewer than six makes
     * eglGetConfigAttrib throw ArrayIndexOutOfBoundsException for the missing attributes.
     */
    FakeEgl(int[]... sizes) {
        this.sizes = sizes;
        configs = new EGLConfig[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            // The configs are empty objects; only their identity ties them to their sizes rows.
            configs[i] = new EGLConfig() {};
        }
    }

    /**
     * Display and requested attributes are ignored, so all filtering falls to the chooser. With a
     * null array only the count is set. Otherwise the first min(size, n) configs are copied, and
     * the count still reports all n: with five configs and size 3, three are copied and count is
     * 5.
     */
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] found, int size, int[] count) {
        if (found != null) {
            System.arraycopy(configs, 0, found, 0, Math.min(size, configs.length));
        }
        count[0] = configs.length;
        return true;
    }

    /**
     * Matches the config by identity and the attribute by its position in ATTRIBUTES, then reads
     * that cell. A config not made here, or an attribute outside the six, returns false and leaves
     * value untouched.
     */
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        for (int c = 0; c < configs.length; c++) {
            for (int a = 0; a < ATTRIBUTES.length; a++) {
                if (configs[c] == config && ATTRIBUTES[a] == attribute) {
                    value[0] = sizes[c][a];
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Every other EGL10 method throws UnsupportedOperationException, so a test fails at once if
     * the code under test reaches one.
     */
    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { throw new UnsupportedOperationException(); }
    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { throw new UnsupportedOperationException(); }
    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { throw new UnsupportedOperationException(); }
    public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { throw new UnsupportedOperationException(); }
    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int s, int[] n) { throw new UnsupportedOperationException(); }
    public EGLContext eglGetCurrentContext() { throw new UnsupportedOperationException(); }
    public EGLDisplay eglGetCurrentDisplay() { throw new UnsupportedOperationException(); }
    public EGLSurface eglGetCurrentSurface(int w) { throw new UnsupportedOperationException(); }
    public EGLDisplay eglGetDisplay(Object d) { throw new UnsupportedOperationException(); }
    public int eglGetError() { throw new UnsupportedOperationException(); }
    public boolean eglInitialize(EGLDisplay d, int[] v) { throw new UnsupportedOperationException(); }
    public boolean eglMakeCurrent(EGLDisplay d, EGLSurface w, EGLSurface r, EGLContext c) { throw new UnsupportedOperationException(); }
    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { throw new UnsupportedOperationException(); }
    public String eglQueryString(EGLDisplay d, int n) { throw new UnsupportedOperationException(); }
    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { throw new UnsupportedOperationException(); }
    public boolean eglReleaseThread() { throw new UnsupportedOperationException(); }
    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { throw new UnsupportedOperationException(); }
    public boolean eglTerminate(EGLDisplay d) { throw new UnsupportedOperationException(); }
    public boolean eglWaitGL() { throw new UnsupportedOperationException(); }
    public boolean eglWaitNative(int e, Object n) { throw new UnsupportedOperationException(); }
}
