/*
 * Wraps one android.hardware.Camera and tracks whether it is previewing. Callers open it with
 * openCamera (front) or openBackCamera, attach a surface with setPreviewHolder and call
 * startPreview. Only then do zoom, focus and takePicture act, since they return early unless
 * previewing is true. release stops the preview and frees the device. Camera errors are swallowed
 * and reported as 0, null or no change.
 */
package pelravel.realhdrcamera;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

class CameraController {
	private Camera camera = null;
	public boolean hasCamera = false;
	public boolean previewing = false;
	public int facing = 0;
	public int cameraId = 0;
	public boolean cameraFound = false;
	public boolean focusing = false;

	/**
	 * Returns the index of the first front-facing camera, or -1, and also stores it in the
	 * cameraId field.
	 */
	private int findFrontCameraId() {
		Camera.CameraInfo info = new Camera.CameraInfo();

		int cameraId = -1;
		int numberOfCameras = Camera.getNumberOfCameras();
		for (int i = 0; i < numberOfCameras; i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				cameraId = i;
				break;
			}
		}

		this.cameraId = cameraId;
		return cameraId;
	}

	/**
	 * Returns 1 when the surface was attached, and 0 if there is no camera, no holder or the call
	 * threw.
	 */
	public int setPreviewHolder(SurfaceHolder holder) {
		if (camera != null && holder != null) {
			try {
				camera.setPreviewDisplay(holder);
			} catch (Exception exc) {
				return 0;
			}
		} else {
			return 0;
		}

		return 1;
	}

	public int getZoomLevel(CameraCapabilities capabilities) {
		int zoomLevel = 0;

		if (!previewing || camera == null)
			return 0;
		if (!capabilities.supportsZoom)
			return 0;

		try {
			// getParameters may return null; the resulting exception is caught and reported as
			// zoom 0.
			Camera.Parameters parameters = getParameters();
			zoomLevel = parameters.getZoom();
		} catch (Exception exc) {
			zoomLevel = 0;
		}

		return zoomLevel;
	}

	public void setZoomLevel(float zoomValue, CameraCapabilities capabilities) {
		if (!previewing || camera == null)
			return;
		if (!capabilities.supportsZoom)
			return;

		try {
			Camera.Parameters parameters = getParameters();
			// zoomValue is a fraction of the maximum, rounded and clamped to 0..max; with maxZoom
			// 30, 0.52 gives (int)(15.6 + 0.5) = 16.
			parameters.setZoom(Math.max(0,
					Math.min((int)(zoomValue * parameters.getMaxZoom() + 0.5f), parameters.getMaxZoom())));
			applyParameters(parameters);
		} catch (Exception exc) {
		}
		
		return;
	}

	public void setOrientation(final int degrees) {
		if (camera == null) return;

		try {
			camera.setDisplayOrientation(degrees);
		} catch (Exception exc) {
		}
	}

	public void startAutoFocus(Camera.AutoFocusCallback cb, CameraCapabilities capabilities) {
		if (!previewing || camera == null || capabilities == null)
			return;

		try {
			if (capabilities.supportsAutoFocus) {
				// focusing is raised before the request is sent; cancelAutoFocus lowers it.
				focusing = true;
				camera.autoFocus(cb);
			}
		} catch (Exception exc) {
		}
	}

	void applyParameters(Camera.Parameters parameters) {
		if (camera != null) {
			try {
				camera.setParameters(parameters);
			} catch (Exception exc) {
			}
		}
	}

	public void takePicture(Camera.PictureCallback pictureHandler) {
		if (!previewing || camera == null)
			return;

		try {
			// Null shutter and raw callbacks leave only the JPEG callback.
			camera.takePicture(null, null, pictureHandler);
		} catch (Exception exc) {
		}
	}

	public boolean isOpen() {
		return camera != null;
	}

	/**
	 * Returns an already open camera unchanged. A front camera is opened only if one exists and
	 * the device reports the camera feature, and facing is set to front whenever one was found,
	 * even if opening failed.
	 */
	public Camera openCamera() {
		if (camera != null) {
			return camera;
		}

		int cameraId = findFrontCameraId();
		if (cameraId != -1) {
			cameraFound = true;
		}
		if (cameraId != -1) {
			if (hasCamera) {
				try {
					camera = Camera.open(cameraId);
				} catch (Exception exc) {
					camera = null;
				}
			}
			facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		}

		return camera;
	}

	public void cancelAutoFocus(CameraCapabilities capabilities) {
		if (!previewing || camera == null)
			return;
		if (!capabilities.supportsAutoFocus)
			return;

		try {
			focusing = false;
			camera.cancelAutoFocus();
		} catch (Exception exc) {
		}
	}

	public Camera openBackCamera() {
		if (camera != null) {
			return camera;
		}

		if (hasCamera) {
			int cameraId = findFrontCameraId();
			if (cameraId != -1) {
				cameraFound = true;
			}
			try {
				// The no-argument open picks the first back-facing camera; facing 0 is
				// CAMERA_FACING_BACK.
				camera = Camera.open();
			} catch (Exception exc) {
				camera = null;
			}
		}

		facing = 0;
		return camera;
	}

	public void release() {
		if (previewing) {
			stopPreview();
			previewing = false;
		}
		
		synchronized(this) {
			try {
				if (camera != null) {
					// Going to release anyway, so ignore all errors
					camera.setPreviewDisplay(null);
					camera.release();
					camera = null;
				}
			} catch (Exception exc) {
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Returns 1 if the preview runs, including when it already was running, else 0.
	 */
	public int startPreview() {
		if (camera == null) {
			previewing = false;
			return 0;
		}

		if (previewing)
			return 1;

		try {
			camera.startPreview();
		} catch (Exception exc) {
			return 0;
		}

		previewing = true;
		return 1;
	}

	public void stopPreview() {
		if (!previewing)
			return;

		// The flag is cleared first, so it reads false even if stopPreview throws.
		previewing = false;
		if (camera != null) {
			try {
				camera.stopPreview();
			} catch (Exception exc) {
			}
		}
	}

	public CameraController(Context context) {
		camera = null;
		hasCamera = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	public Camera.Parameters getParameters() {
		if (camera == null)
			return null;

		try {
			return camera.getParameters();
		} catch (Exception exc) {
		}

		return null;
	}
}
