/*
 * An ImageView with only the context constructor, so it can be built in code but cannot be
 * inflated from XML.
 */
package com.veldavel.meritcabsdriver.utils;

import android.content.Context;
import android.widget.ImageView;

/**
 * One star of a StarRatingView. StarRatingView sets its bitmap, size and padding; this class adds
 * nothing to ImageView.
 */
public class StarImageView extends ImageView {

	public StarImageView(Context context) {
		super(context);
	}
}
