/*
 * Lays out a vertical stack of content children under an optional header placed above the top edge
 * and an optional footer placed after the content, so that scrolling reveals them. onFinishInflate
 * records how many children came from inflation; onLayout uses that to decide which children add
 * height, and then stores contentScrollRange for subclasses to use when judging pull-up positions.
 * Header and footer are added later by code through addHeaderView and addFooterView.
 */
package me.obvenia.obvenia.widget.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public abstract class DrawLayout extends ViewGroup {

	public PullHeader headerCallback;
	public PullFooter footerCallback;
	public View headerView;
	public View footerView;
	/**
	 * Content height minus this layout's height, recomputed on each layout pass; the scrollY at
	 * which the content's bottom meets the layout's bottom.
	 */
	public int contentScrollRange;
	/**
	 * Index of the last child present after inflation; children added later, such as header and
	 * footer, get higher indices.
	 */
	public int lastContentIndex;

	public DrawLayout(Context context) {
		super(context);
	}

	public DrawLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setHeader(PullHeader headerCallback) {
		this.headerCallback = headerCallback;
	}
	
	public void setFooter(PullFooter ftooterCallback) {
		this.footerCallback = ftooterCallback;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Must run before addHeaderView or addFooterView, or those views would be counted as
		// content.
		lastContentIndex = getChildCount() - 1;
	}

	public void addHeaderView(View v) {
		this.headerView = v;
		this.addView(headerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public void addFooterView(View v) {
		this.footerView = v;
		this.addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Sets this layout's own size first; each child not GONE is then measured against the same
		// specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			if (childView.getVisibility() != GONE) {
				measureChild(childView, widthMeasureSpec, heightMeasureSpec);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int topOffset = 0;
		int childCount = this.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = getChildAt(i);
			if (childView.getVisibility() != GONE) {
				if (childView == headerView) {
					// the header sits just above the visible area
					childView.layout(0, 0 - childView.getMeasuredHeight(), childView.getMeasuredWidth(), 0);
				} else if (childView == footerView) {
					// Placed right after the content, at the offset the content children have
					// reached so far.
					childView.layout(0, topOffset, childView.getMeasuredWidth(), topOffset + childView.getMeasuredHeight());
				} else {
					childView.layout(0, topOffset, childView.getMeasuredWidth(), topOffset + childView.getMeasuredHeight());
					if (i <= lastContentIndex) {
						if (childView instanceof ScrollView) {
							// A ScrollView child takes up one full layout height, whatever its
							// measured height.
							topOffset += getMeasuredHeight();
						} else {
							topOffset += childView.getMeasuredHeight();
						}
					}
				}
			}
		}
		// Example: content children of 300 and 500 in a 600-tall layout give topOffset 800, so the
		// range is 200; a single 400-tall child gives -200.
		contentScrollRange = topOffset - getMeasuredHeight();
	}

}
