/*
 * Runs a native OpenGL ES 2.0 engine inside a GLSurfaceView. The constructor installs an EGL
 * context factory and a config chooser. It gives a Renderer the locale language, the APK path and
 * a data directory on external storage, and creates that directory and its addon subfolder.
 * GLSurfaceView calls the Renderer on its render thread: native Init on the first surface, ReInit
 * on later ones, SetResolution on size changes, and Draw each frame when ProjectY.drawFrameLock
 * can be taken. Touches are folded into three ten-slot arrays indexed by pointer id and passed
 * whole to native MotionEvent. Focus and key handlers reapply sticky immersive flags on the
 * activity window given to setAct.
 */
package com.zalrevan.ProjectY;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.io.File;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class GL2View extends GLSurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = "ProjectY";
    static final int PY_KEYCODE_ENTER = 0;
    static final int PY_KEYCODE_BACKSPACE = 1;
    static final int PY_KEYCODE_CANCELKEYBOARD = 2;
    /**
     * The constructor fills in the path and language fields before returning, which is before the
     * view is attached and its surface created, so onSurfaceCreated always sees them set.
     */
    public Renderer r;
    public ProjectY mPYAct ;
    /**
     * Set to true only on API 14+ after the window gains focus, and never reset to false here.
     * Both restore methods do nothing until it is true.
     */
    public boolean isApplicationInImmersiveMode = false;
    /**
     * Posted by restoreTranslucentBarsDelayed so that the flags are applied a second time, 500 ms
     * after the first pass.
     */
    private Runnable restoreImmersiveModeRunnable = new Runnable() {
        @Override
        public void run()
        {
            restoreTransparentBars();
        }
    };

    /**
     * Created on the thread that runs the constructor, so the posted runnable runs on that
     * thread's looper.
     */
    private Handler mRestoreImmersiveModeHandler = new Handler();

    public GL2View(Context con) {
        super(con);

        setFocusable(true);
        setFocusableInTouchMode(true);

        setEGLContextFactory(new ContextFactory());
        // Requests 5-6-5 colour, no alpha, at least 8 depth bits and at least 1 stencil bit;
        // ConfigChooser decides which of these are exact and which are minimums.
        setEGLConfigChooser(new ConfigChooser(5, 6, 5, 0, 8, 1));

        r = new Renderer();
        // setRenderer starts the render thread, but the renderer reads its fields only once a
        // surface exists, which is after this constructor has finished.
        this.setRenderer(r);

        // A language code such as "en", which is passed only to the native Init.
        r.languageCode = con.getResources().getConfiguration().locale.getLanguage();
        log("system languageCode ["+ r.languageCode +"]");

        // Get apk file path
        r.apkFilePath = con.getPackageResourcePath();
        // The path sits under the shared external storage root; a root of /sdcard gives
        // /sdcard/ProjectY.
        r.filesDir = Environment.getExternalStorageDirectory().toString() + "/ProjectY";
        log("filesDir ["+r.filesDir+"]");

        // check for ProjectY dir and create if not existent
        File f = new File(r.filesDir);
        // mkdirs also creates missing parent folders. Its boolean result is ignored, so the
        // constructor carries on whether or not the folder was made.
        if (!f.isDirectory()) {
          log( "create dir " + r.filesDir );
          f.mkdirs();
        }

        // check for ProjectY addon dir and create if not existent
        String addonDir = Environment.getExternalStorageDirectory().toString() + "/ProjectY/addon";
        File fadd = new File(addonDir);
        if (!fadd.isDirectory()) {
            log( "create dir " + addonDir );
            fadd.mkdirs();
        }
  
    }

    // Writes text to logcat and to the internal logfile
    public void log(String logText)
    {
      // Both outputs get the same "Java: " prefix, so logcat lines and logfile lines match.
      android.util.Log.d(TAG, "Java: "+ logText);
      // ToLogfile is native and the constructor already logs, so the library that defines it must
      // be loaded before a GL2View is built.
      ToLogfile("Java: "+ logText);
    }

    // Writes text to the internal logfile
    public native void ToLogfile(String LogText);
    
    // Touch-Event
    public native void MotionEvent(int type, int[] a, int[] x, int[] y);
    
    /**
     * Per-pointer state indexed directly by pointer id: the last x and y in whole pixels, and 1
     * while that pointer is down, else 0. Only ids 0 to 9 fit these arrays.
     */
    int[] touchX = new int[10];
    int[] touchY = new int[10];
    int[] touched = new int[10];
    
    /**
     * Must be called before the window first gains focus or a key is pressed, because both of
     * those handlers dereference mPYAct.
     */
    public void setAct(ProjectY pyact)
    {
      mPYAct = pyact;
    }
    
    // enables fullscreen 'immersive mode' when the window gets the focus
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
      super.onWindowFocusChanged(hasFocus);
      // Nothing changes when focus is lost; the flags stay as the last focus gain left them.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && hasFocus)
      {
        isApplicationInImmersiveMode = true;
        mPYAct.getWindow().getDecorView().setSystemUiVisibility(
              View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              |View.SYSTEM_UI_FLAG_FULLSCREEN
              |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    }
    
    public void restoreTransparentBars()
    {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
          isApplicationInImmersiveMode)
      {
        try
        {
          // Switching to a smaller set first makes the second call differ from the stored value.
          // View.setSystemUiVisibility acts only on a change, so the full immersive set is really
          // reapplied.
          mPYAct.getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
          mPYAct.getWindow().getDecorView().setSystemUiVisibility(
                  View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  |View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  |View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                  |View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  |View.SYSTEM_UI_FLAG_FULLSCREEN
                  |View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          isApplicationInImmersiveMode = true;
        } catch (Exception e) {
        }
      }
    }
  
    public void restoreTranslucentBarsDelayed()
    {
      // Does nothing before the first focus gain, so pressing a key early queues no runnable.
      if (isApplicationInImmersiveMode)
      {
        restoreTransparentBars(); // apply now
        // Earlier posts are not removed, so several presses within 500 ms queue several
        // reapplications.
        mRestoreImmersiveModeHandler.postDelayed(restoreImmersiveModeRunnable, 500); // apply again delayed
      }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      // Only these three keys trigger the reapply, and every key still goes to super, so the
      // default back and volume handling is kept.
      if ( (keyCode==KeyEvent.KEYCODE_BACK) ||
          (keyCode==KeyEvent.KEYCODE_VOLUME_DOWN) ||
          (keyCode==KeyEvent.KEYCODE_VOLUME_UP))
      {
          restoreTranslucentBarsDelayed();
      }
      return super.onKeyDown(keyCode,event);
    }
    
    // Touch event
    @Override 
    public boolean onTouchEvent(MotionEvent event)
    {
      // For pointer down and up, the raw action carries both the action code and the index of the
      // pointer that changed.
      int action = event.getAction();
      int pointerId = event.getPointerId(0);

      // Example: a second finger touching down gives action 0x0105, whose index is (0x0105 &
      // 0xff00) >> 8 = 1 and whose code is 0x05, ACTION_POINTER_DOWN. With one pointer, index 0 is
      // already right.
      if ( event.getPointerCount() > 1)
        pointerId = event.getPointerId((action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    
      action &= MotionEvent.ACTION_MASK;
      // ACTION_POINTER_DOWN/ACTION_POINTER_UP are handled like ACTION_DOWN/ACTION_UP
      if ( action <= MotionEvent.ACTION_POINTER_UP && action >= MotionEvent.ACTION_POINTER_DOWN )
      {
        // ACTION_POINTER_DOWN (5) and ACTION_POINTER_UP (6) minus 5 give ACTION_DOWN (0) and
        // ACTION_UP (1).
        action -= MotionEvent.ACTION_POINTER_DOWN;
      }

      if (action == MotionEvent.ACTION_DOWN)
      {
        // The positions of all current pointers are refreshed, not just the new one, and each is
        // truncated to whole pixels.
        for (int i = 0; i < event.getPointerCount(); i++)
        {
          float x = event.getX(i);
          float y = event.getY(i);

          touchX[event.getPointerId(i)] = (int)x;
          touchY[event.getPointerId(i)] = (int)y;
        }
        // Only the pointer that just went down is marked; the other slots keep their earlier
        // flags.
        touched[pointerId] = 1;
        MotionEvent(0, touched, touchX, touchY); // 0 = ACTION_DOWN, 1 = ACTION_MOVE, 2 = ACTION_UP, 3 = ACTION_CANCEL
      }
        
      // A move carries no pointer index, so only positions change, and the touched flags are sent
      // as they stand.
      if (action == MotionEvent.ACTION_MOVE)
      {
        for (int i = 0; i < event.getPointerCount(); i++)
        {
          float x = event.getX(i);
          float y = event.getY(i);

          touchX[event.getPointerId(i)] = (int)x;
          touchY[event.getPointerId(i)] = (int)y;
        }
        MotionEvent(1, touched, touchX, touchY);
      }
        
      if (action == MotionEvent.ACTION_UP)
      {
        // The lifted pointer's coordinates are not updated. A plain ACTION_UP has exactly one
        // pointer, so the end of a gesture resets all ten flags.
        touched[pointerId] = 0;
        if (event.getPointerCount() == 1)
        {
          for (int i = 0; i < 10; i++)
            touched[i] = 0;
        }
        MotionEvent(2, touched, touchX, touchY);
      }
        
      if (action == MotionEvent.ACTION_CANCEL)
      {
        // A cancel ends the whole gesture, so every slot is cleared, whatever the pointer count.
        for (int i = 0; i < 10; i++)
          touched[i] = 0;
        MotionEvent(3, touched, touchX, touchY);
      }
      // Every event is reported as handled, so the view keeps receiving the rest of each gesture
      // after its down event.
      return true;
    }

    public static class Renderer implements GLSurfaceView.Renderer {
        public String filesDir;
        public String apkFilePath;
        public String languageCode;
        private final static String TAG = GL2View.TAG;
        /**
         * Held by the renderer, which the view keeps for its whole life, so every surface after
         * the first sees 1 and goes to ReInit.
         */
        private char init_once = 0;

        public void onDrawFrame(GL10 gl) {
            // tryLock does not wait: if the lock is unavailable, this frame is skipped without
            // calling Draw. The finally block releases the lock even if Draw throws.
            if (ProjectY.drawFrameLock.tryLock()) {
                try {
                    Draw();
                } finally {
                    ProjectY.drawFrameLock.unlock();
                }
            }
        }
        
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            android.util.Log.d(TAG, "Java: R onSurfaceChanged");

            // Runs after onSurfaceCreated and again on every size change, such as rotation, with
            // the surface size in pixels.
            SetResolution(width, height);
        }

        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
          android.util.Log.d(TAG, "Java: R onSurfaceCreated");
          
          // Only the first surface passes the language to Init; later surfaces come with a new GL
          // context and get ReInit without it.
          if (init_once == 0)
          {
              Init(apkFilePath, filesDir, languageCode);
              init_once = 1;
          }
          else
          {
              ReInit(apkFilePath, filesDir );
          }

        }
    }

    private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
        private final static String TAG = GL2View.TAG;

        /**
         * Asks for client version 2, matching the ES2 renderable bit that ConfigChooser filters
         * on, and shares no objects with any other context.
         */
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
                Log.d(TAG, "Java: CF createContext");
                int[] attrib_list = { 0x3098 /* EGL_CONTEXT_CLIENT_VERSION */, 2, EGL10.EGL_NONE };
                return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
        }

        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                Log.d(TAG, "Java: CF destroyContext");
                // GLSurfaceView calls this whenever it releases its context, for example when the
                // view is paused.
                egl.eglDestroyContext(display, context);
        }

        private static int[] pb_configAttribs = {EGL10.EGL_WIDTH, 16, EGL10.EGL_HEIGHT, 16, EGL10.EGL_NONE};
    }

    private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser {
            private final static String TAG = GL2View.TAG;
            /**
             * eglChooseConfig treats these sizes as minimums, so a 0 alpha here allows any alpha.
             * The second chooseConfig therefore checks exact colour sizes again.
             */
            private static int[] s_configAttribs = {
                    EGL10.EGL_RED_SIZE, 5,
                    EGL10.EGL_GREEN_SIZE, 6,
                    EGL10.EGL_BLUE_SIZE, 5,
                    EGL10.EGL_ALPHA_SIZE, 0,
                    EGL10.EGL_RENDERABLE_TYPE, 4 /* EGL_OPENGL_ES2_BIT */,
                    EGL10.EGL_NONE
            };

            public ConfigChooser(int r, int g, int b, int a, int depth, int stencil) {
                    mRedSize = r;
                    mGreenSize = g;
                    mBlueSize = b;
                    mAlphaSize = a;
                    mDepthSize = depth;
                    mStencilSize = stencil;
            }

            /* Requests OpenGL ES 2.0 capable RGB565 configs and picks the first one
             * with the exact color sizes and at least the requested depth and stencil sizes.
             */
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
                    // Get the number of minimally matching EGL configurations
                    int[] num_config = new int[1];
                    // This first call passes a null array only to learn how many configs match.
                    egl.eglChooseConfig(display, s_configAttribs, null, 0, num_config);

                    int numConfigs = num_config[0];

                    // Allocate then read the array of minimally matching EGL configs
                    EGLConfig[] configs = new EGLConfig[numConfigs];
                    // If the count is 0, the array is empty, the loop in the other overload never
                    // runs, and null is returned.
                    egl.eglChooseConfig(display, s_configAttribs, configs, numConfigs, num_config);

                    return chooseConfig(egl, display, configs);
            }

            /**
             * Returns the first config, in EGL's order, that passes both tests. For example, depth
             * 24, stencil 8 with 5/6/5/0 colour passes, while depth 16 with stencil 0 fails
             * because 0 < 1.
             */
            public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
                    for (EGLConfig config : configs) {
                            Log.d(TAG, "Java: EGLConfig chooseConfig:");
                           
                        
                            int depth = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
                            int stencil = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);

                            Log.d(TAG, "Java: depth: "+ depth);
                            Log.d(TAG, "Java: stencil: "+ stencil);

                            // Depth and stencil may exceed the request; colour and alpha must
                            // match it exactly.
                            if ((depth >= mDepthSize) && (stencil >= mStencilSize)) {
                                    Log.d(TAG, "Java: stencil and depth ok.");
                            
                                    int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
                                    int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
                                    int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
                                    int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
                            
                                    Log.d(TAG, "Java: r: "+ r +" g: "+ g +" b: "+ b +" a: " + a);
                            
                                    if ((r == mRedSize) && (g == mGreenSize) && (b == mBlueSize) && (a == mAlphaSize)) {
                                        	Log.d(TAG, "Java: Config selected!");
                                            return config;
                                    } else {
                                      Log.d(TAG, "Java: Config not selected...");
                                    }
                            }
                    }
                    
                    return null;
            }

            /**
             * Returns defaultValue when the query fails. That value is 0 at every call here, so a
             * failed depth or stencil query fails the >= test against a nonzero request.
             */
            private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
                    int[] value = new int[1];
                    if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
                            return value[0];
                    }

                    return defaultValue;
            }

            /**
             * Set once by the constructor and only read afterwards, in chooseConfig.
             */
            protected int mRedSize;
            protected int mGreenSize;
            protected int mBlueSize;
            protected int mAlphaSize;
            protected int mDepthSize;
            protected int mStencilSize;
    }
    
    /**
     * Called only from Renderer on the render thread; being static, they need no view instance.
     */
    public static native void Init(String apkFilePath, String filesDir, String languageCode);
    public static native void ReInit(String apkFilePath, String filesDir);
    public static native void Draw();
    public static native void SetResolution(int width, int height);
    public static native void OnBackKeyUp();
}
