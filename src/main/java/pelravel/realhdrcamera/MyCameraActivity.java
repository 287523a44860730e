/*
 * Launcher activity that builds a new HdrCameraView on each resume and drops it on each pause,
 * acting as that view's StateListener. The view reports three events back. A saved picture opens
 * the editor with outputFile. A gallery request starts a pick, and its result is turned into a
 * file path before the editor opens. A camera switch rebuilds the view with the other camera id.
 * The editor always receives the path in the "main_fileName" extra.
 */
package pelravel.realhdrcamera;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.File;

/**
 * The launcher: the camera preview with its panel. A picture taken, or one picked from the
 * gallery, is opened in the editor.
 */
public class MyCameraActivity extends Activity implements StateListener {
	static final int PICK_IMAGE = 1;

	HdrCameraView cameraView = null;
	int cameraId = 0;
	String outputFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// the editor and the service delete a source whose name holds "FromCameraA"
		outputFile = new File(getExternalCacheDir(), "FromCameraA.jpg").getPath();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showCamera();
	}

	@Override
	protected void onPause() {
		// The view is released before super.onPause, while the activity is still fully valid;
		// onResume builds a new one through showCamera.
		releaseCamera();
		super.onPause();
	}

	void showCamera() {
		cameraView = new HdrCameraView(this, cameraId, outputFile, this);
		// the view keeps the preview's aspect and may outgrow the screen; centred, its panel
		// keeps to the part that shows
		setContentView(cameraView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
	}

	void releaseCamera() {
		if (cameraView != null) {
			cameraView.release();
		}
		// Cleared even when it was already null, so a second call does nothing.
		cameraView = null;
	}

	void openEditor(String fileName) {
		Intent intent = new Intent(this, MainActionsActivity.class);
		intent.putExtra("main_fileName", fileName);
		startActivity(intent);
	}

	@Override
	public void onOpenGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_IMAGE);
	}

	@Override
	public void onPictureSaved() {
		openEditor(outputFile);
	}

	@Override
	public void onSwitchCamera() {
		releaseCamera();
		// Only ids 0 and 1 are ever used. The old view is released before the new one is built for
		// the other id.
		cameraId = cameraId == 0 ? 1 : 0;
		showCamera();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
			String path = getPath(data.getData());
			if (path != null) {
				openEditor(path);
			}
		}
	}

	private String getPath(Uri uri) {
		// A file URI already names the path. Any other URI is resolved through the DATA column of
		// the content resolver. Null comes back when the query gives no cursor or no row, and
		// onActivityResult then opens nothing.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}
}
