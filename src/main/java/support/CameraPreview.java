/*
 * Registers itself as its holder's callback, so the surface lifecycle drives the camera. Creation
 * attaches the preview display. Each size change restarts the preview rotated 90 degrees, sets the
 * preview callback and then asks for one autofocus. Camera errors in either step are swallowed.
 */
package support;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Shows the camera preview on its surface and starts it with the given callbacks once the surface
 * exists.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private final Camera camera;
	private final Camera.PreviewCallback previewCallback;
	private final Camera.AutoFocusCallback autoFocusCallback;

	public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCallback, Camera.AutoFocusCallback autoFocusCallback) {
		super(context);
		this.camera = camera;
		this.previewCallback = previewCallback;
		this.autoFocusCallback = autoFocusCallback;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		try {
			camera.stopPreview();
			camera.setDisplayOrientation(90);
			camera.setPreviewDisplay(holder);
			camera.setPreviewCallback(previewCallback);
			camera.startPreview();
			// autoFocus is only valid while the preview runs, so it comes after startPreview.
			camera.autoFocus(autoFocusCallback);
		} catch (Exception e) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
