/*
 * Unlike GLSurfaceView, a second setRenderer call starts another thread instead of throwing, the
 * renderer gets a null EGLConfig, and the surface callbacks do nothing.
 */
package standin;

import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GL thread, which the host here cannot run (no surface, no EGL). Once
 * a renderer is set and the view is attached, a thread hands the GL stand-in to the renderer's
 * onSurfaceCreated and onSurfaceChanged, then calls onDrawFrame about 60 times a second while the
 * view is resumed, and ends when the view is detached.
 */
@Implements(GLSurfaceView.class)
public class ShadowGLSurfaceView extends ShadowSurfaceView {
	@RealObject
	private GLSurfaceView view;
	private volatile boolean paused;

	@Implementation
	protected void setRenderer(final GLSurfaceView.Renderer renderer) {
		Thread thread = new Thread(() -> {
			try {
				while (!view.isAttachedToWindow()) Thread.sleep(10);
				GL10 gl = GLStandIn.create();
				ViewGroup.LayoutParams lp = view.getLayoutParams();
				renderer.onSurfaceCreated(gl, null);
				renderer.onSurfaceChanged(gl, Math.max(view.getWidth(), lp.width), Math.max(view.getHeight(), lp.height));
				while (view.isAttachedToWindow()) {
					if (!paused) renderer.onDrawFrame(gl);
					Thread.sleep(16);
				}
			} catch (InterruptedException e) {
				// the host ended the thread
			}
		}, "GLThread stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	@Implementation
	protected void onPause() {
		paused = true;
	}

	@Implementation
	protected void onResume() {
		paused = false;
	}

	@Implementation
	protected void surfaceCreated(SurfaceHolder holder) {
	}

	@Implementation
	protected void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Implementation
	protected void surfaceDestroyed(SurfaceHolder holder) {
	}
}
