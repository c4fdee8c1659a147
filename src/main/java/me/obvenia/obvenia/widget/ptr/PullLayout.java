/*
 * Turns vertical drags into damped scrolling that reveals the header (pull to refresh) or the
 * footer (pull to load more), and moves through PullState values as the drag and the animations go
 * on. onTouchEvent scrolls the view and picks a BEFORE or AFTER state from the distance pulled; on
 * release it either animates back to zero or starts a refresh or load. Each state change is
 * reported to the header or footer callback and, when loading begins, to the OnPullListener. The
 * caller ends a load with finishRefresh or finishLoadMore, which scrolls back and returns the
 * state to DEFAULT.
 */
package me.obvenia.obvenia.widget.ptr;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class PullLayout extends InterceptLauyout {

	private PullState state = PullState.DEFAULT;
	/**
	 * Damping factor: each pixel the finger moves scrolls the view by 0.32 pixels.
	 */
	private float pullRatio = 0.32f;
	/**
	 * Duration in milliseconds of every scroll animation started by animateScrollTo.
	 */
	public int animDuration = 300;
	private OnPullListener pullListener;
	private boolean refreshComplete = false;
	private boolean loadMoreComplete = false;
	private boolean scrollable = true;//可否滚动
	/**
	 * Separates a drag from a tap; set once the finger moves more than 1 pixel between two events.
	 */
	private boolean moved = false;//触摸已经移动过

	private boolean showLoadingAnim = true;

	public PullLayout(Context context) {
		super(context);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

	public PullLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	}

	public void setShowLoadingAnim(boolean show) {
		showLoadingAnim = show;
	}
	
	public void setScrollable(boolean scrollable) {
		this.scrollable = scrollable;
	}

	public void setOnPullListener(OnPullListener pullListener) {
		this.pullListener = pullListener;
	}

	public void finishRefresh(boolean success) {
		// Passed to the header callback during the completion scroll and cleared again when the
		// state returns to DEFAULT.
		refreshComplete = success;
		animateBackThen(PullState.REFRESH_COMPLETE_SCROLLING);
	}

	public void finishLoadMore(boolean success) {
		loadMoreComplete = success;
		animateBackThen(PullState.LOADMORE_COMPLETE_SCROLLING);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// With no header and no footer, or when disabled, events go to the default handling.
		if (!scrollable || !this.isEnabled() || (headerView == null && footerView == null)) {
			return super.onTouchEvent(ev);//不可滚动
		}
		int ey = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			moved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// lastTouchY holds the previous event's Y; it is updated before each ACTION_MOVE
			// returns.
			int dy = (ey - lastTouchY);
			if (!moved && Math.abs(dy) > 1) {
				moved = true;
			}
			int maxOffset = 0;
			if (headerView != null){
				maxOffset = headerView.getMeasuredHeight() *2 /3;
			}else if (footerView != null){
				maxOffset = footerView.getMeasuredHeight() *2 /3;
			}
			// Example: the finger moves down 50 pixels, dy is 50 and the offset is -16, so the
			// view scrolls up and the header shows.
			int scrllOffset=(int) (-dy * pullRatio);
			int scrollGap = scrllOffset + getScrollY();
			// The step is dropped if it would take scrollY past plus or minus two thirds of the
			// header height (footer height when there is no header); with a 150-pixel header the
			// limit is 100.
			scrollBy(0, scrollGap>maxOffset||scrollGap<-maxOffset?0:scrllOffset);
			if (getScrollY() < 0) {
				if (headerView == null) {
					lastTouchY = ey;
					break;//无下拉式头
				}
				// Pulling down past half the header height, such as 76 of 150 pixels, arms a
				// refresh.
				if (Math.abs(getScrollY()) > headerView.getMeasuredHeight() / 2) {
					setState(PullState.DOWN_AFTER);
				} else {
					setState(PullState.DOWN_BEFORE);
				}
			} else {
				if (footerView == null) {
					lastTouchY = ey;
					break;//无上拉底部
				}
				// Pulling up arms a load only once the footer is at least half shown below the
				// content's end.
				if (getScrollY()>=contentScrollRange + footerView.getMeasuredHeight()/2){
					setState(PullState.UP_AFTER);
				}else{
					setState(PullState.UP_BEFORE);
				}
			}
			lastTouchY = ey;
			break;
		case MotionEvent.ACTION_UP:
			if (moved) {
				switch (state) {
				case DOWN_BEFORE:
					animateBackThen(PullState.REFRESH_CANCEL_SCROLLING);
					break;
				case DOWN_AFTER:
					refresh();
					break;
				case UP_BEFORE:
					animateBackThen(PullState.LOADMORE_CANCEL_SCROLLING);
					break;
				case UP_AFTER:
					loadMore();
					break;
				default:
					break;
				}
			} else {
				// A touch without movement is handled as a click and returns before interceptFlag
				// is reset.
				performClick();//点击
				return true;
			}
			break;
		}
		interceptFlag = 0;
		return true;
	}
	
	/**
	 * Callback states dereference headerCallback or footerCallback, so the matching one must be
	 * set before a drag can reach that state.
	 */
	private void setState(PullState state) {
		this.state = state;
		int scrollY = getScrollY();
		switch (state) {
		case DOWN_BEFORE:
			headerCallback.onPullBefore(scrollY);
			break;
		case DOWN_AFTER:
			headerCallback.onPullAfter(scrollY);
			break;
		case UP_BEFORE:
			footerCallback.onPullBefore(scrollY);
			break;
		case UP_AFTER:
			footerCallback.onPullAfter(scrollY);
			break;
		case DEFAULT:
			resetFlags();
			break;
		case REFRESH_SCROLLING:
			headerCallback.onScrollingToLoad(scrollY);
			break;
		case REFRESH_DOING:
			headerCallback.onLoading(scrollY);
			if (pullListener != null) {
				pullListener.onRefresh();
			}
			break;
		case REFRESH_COMPLETE_SCROLLING:
			headerCallback.onCompleteScrolling(scrollY, refreshComplete);
			break;
		case REFRESH_CANCEL_SCROLLING:
			headerCallback.onCancelScrolling(scrollY);
			break;
		case LOADMORE_SCROLLING:
			footerCallback.onScrollingToLoad(scrollY);
			break;
		case LOADMORE_DOING:
			footerCallback.onLoading(scrollY);
			if (pullListener != null) {
				pullListener.onLoadMore();
			}
			break;
		case LOADMORE_COMPLETE_SCROLLING:
			footerCallback.onCompleteScrolling(scrollY, loadMoreComplete);
			break;
		case LOADMORE_CANCEL_SCROLLING:
			footerCallback.onCancelScrolling(scrollY);
			break;
		default:
			break;
		}
	}

	private void resetFlags() {
		refreshComplete = false;
		loadMoreComplete = false;
	}

	private void loadMore() {
		// Without the animation the load starts at once, at the current scroll position.
		if (!showLoadingAnim) {
			setState(PullState.LOADMORE_DOING);
			return;
		}
		animateScrollTo(getScrollY(), footerView.getMeasuredHeight() / 2 + contentScrollRange, new PullListener() {
			@Override
			public void onTargetReached() {
				setState(PullState.LOADMORE_SCROLLING);
			}

			@Override
			public void onReturnFinished() {
				setState(PullState.LOADMORE_DOING);
			}
		});
	}

	private void refresh() {
		if (!showLoadingAnim) {
			setState(PullState.REFRESH_DOING);
			return;
		}
		// Scrolls so half the header shows; once the animation ends, REFRESH_DOING calls the
		// listener's onRefresh.
		animateScrollTo(getScrollY(), -headerView.getMeasuredHeight() / 2, new PullListener() {
			@Override
			public void onTargetReached() {
				setState(PullState.REFRESH_SCROLLING);
			}

			@Override
			public void onReturnFinished() {
				setState(PullState.REFRESH_DOING);
			}
		});
	}

	/**
	 * Scrolls back to zero, reporting targetState while moving and DEFAULT at the end, which also
	 * clears the complete flags.
	 */
	private void animateBackThen(final PullState targetState) {
		animateScrollTo(getScrollY(), 0, new PullListener() {
			@Override
			public void onTargetReached() {
				setState(targetState);
			}

			@Override
			public void onReturnFinished() {
				setState(PullState.DEFAULT);
			}
		});
	}

	private void animateScrollTo(int from, int to, final PullListener listener) {
		ValueAnimator valueAnimator = ValueAnimator.ofInt(from, to);
		valueAnimator.setDuration(animDuration).start();
		// The animation is started on the line before; update and end listeners are added just
		// after the start call.
		valueAnimator.addUpdateListener(animation -> onAnimationUpdate(listener, animation));
		valueAnimator.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animation) {
			}

			@Override
			public void onAnimationRepeat(Animator animation) {
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Runs only at the natural end; onAnimationCancel does nothing, so a cancelled
				// animation never reaches the final state.
				listener.onReturnFinished();
			}

			@Override
			public void onAnimationCancel(Animator animation) {
			}
		});
	}

	void onAnimationUpdate(PullListener listener, ValueAnimator animation) {
		scrollTo(0, (Integer) animation.getAnimatedValue());
		// Runs on every animation frame, so the target state is set again for each frame and not
		// only once.
		listener.onTargetReached();
	}
	
	interface PullListener {
		void onTargetReached();

		void onReturnFinished();
	}

}
