// Stand-in for the image cropper library (not available here): shows the image cut to the asked aspect
// ratio around its centre; the crop button writes it to the cache folder and returns the file's Uri.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CropImageActivity extends Activity {

	private Bitmap cropped;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CharSequence title = getIntent().getCharSequenceExtra(CropImage.EXTRA_TITLE);
		if (title != null) {
			setTitle(title);
		}
		show((Uri) getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE));
	}

	private void show(Uri source) {
		try {
			cropped = crop(decode(source), getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
					getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
		} catch (IOException e) {
			cropped = null;
		}
		if (cropped == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		CropImageView preview = new CropImageView(this,
				(CropImageView.Guidelines) getIntent().getSerializableExtra(CropImage.EXTRA_GUIDELINES));
		preview.setImageBitmap(cropped);
		Button cropButton = new Button(this);
		CharSequence buttonTitle = getIntent().getCharSequenceExtra(CropImage.EXTRA_CROP_BUTTON_TITLE);
		cropButton.setText(buttonTitle != null ? buttonTitle : "Crop");
		cropButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	/**
	 * Reads the image; null when it is no image.
	 */
	private Bitmap decode(Uri uri) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * The largest part of the image around its centre with the given aspect ratio; the whole image when
	 * no ratio is set.
	 */
	static Bitmap crop(Bitmap image, int aspectX, int aspectY) {
		if (image == null || aspectX <= 0 || aspectY <= 0) {
			return image;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		if ((long) width * aspectY > (long) height * aspectX) {
			width = Math.max(1, (int) ((long) height * aspectX / aspectY));
		} else {
			height = Math.max(1, (int) ((long) width * aspectY / aspectX));
		}
		return Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);
	}

	private void save() {
		File file = new File(getCacheDir(), "cropped-" + System.currentTimeMillis() + ".jpg");
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(CropImage.EXTRA_RESULT_URI, Uri.fromFile(file)));
		finish();
	}
}
