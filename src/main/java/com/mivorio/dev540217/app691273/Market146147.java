/*
 * Opens the app's store page from the sublink resource, choosing an Amazon link, an alternate
 * market URL, or Google Play. Each branch passes a primary URI with a web fallback to MarketUtils.
 */
package com.mivorio.dev540217.app691273;

import android.content.Context;
import android.widget.Toast;

public class Market146147 {
	// Runs an intent to open the Marketplace to the correct app page.
	public void runIntent(Context context) {
		String market = context.getApplicationContext().getResources().getString(R.string.Market146147_sublink);
		if (MarketUtils.isAmazon()) {
			String amazon = MarketUtils.parsePackageName(market);
			// An empty parsed package name leaves nothing to link to, so a toast is shown instead.
			if (amazon.length() > 0) {
				MarketUtils.openMarketLink(context, "amzn://apps/"+amazon, "http://www.amazon.com/gp/mas/dl/" + amazon);
			}
			else
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
		}
		else if (MarketUtils.useAlternateMarket()) {
			String url = MarketUtils.getAlternateMarketUrl(context, market);
			if (url != null && !url.equals(""))
				MarketUtils.openMarketLink(context, url, url);
		}
		else {
			String uri = "market://" + market;
			String backupUri = "http://play.google.com/store/" + market;
			if (market.startsWith("details?") || market.startsWith("developer?"))
				backupUri = "http://play.google.com/store/apps/" + market;
			else if (market.startsWith("dev?"))
				backupUri = "https://play.google.com/store/apps/" + market;

			MarketUtils.openMarketLink(context, uri, backupUri);
		}
	}
}
