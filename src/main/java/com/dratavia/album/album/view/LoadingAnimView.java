/*
 * Shows a looping loading animation by inflating a layout into this frame, then spinning one image
 * while two others sway left and right. All three animations run in one set, which starts during
 * construction. The set is cancelled when the view is detached, and started again on attach if it
 * is not running.
 */
package com.dratavia.album.album.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.dratavia.album.R;

public class LoadingAnimView extends FrameLayout {
	private Context mContext;
	private ImageView light_iv, light_mounth;
	private ImageView eye_iv;
	private AnimatorSet animSet;

	public LoadingAnimView(Context context) {
		super(context);
		init(context);
	}

	public LoadingAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LoadingAnimView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Every constructor ends here, and startAnim runs at once, so animSet exists before any attach
	 * or detach callback reads it.
	 */
	private void init(Context context) {

		mContext = context;
		LayoutInflater.from(mContext).inflate(R.layout.layout_loading_anim_view,
				this);
		
		light_iv = (ImageView) findViewById(R.id.light_iv);
		light_mounth = (ImageView) findViewById(R.id.light_mounth);
		eye_iv = (ImageView) findViewById(R.id.eye_iv);
		startAnim();
	}

	private void startAnim() {

		ObjectAnimator animCircle = ObjectAnimator.ofFloat(light_iv, "rotation",
				0f, 360f);
		// Linear timing keeps the spin speed even across endless loops.
		animCircle.setRepeatCount(ValueAnimator.INFINITE);
		animCircle.setInterpolator(new LinearInterpolator());

		ObjectAnimator animMounthX = ObjectAnimator.ofFloat(light_mounth,
				"translationX", 0.0f, 20.0f, 0.0f, -20f, 0.0f);
		animMounthX.setRepeatCount(ValueAnimator.INFINITE);
		animMounthX.setInterpolator(new LinearInterpolator());

		ObjectAnimator anim_eye_X = ObjectAnimator.ofFloat(eye_iv,
				"translationX", 0.0f, 20.0f, 0.0f, -20f, 0.0f);
		anim_eye_X.setRepeatCount(ValueAnimator.INFINITE);
		anim_eye_X.setInterpolator(new LinearInterpolator());

		animSet = new AnimatorSet();
		animSet.playTogether(animCircle, animMounthX, anim_eye_X);

		// Setting the duration on the set applies it to every child, so all three animations share
		// the 2000 ms cycle and stay in step.
		animSet.setDuration(2000).start();
	}

	/**
	 * The endless animation stops when the view leaves its window and starts again when it is back.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Construction has already started the set, so the first attach finds it running and does
		// not restart it.
		if (!animSet.isStarted()) {
			animSet.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		animSet.cancel();
	}
}
