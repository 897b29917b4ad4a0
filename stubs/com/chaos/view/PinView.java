// Stand-in for com.chaos.view:pinview's PinView (not served by any registry here): a plain
// AppCompatEditText that, like the real one with its default four items, takes at most 4 characters.
package com.chaos.view;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputFilter;
import android.util.AttributeSet;

public class PinView extends AppCompatEditText {
    private boolean animationEnable;

    public PinView(Context context) {
        this(context, null);
    }

    /**
     * The limit is fixed at four whatever attrs hold, unlike the library, which follows its
     * itemCount.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    }

    /** Animates each character as it is typed in the real one; here it is only recorded. */
    public void setAnimationEnable(boolean enable) {
        animationEnable = enable;
    }

    /** Stand-in only. */
    public boolean isAnimationEnable() {
        return animationEnable;
    }
}
