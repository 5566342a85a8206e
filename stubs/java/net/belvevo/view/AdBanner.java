// Stands in for the outside ad SDK (net.belvevo.view.AdBanner): a plain view that serves no ad.
package net.belvevo.view;

import android.content.Context;
import android.view.View;

import net.belvevo.listener.AdBannerListener;

public class AdBanner extends View {

	private final String frameId;
	private final AdBannerListener listener;

	public AdBanner(Context context, String frameId, AdBannerListener listener, boolean testMode) {
		super(context);
		this.frameId = frameId;
		this.listener = listener;
	}

	/** No ad is served: the listener is told the load failed. */
	public void load() {
		if (listener != null) {
			listener.onFailure(this, new Exception("no ad for frame " + frameId));
		}
	}
}
