/*
 * Wraps one reusable ObjectAnimator behind plain callback interfaces. Callers build value holders
 * with the static helpers, pass them with a target to setPropertyHolder, and then call start.
 * start relays each frame value and a completion callback to the registered listeners. The
 * animator is created by the first setPropertyHolder, so start and cancel do nothing before that.
 */
package com.zalvono.DSfile.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;

public class SimpleAnimator {
	
	public interface AnimatorUpdateListener {
		public void onAnimationUpdate(Integer value);
	}
	
	public interface AnimatorListener {
		public void onAnimationEnd();
	}
	
	private ObjectAnimator mAnimator = null;
	private AnimatorUpdateListener mAnimatorUpdateListener = null;
	private AnimatorListener mAnimatorListener = null;
	
	/**
	 * Holders are typed Object but are cast to PropertyValuesHolder, so they must come from
	 * getValueHolderByInt or getValueHolderByFloat. Calling this again retargets the same
	 * animator.
	 */
	public void setPropertyHolder(Object target, Object valuesHolder) {
		if (mAnimator == null) {
			mAnimator = new ObjectAnimator();
		}
		mAnimator.setTarget(target);
		mAnimator.setValues((PropertyValuesHolder) valuesHolder);
	}
	
	public void setPropertyHolder(Object target, Object valuesHolder1, Object valuesHolder2) {
		if (mAnimator == null) {
			mAnimator = new ObjectAnimator();
		}
		mAnimator.setTarget(target);
		mAnimator.setValues((PropertyValuesHolder) valuesHolder1, (PropertyValuesHolder) valuesHolder2);
	}
	
	public void setAnimatorUpdateListener(AnimatorUpdateListener listener) {
		mAnimatorUpdateListener = listener;
	}
	
	public void setAnimatorListener(AnimatorListener listener) {
		mAnimatorListener = listener;
	}
	
	public static Object getValueHolderByInt(String propertyName , int... values) {
		return PropertyValuesHolder.ofInt(propertyName, values);
	}
	
	public static Object getValueHolderByFloat(String propertyName,  float...  values) {
		return PropertyValuesHolder.ofFloat(propertyName, values);
	}
	
	public void start() {
		if (mAnimator == null) {
			return;
		}
		
		// Clears the listeners from an earlier start so repeated starts do not stack them.
		// Listeners set after start are still used, because the fields are read at each callback.
		mAnimator.removeAllUpdateListeners();
		mAnimator.removeAllListeners();
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animator) {
				if (mAnimatorUpdateListener != null) {
					// Each animated value is cast to Integer, so the update listener is meant for
					// holders built with getValueHolderByInt.
					mAnimatorUpdateListener.onAnimationUpdate((Integer) animator.getAnimatedValue());
				}
			}
		});

		mAnimator.addListener(new AnimatorListenerAdapter() {
			// A new flag for each start, so a cancel does not suppress the end callback of a later
			// run.
			boolean canceled;
			@Override
			public void onAnimationCancel(Animator animation) {
				canceled = true;
				super.onAnimationCancel(animation);
			}
			
			@Override
			public void onAnimationEnd(Animator animation) {
				// An Animator calls onAnimationEnd after onAnimationCancel too; this flag keeps a
				// cancel from being reported as completion.
				if (canceled) {
					return;
				}
				if (mAnimatorListener != null) {
					mAnimatorListener.onAnimationEnd();
				}
			}
		});
		mAnimator.start();
	}
	
	public void cancel() {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
	}
	
}
