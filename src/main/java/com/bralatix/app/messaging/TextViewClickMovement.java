package com.bralatix.app.messaging;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Patterns;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Reports taps and long presses on the links of a TextView to a listener instead of opening them.
 * A tap on a link gives the link's visible text and its type; a long press gives the text of the
 * link under the finger, or "" when there is none.
 */
public class TextViewClickMovement extends LinkMovementMethod {

    public interface OnTextViewClickMovementListener {
        void onLinkClicked(String linkText, LinkType linkType);

        void onLongClick(String linkText);
    }

    public enum LinkType {
        WEB_URL,
        NONE
    }

    private final OnTextViewClickMovementListener mListener;
    private final GestureDetector mGestureDetector;
    private TextView mWidget;
    private Spannable mBuffer;

    public TextViewClickMovement(OnTextViewClickMovementListener listener, Context context) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                String linkText = getLinkText(event);
                if (linkText == null) {
                    return false;
                }
                if (mListener != null) {
                    mListener.onLinkClicked(linkText, Patterns.WEB_URL.matcher(linkText).matches() ? LinkType.WEB_URL : LinkType.NONE);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent event) {
                String linkText = getLinkText(event);
                if (mListener != null) {
                    mListener.onLongClick(linkText == null ? "" : linkText);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        mWidget = widget;
        mBuffer = buffer;
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * The visible text of the link at the touch point, or null when no link is there.
     */
    private String getLinkText(MotionEvent event) {
        if (mWidget == null || mBuffer == null || mWidget.getLayout() == null) {
            return null;
        }
        int x = (int) event.getX() - mWidget.getTotalPaddingLeft() + mWidget.getScrollX();
        int y = (int) event.getY() - mWidget.getTotalPaddingTop() + mWidget.getScrollY();
        Layout layout = mWidget.getLayout();
        int line = layout.getLineForVertical(y);
        if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) {
            return null;
        }
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] links = mBuffer.getSpans(offset, offset, ClickableSpan.class);
        if (links.length == 0) {
            return null;
        }
        return mBuffer.subSequence(mBuffer.getSpanStart(links[0]), mBuffer.getSpanEnd(links[0])).toString();
    }
}
