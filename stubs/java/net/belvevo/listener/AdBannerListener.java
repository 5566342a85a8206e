// Stands in for the outside ad SDK (net.belvevo.listener.AdBannerListener): what an AdBanner
// reports to the app.
package net.belvevo.listener;

import net.belvevo.view.AdBanner;

public interface AdBannerListener {

	void onReceiveAd(AdBanner banner);

	void onFailure(AdBanner banner, Exception exception);

	void onTapAd(AdBanner banner);

	void onBackApplication(AdBanner banner);
}
