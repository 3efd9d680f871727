/*
 * Image card with rounded, clipped drawing that reacts to touch. A press shrinks it to 90%. A
 * release after a horizontal drag of more than 10 px starts a 500 ms swing of 90 degrees whose
 * direction follows the drag; any other release scales it back. When the swing ends, the card
 * hands itself to its OnAnimationEndListener, which FlipImageViewLayout uses to remove it.
 */
package com.dratavia.album.main.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.dratavia.album.util.Loger;

/**
 * 翻滚图片
 */
public class FlipRotateImageView extends ImageView {


	/**
	 * X of the last ACTION_DOWN in view coordinates, used as the start of the swipe.
	 */
	float down_x;
	public FlipRotateImageView(Context context) {
		super(context);
		init();
	}

	public FlipRotateImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public FlipRotateImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	void init() {
		mView = this;
	}


	private OnAnimationEndListener mOnAnimationEndListener;
	public void setOnAnimationEndListener(OnAnimationEndListener listener) {
		mOnAnimationEndListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			down_x = event.getX();
			doScaleAnimation(true);
			break;
		case MotionEvent.ACTION_UP:
			// Positive means a drag to the right, negative a drag to the left.
			float distance = event.getX() - down_x;
			// A card already swinging away takes no second swipe.
			if (Math.abs(distance)>10 && !mRotating) {
				mScrollToLeft = distance < 0;
				doRotateAnimation();
			}else {
				doScaleAnimation(false);
			}
			break;
		default:
			break;
		}
		// Always consuming the event keeps the later ACTION_UP coming to this view.
		return true;
	}

	/**
	 * Set to this in init, so the anonymous animator listener can pass the view, where its own
	 * this would be the listener.
	 */
	FlipRotateImageView mView;



	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt on every draw with a 10 px corner radius, so it follows size
		// changes.
		Path path = new Path();
		float w = getWidth();
		float h = getHeight();
		Loger.d("w:"+w+",h:"+h);
		path.addRoundRect(new RectF(0, 0, w, h), 10, 10, Path.Direction.CW);
		canvas.clipPath(path);
		super.onDraw(canvas);
	}

	/**
	 * Both directions run 200 ms. A swipe release does not scale back, so the card swings while
	 * still at 90%.
	 */
	void doScaleAnimation(boolean down) {
		if (down) {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(this, "scaleX", 1.f, .9f),
					ObjectAnimator.ofFloat(this, "scaleY", 1.f, .9f)
					);
			set.setDuration(200);
			set.start();
		}else {
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(this, "scaleX", .9f, 1.f),
					ObjectAnimator.ofFloat(this, "scaleY", .9f, 1.f)
					);
			set.setDuration(200);
			set.start();
		}
	}

	boolean mScrollToLeft = false;
	boolean mRotating = false;

	/**
	 * mRotating stops a second swipe from starting another swing on this view.
	 */
	void doRotateAnimation() {
		mRotating = true;
		if (mScrollToLeft) {
			// A left swipe pivots at the left edge, getLeft() px above the top, and turns to 90
			// degrees; a right swipe pivots at x = getRight() and turns to -90.
			setPivotX(0);
			setPivotY(-getLeft());
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(this, "rotation", 0, 90f)
					);
			set.setDuration(500);
			set.addListener(getAnimatorListener());
			set.start();
		} else {
			setPivotX(getRight());
			setPivotY(-getRight());
			AnimatorSet set = new AnimatorSet();
			set.playTogether(
					ObjectAnimator.ofFloat(this, "rotation", 0, -90f)
					);
			set.setDuration(500);
			set.addListener(getAnimatorListener());
			set.start();
		}
	}
	private Animator.AnimatorListener getAnimatorListener() {
		return new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {

			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				// Passes mView so the receiver can remove this very card.
				if (mOnAnimationEndListener!=null) {
					mOnAnimationEndListener.onAnimationEnd(mView);
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}

		};
	}



	public interface OnAnimationEndListener {
		void onAnimationEnd(View v);
	}


}
