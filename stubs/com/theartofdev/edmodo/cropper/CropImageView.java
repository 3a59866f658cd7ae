// Stand-in for the image cropper library (not available here): the preview of the cropped image, which
// draws rule-of-thirds guidelines while it is touched when asked to.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows the already cropped bitmap fitted in the view, with white thirds lines while touched when
 * ON_TOUCH is set; unlike the library's view, it has no movable crop window.
 */
public class CropImageView extends ImageView {

	public enum Guidelines {
		ON_TOUCH
	}

	private final Paint paint = new Paint();
	private final Guidelines guidelines;
	private boolean touched;

	CropImageView(Context context, Guidelines guidelines) {
		super(context);
		this.guidelines = guidelines;
		paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2);
		setScaleType(ScaleType.FIT_CENTER);
		setAdjustViewBounds(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		touched = action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE;
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (guidelines == Guidelines.ON_TOUCH && touched && getDrawable() != null) {
			int left = getPaddingLeft();
			int top = getPaddingTop();
			float width = getWidth() - left - getPaddingRight();
			float height = getHeight() - top - getPaddingBottom();
			for (int i = 1; i < 3; i++) {
				canvas.drawLine(left + width * i / 3, top, left + width * i / 3, top + height, paint);
				canvas.drawLine(left, top + height * i / 3, left + width, top + height * i / 3, paint);
			}
		}
	}
}
