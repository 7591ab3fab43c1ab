// Stand-in for android.support.v4.graphics.drawable.DrawableCompat: the platform Drawable tints itself.
package android.support.v4.graphics.drawable;

import android.graphics.drawable.Drawable;

public final class DrawableCompat {
    private DrawableCompat() {
    }

    /** A mutable copy, so tinting it leaves other drawables of the same resource alone. */
    public static Drawable wrap(Drawable drawable) {
        // The support class instead returns the drawable itself, unmutated, on API 23 and later.
        return drawable.mutate();
    }

    public static void setTint(Drawable drawable, int tint) {
        drawable.setTint(tint);
    }
}
