// Stand-in for Google Play services' +1 button (see README): a FrameLayout whose child shows the
// placeholder icon of its size; a click on it asks for the +1 screen of the url it was given.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.R;

public class PlusOneButton extends FrameLayout {
	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	public static final int SIZE_SMALL = 0;
	public static final int SIZE_MEDIUM = 1;
	public static final int SIZE_TALL = 2;
	public static final int SIZE_STANDARD = 3;
	public static final int ANNOTATION_NONE = 0;
	public static final int ANNOTATION_BUBBLE = 1;

	private static final int[] ICONS = {R.drawable.ic_plusone_small_off_client, R.drawable.ic_plusone_medium_off_client,
			R.drawable.ic_plusone_tall_off_client, R.drawable.ic_plusone_standard_off_client};

	private final ImageView mIcon;
	/** The count bubble. */
	private final TextView mBubble;

	public PlusOneButton(Context context) {
		super(context);
		mIcon = new ImageView(context);
		mBubble = new TextView(context);
		// The bubble here always reads "+1", whereas in Google Play services the annotation bubble
		// shows how many +1s the url has.
		mBubble.setText("+1");
		addView(mIcon);
		addView(mBubble);
		setSize(SIZE_STANDARD);
		setAnnotation(ANNOTATION_NONE);
	}

	public void setSize(int size) {
		mIcon.setImageResource(ICONS[size]);
	}

	public void setAnnotation(int annotation) {
		mBubble.setVisibility(annotation == ANNOTATION_BUBBLE ? VISIBLE : GONE);
	}

	public void initialize(final String url, final OnPlusOneClickListener listener) {
		mIcon.setOnClickListener(view -> listener.onPlusOneClick(
				new Intent("com.google.android.gms.plus.action.PLUS_ONE").setData(Uri.parse(url))));
	}
}
