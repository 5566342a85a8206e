// Stands in for the outside ad SDK (net.nend.android.NendAdView): a plain view that shows no ad.
package net.nend.android;

import android.content.Context;
import android.view.View;

public class NendAdView extends View {

	public NendAdView(Context context) {
		super(context);
	}

	/** Nothing is loaded or refreshed, so there is nothing to stop. */
	public void pause() {
	}

	/** Nothing is loaded or refreshed, so there is nothing to restart. */
	public void resume() {
	}
}
