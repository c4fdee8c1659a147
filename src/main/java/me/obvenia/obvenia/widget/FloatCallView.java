/*
 * Floating button that the user drags around the screen by moving its window through
 * WindowManager, while still acting as a clickable view when the finger barely moves. setParams
 * must supply the window manager and the same LayoutParams object used to add the view, because
 * ACTION_DOWN reads its x and y and ACTION_MOVE writes them. Screen size is read once at
 * construction and bounds every drag.
 */
package me.obvenia.obvenia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;

public class FloatCallView extends ImageView {

	private WindowManager windowManager;

	private WindowManager.LayoutParams windowParams;

	/**
	 * Raw touch position and window position captured at ACTION_DOWN; each move is applied as an
	 * offset from these rather than from the previous move event.
	 */
	private int downRawX, downRawY;
	private int startParamX, startParamY;
	/**
	 * Filled from getWidth and getHeight on the first touch that still sees zero, since the size
	 * is not known before layout.
	 */
	private int viewWidth, viewHeight;
	private int screenWidth, screenHeight;
	/**
	 * Cleared once the finger has moved 10 px or more on either axis, which turns the gesture into
	 * a drag and suppresses the click on ACTION_UP.
	 */
	private boolean clickPending;


	public FloatCallView(Context context) {
		super(context);
		screenWidth = me.obvenia.obvenia.util.ScreenUtil.getScreenWidth(context);
		screenHeight = me.obvenia.obvenia.util.ScreenUtil.getScreenHeight(context);
	}

	public FloatCallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		screenWidth = me.obvenia.obvenia.util.ScreenUtil.getScreenWidth(context);
		screenHeight = me.obvenia.obvenia.util.ScreenUtil.getScreenHeight(context);
	}

	public FloatCallView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		screenWidth = me.obvenia.obvenia.util.ScreenUtil.getScreenWidth(context);
		screenHeight = me.obvenia.obvenia.util.ScreenUtil.getScreenHeight(context);
	}

	public void setParams(WindowManager windowManager, WindowManager.LayoutParams windowParams){
		this.windowManager = windowManager;
		this.windowParams = windowParams;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (viewWidth == 0 || viewHeight == 0) {
			viewWidth = getWidth();
			viewHeight = getHeight();
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			clickPending = true;

			downRawX = (int) event.getRawX();
			downRawY = (int) event.getRawY();
			startParamX = windowParams.x;
			startParamY = windowParams.y;
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (clickPending) {
				performClick();
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			int dx = (int) event.getRawX() - downRawX;
			int dy = (int) event.getRawY() - downRawY;
			// Example: dx 6 and dy 4 still count as a tap, while dx -12 cancels it.
			if (Math.abs(dx) >= 10 || Math.abs(dy) >= 10) {
				clickPending = false;
			}
			windowParams.x = dx + startParamX;
			windowParams.y = dy + startParamY;
			if (windowParams.x < 0) {
				windowParams.x = 0;
			}
			if (windowParams.y < 0) {
				windowParams.y = 0;
			}

			// Clamps the right and bottom edges. With screenWidth 1080 and viewWidth 150, a drag
			// to x 1000 is pulled back to 930.
			if (windowParams.x + viewWidth > screenWidth) {
				windowParams.x = screenWidth - viewWidth;
			}
			if (windowParams.y + viewHeight > screenHeight) {
				windowParams.y= screenHeight - viewHeight;
			}
			try{
			windowManager.updateViewLayout(FloatCallView.this, windowParams);
			}catch(Exception e){
				// failures to move the floating window are ignored
			}
			break;
		}
		}
		// Consumes every event so that the down, move and up of one gesture all arrive here.
		return true;
	}

}
