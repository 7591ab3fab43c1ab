// Stand-in for com.jfeinstein.jazzyviewpager.JazzyViewPager: a ViewPager; the only effect, Standard, has no animation.
package com.jfeinstein.jazzyviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class JazzyViewPager extends ViewPager {
    public enum TransitionEffect {
        Standard
    }

    public JazzyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Standard, the only effect, changes pages without animation. */
    public void setTransitionEffect(TransitionEffect effect) {
    }
}
