/*
 * Resolves the Display behind an activity, fragment or view once, at construction, and reports its
 * pixel width, height and density; a view not yet attached to a window gives a null display, and
 * getDisplayDimension then returns null.
 */
package net.belvevo.sdk.rewardedad.internal.ui;

import android.app.Activity;
import android.app.Fragment;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;

import androidx.core.view.ViewCompat;

public class DisplayResolver {
    private final Display display;

    public DisplayResolver(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            display = activity.getDisplay();
        } else {
            display = ViewCompat.getDisplay(
                    activity.getWindow().getDecorView()
            );
        }
    }

    public DisplayResolver(Fragment fragment) {
        this(fragment.getView());
    }

    public DisplayResolver(androidx.fragment.app.Fragment fragment) {
        this(fragment.getView());
    }

    public DisplayResolver(View view) {
        display = ViewCompat.getDisplay(view);
    }

    public DisplayDimension getDisplayDimension() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        if (display == null) {
            return null;
        }
        // getRealMetrics, available from API 17, measures the whole screen including system bars;
        // older devices fall back to getMetrics, which can report a smaller usable area.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(displayMetrics);
        } else {
            display.getMetrics(displayMetrics);
        }
        return new DisplayDimension(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                displayMetrics.density
        );
    }
}
