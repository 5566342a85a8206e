// Stands in for the outside view library (app.text.CachedTextView): a TextView that layouts use
// by this class name.
package app.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class CachedTextView extends TextView {

	public CachedTextView(Context context) {
		super(context);
	}

	public CachedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CachedTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
