/*
 * Draws one fixed drawable as a square centred in the view and lets the D-pad resize it: up grows
 * and down shrinks the half-size by 10 pixels, never below 10, then redraws.
 */
package com.bralatix.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.bralatix.app.R;

public class Zoom extends View {
		/**
		 * Starts at 20, so the image first covers 40 by 40 pixels.
		 */
		private int zoomControler=20;
	    private Drawable image;
	    ImageButton img,img1;
	    public Zoom(Context context){
	        super(context);
	        image=context.getResources().getDrawable(R.drawable.aaathemethree);
	        
	        // Focus lets the view receive the D-pad key events handled in onKeyDown.
	        setFocusable(true);
	    }
	    @Override
	    protected void onDraw(Canvas canvas) {
	        super.onDraw(canvas);
	        image.setBounds(
	                //zoomControler: half the width and height of the drawn image
	                (getWidth()/2-zoomControler),
	                (getHeight()/2-zoomControler),
	                (getWidth()/2+zoomControler),
	                (getHeight()/2+zoomControler));
	        image.draw(canvas);
	    }
	    @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if(keyCode==KeyEvent.KEYCODE_DPAD_UP){
	            zoomControler+=10;
	            
	        }
	       if(keyCode==KeyEvent.KEYCODE_DPAD_DOWN){
	            zoomControler-=10;
	        }
	        if(zoomControler<10){
	            zoomControler=10;
	        }
	        invalidate();
	        // Up and down are reported as handled; other keys still cause a redraw before going to
	        // the superclass.
	        return keyCode==KeyEvent.KEYCODE_DPAD_UP || keyCode==KeyEvent.KEYCODE_DPAD_DOWN || super.onKeyDown(keyCode, event);
	    }
	}
