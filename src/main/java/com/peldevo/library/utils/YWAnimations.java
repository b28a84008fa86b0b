/*
 * Builds reusable view animations. Each get method returns a new AnimationSet that shares its
 * interpolator with its children, with fill behaviour set through setAnimationFills, wrapping one
 * child animation that carries the start offset and duration. getVPLayoutAnimation instead returns
 * a LayoutAnimationController that staggers the same fade-and-slide across a ViewGroup's children.
 */
package com.peldevo.library.utils;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class YWAnimations {
	
	public static LayoutAnimationController getVPLayoutAnimation() {
		AnimationSet set = new AnimationSet(true);
		
		Animation animation = new AlphaAnimation(0.0f,1.0f);
		animation.setDuration(100);
		set.addAnimation(animation);

		// The y offset runs from −1 to 0 of the child's own height, so each child drops into place
		// from one height above.
		animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		animation.setDuration(1500);
		set.addAnimation(animation);

		// The delay is a fraction of the set's longest child duration, 1500 ms, so each child
		// starts about 375 ms after the previous one.
		LayoutAnimationController controller = new LayoutAnimationController(set, 0.25f);
		return controller;
	}
	
	/**
	 * Slides in from below, relative to the parent
	 */
	public static AnimationSet getSlideDown(int duration, long startOffset, boolean fillBefore, boolean fillAfter){
		
		AnimationSet animationSet = new AnimationSet(true);
		setAnimationFills(animationSet, fillBefore, fillAfter);
		
		// y runs from 1.0 to 0.0 of the parent's height, so the view enters from a full parent
		// height below.
		Animation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
				);
		
		translateAnimation.setStartOffset(startOffset);
		translateAnimation.setDuration(duration);
		// The linear interpolator keeps the slide at constant speed.
		translateAnimation.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(translateAnimation);
		
		return animationSet;
		
	}
	
	/**
	 * Slides in from above, relative to the parent
	 */
	public static AnimationSet getSlideUp(int duration, long startOffset, boolean fillBefore, boolean fillAfter){
		
		AnimationSet animationSet = new AnimationSet(true);
		setAnimationFills(animationSet, fillBefore, fillAfter);
		
		// y runs from −1.0 to 0.0 of the parent's height, so the view enters from above.
		Animation translateAnimation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, 0.0f, 
				Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f
				);
		
		translateAnimation.setStartOffset(startOffset);
		translateAnimation.setDuration(duration);
		translateAnimation.setInterpolator(new LinearInterpolator());
		animationSet.addAnimation(translateAnimation);
		
		return animationSet;
		
	}
	
	/**
	 * Fade into view
	 */
	public static AnimationSet getFadeIn(int duration, long startOffset, boolean fillBefore, boolean fillAfter){
		
		AnimationSet animationSet = new AnimationSet(true);
		setAnimationFills(animationSet, fillBefore, fillAfter);
		
		Animation animation = new AlphaAnimation(0.0f,1.0f);
		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		
		animationSet.addAnimation(animation);
		
		return animationSet;
		
	}
	
	/**
	 * Fade out of view
	 */
	public static AnimationSet getFadeOut(int duration, long startOffset, boolean fillBefore, boolean fillAfter){
		
		AnimationSet animationSet = new AnimationSet(true);
		setAnimationFills(animationSet, fillBefore, fillAfter);
		
		Animation animation = new AlphaAnimation(1.0f,0.0f);
		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		
		animationSet.addAnimation(animation);
		
		return animationSet;
		
	}

	/**
	 * Rotates view around center point
	 */
	public static AnimationSet getRotate(int duration, long startOffset, float fromDegree, float toDegree, boolean fillBefore, boolean fillAfter){
		
		AnimationSet animationSet = new AnimationSet(true);
		setAnimationFills(animationSet, fillBefore, fillAfter);
		
		// The pivot at 0.5/0.5 of the view's own size is its center.
		Animation animation = new RotateAnimation(
				fromDegree, 
				toDegree, 
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		
		animation.setStartOffset(startOffset);
		animation.setDuration(duration);
		animationSet.addAnimation(animation);
		
		return animationSet;
		
	}
	
	
	public static void setAnimationFills(AnimationSet animationSet, boolean fillBefore, boolean fillAfter){
		
		// When both flags are false, the set keeps its default fill settings.
		if(fillAfter || fillBefore){
			animationSet.setFillEnabled(true);
			// fillBefore takes precedence: with both flags true only setFillBefore is applied, and
			// fillAfter is not set.
			if(fillBefore){
				animationSet.setFillBefore(true);
			} else{
				animationSet.setFillAfter(true);
			}
		}
		
	}
	
}
