/*
 * Opens the store page named by a string resource, picking Amazon, Samsung or the Play store by
 * platform and passing StoreLauncher.openStoreLink an app-scheme link and a web address.
 */
package com.dravotra.kumpulanlagusunda.offline;

import android.content.Context;
import android.widget.Toast;

public class Googleplay_1598281057_4ca79a47e7 {
	public void runIntent(Context context) {
		String link = context.getApplicationContext().getResources().getString(R.string.Googleplay_1598281057_4ca79a47e7_sublink);
		if (StoreLauncher.isAmazon()) {
			String amazonLink = StoreLauncher.getAmazonAppId(link);
			// An empty Amazon id means no link can be built, so a toast tells the user instead.
			if (amazonLink.length() > 0) {
				StoreLauncher.openStoreLink(context, "amzn://apps/" + amazonLink, "http://www.amazon.com/gp/mas/dl/" + amazonLink);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if (StoreLauncher.isSamsung()) {
			String samsungLink = StoreLauncher.getSamsungAppId(context, link);
			// When no Samsung id is found, nothing opens and no message is shown.
			if (samsungLink != null && !samsungLink.equals("")) {
				StoreLauncher.openStoreLink(context, samsungLink, samsungLink);
			}
		} else {
			String webUrl;
			// Example: "details?id=x" gets the apps path over http, "dev?id=x" gets the same path
			// over https, and any other link is put under the store root.
			if (link.startsWith("details?") || link.startsWith("developer?")) {
				webUrl = "http://play.google.com/store/apps/" + link;
			} else if (link.startsWith("dev?")) {
				webUrl = "https://play.google.com/store/apps/" + link;
			} else {
				webUrl = "http://play.google.com/store/" + link;
			}
			StoreLauncher.openStoreLink(context, "market://" + link, webUrl);
		}
	}
}
