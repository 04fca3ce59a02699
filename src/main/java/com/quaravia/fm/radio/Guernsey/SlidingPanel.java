/*
 * A LinearLayout that reads a duration from the SlidingPanel XML attributes and loads the fade
 * animation resource. The shared listener sets the panel to GONE when an animation it watches
 * ends. SavedState carries a visibility int through a Parcel.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout
{
	private Animation              fadeAnimation    = null;
	private int                    duration         = 300;
	Animation.AnimationListener animationListener = new Animation.AnimationListener()
	{

		@Override
		public void onAnimationEnd(Animation animation)
		{
			// The panel is hidden only once the animation ends, so the fade plays out while the
			// panel is still visible.
			setVisibility(View.GONE);
		}


		@Override
		public void onAnimationRepeat(Animation animation)
		{
		}


		@Override
		public void onAnimationStart(Animation animation)
		{
		}
	};


	public SlidingPanel(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
		// The duration is 300 if it is not set.
		duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
		a.recycle();

		fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
	}

	private boolean hidden = false;

	static class SavedState extends BaseSavedState
	{
		int                                 visibility;


		private SavedState(Parcel in)
		{
			super(in);
			// Reads the visibility after the superclass state, in the same order writeToParcel
			// writes them.
			visibility = in.readInt();
		}


		@Override
		public void writeToParcel(Parcel dest, int flags)
		{
			super.writeToParcel(dest, flags);
			dest.writeInt(visibility);
		}


		/**
		 * Lets the framework rebuild SavedState from a Parcel when the view's state is restored.
		 */
		public static final Parcelable.Creator<SavedState> CREATOR =
				new Parcelable.Creator<SavedState>()
				{
					@Override
					public SavedState createFromParcel(final Parcel source)
					{
						return new SavedState(source);
					}


					@Override
					public SavedState[] newArray(final int size)
					{
						return new SavedState[size];
					}
				};
	}
}
