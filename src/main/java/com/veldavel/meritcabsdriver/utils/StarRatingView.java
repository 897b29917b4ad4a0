package com.veldavel.meritcabsdriver.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.veldavel.meritcabsdriver.R;

/**
 * Row of noOfStars images, each showing how much of one star the rating fills, in quarter steps.
 */
public class StarRatingView extends LinearLayout {

	private final double rating;

	final ImageView[] stars;
	private int starSize = 30;//default is 30 px
	public StarRatingView(Context context, int noOfStars, double rating, int starSize) {
		super(context);

		setOrientation(LinearLayout.HORIZONTAL);
		// Each star gets layout weight 1, so the stars split the row width evenly.
		setWeightSum(noOfStars);//actual number of stars it support
		stars = new ImageView[noOfStars];//actual number of star we need
		this.rating = rating;//actual rating
		this.starSize = starSize;//required size

		// The loop decrements the rating parameter. The field was set first, so getRating returns
		// the original value. Each star gets what remains, clamped to 0..1: rating 3.6 with 5
		// stars gives 1, 1, 1, 0.6, 0.
		for (int i = 0; i < stars.length; i++) {
			if(rating >1)
				stars[i] = createStar(1);//100%

			else if (rating <0)
				stars[i] = createStar(0);//0%

			else
				stars[i] = createStar(rating);//partial rating

			addView(stars[i]);
			requestLayout();
			rating--;
		}

		setMinimumHeight(30);
		setMinimumWidth(30);
		// The constructor ends with MATCH_PARENT in both directions; call setSize or
		// setWeightedSize afterwards to change it.
		setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

	}

	/**
	 * Stretches the image to a starSize square without keeping its aspect ratio: a 60x40 image
	 * with starSize 30 scales by 0.5 and 0.75.
	 */
	private Bitmap scaleBitmap(Bitmap bitmapToScale) {

		int width = bitmapToScale.getWidth();
		int height = bitmapToScale.getHeight();

		// calculate the scale
		float scaleWidth = ((float) starSize) / width;
		float scaleHeight = ((float) starSize) / height;

		// create matrix for the manipulation
		Matrix matrix = new Matrix();
		// resize the bit map
		matrix.postScale(scaleWidth, scaleHeight);

		// recreate the new Bitmap
		Bitmap resizedBitmap = Bitmap.createBitmap(bitmapToScale, 0, 0, width, height, matrix, false);

		return resizedBitmap;

	}

	private ImageView createStar(double rating) {

		StarImageView star = new StarImageView(getContext());
		int starDrawableId = R.drawable.star_0;//for no rating or 0% rating
		// Bounds are exclusive: exactly 0.75 shows star_75, and 0 or less shows star_0.
		if (rating > .75)//%
		{
			starDrawableId = R.drawable.star_100;//75% - 100%
		} else if (rating > .5)//%
		{
			starDrawableId = R.drawable.star_75;//50% - 75%
		} else if (rating > .25)//%
		{
			starDrawableId = R.drawable.star_50;//25% - 50%
		} else if (rating > 0)//for minimum 1 star
		{
			starDrawableId = R.drawable.star_25;//1% - 25%
		}
		// set image
		Bitmap bMap = BitmapFactory.decodeResource(getContext().getResources(), starDrawableId);//set it the star
		star.setImageBitmap(scaleBitmap(bMap));

		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(starSize, starSize, 1);
		layoutParams.gravity = Gravity.CENTER;
		star.setLayoutParams(layoutParams);

		star.setPadding(5, 3, 5, 3);
		star.requestLayout();

		return star;
	}

	public void setSize(int width, int height) {
		LinearLayout.LayoutParams adjustedLayout = new LinearLayout.LayoutParams(width, height);
		adjustedLayout.gravity = Gravity.CENTER;

		setLayoutParams(adjustedLayout);
		requestLayout();
	}

	public void setWeightedSize(int width, int height, float weight, boolean fillsParent) {

		// filling the parent zeroes the width and keeps the height, otherwise the height is zeroed
		width = fillsParent ? 0 : width;
		height = fillsParent ? height : 0;

		LinearLayout.LayoutParams adjustedLayout = new LinearLayout.LayoutParams(width, height, weight);
		adjustedLayout.gravity = Gravity.CENTER;

		setLayoutParams(adjustedLayout);
		requestLayout();
	}

	public double getRating() {
		return rating;
	}
}
