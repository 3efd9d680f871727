/*
 * Holds a view with the start position and ratio for its animation.
 */
package com.dratavia.album.guide.anim;

import android.view.View;

/**
 * 保存view的一些数据
 */
public class AnimElement {
	public View element;
	public float startX;// view的动画开始位置
	public float startY;
	public float ratio;// view的动画比例

}
