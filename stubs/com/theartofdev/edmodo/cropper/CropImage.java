// Stand-in for the image cropper library (not available here): picks an image through the system picker
// and starts CropImageActivity, which crops it to the asked aspect ratio and returns the cropped file's Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class CropImage {

	public static final int PICK_IMAGE_CHOOSER_REQUEST_CODE = 200;
	public static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;

	static final String EXTRA_SOURCE = "cropper.source";
	static final String EXTRA_GUIDELINES = "cropper.guidelines";
	static final String EXTRA_ASPECT_X = "cropper.aspectX";
	static final String EXTRA_ASPECT_Y = "cropper.aspectY";
	static final String EXTRA_TITLE = "cropper.title";
	static final String EXTRA_CROP_BUTTON_TITLE = "cropper.cropButtonTitle";
	static final String EXTRA_RESULT_URI = "cropper.resultUri";

	static Intent getPickImageIntent() {
		return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
	}

	/**
	 * Opens the system picker for an image; the result comes back with PICK_IMAGE_CHOOSER_REQUEST_CODE.
	 */
	public static void startPickImageActivity(Activity activity) {
		activity.startActivityForResult(getPickImageIntent(), PICK_IMAGE_CHOOSER_REQUEST_CODE);
	}

	public static Uri getPickImageResultUri(Context context, Intent data) {
		return data != null ? data.getData() : null;
	}

	public static ActivityBuilder activity(Uri uri) {
		return new ActivityBuilder(uri);
	}

	/**
	 * The crop outcome carried by the result Intent of CROP_IMAGE_ACTIVITY_REQUEST_CODE; null when the
	 * crop was cancelled without data.
	 */
	public static ActivityResult getActivityResult(Intent data) {
		return data != null ? new ActivityResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI)) : null;
	}

	public static class ActivityBuilder {
		private final Intent intent = new Intent();

		ActivityBuilder(Uri source) {
			intent.putExtra(EXTRA_SOURCE, source);
		}

		public ActivityBuilder setGuidelines(CropImageView.Guidelines guidelines) {
			intent.putExtra(EXTRA_GUIDELINES, guidelines);
			return this;
		}

		public ActivityBuilder setAspectRatio(int aspectRatioX, int aspectRatioY) {
			intent.putExtra(EXTRA_ASPECT_X, aspectRatioX);
			intent.putExtra(EXTRA_ASPECT_Y, aspectRatioY);
			return this;
		}

		public ActivityBuilder setActivityTitle(CharSequence title) {
			intent.putExtra(EXTRA_TITLE, title);
			return this;
		}

		public ActivityBuilder setCropMenuCropButtonTitle(CharSequence title) {
			intent.putExtra(EXTRA_CROP_BUTTON_TITLE, title);
			return this;
		}

		public void start(Activity activity) {
			intent.setClass(activity, CropImageActivity.class);
			activity.startActivityForResult(intent, CROP_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	public static class ActivityResult {
		private final Uri uri;

		ActivityResult(Uri uri) {
			this.uri = uri;
		}

		public Uri getUri() {
			return uri;
		}
	}
}
