package com.ellavo.topnadaderingnokia;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market224864 {

    public void runIntent(Context context) {

        // Get the sublink from the string table
        Resources resources = context.getApplicationContext().getResources();

        String sSub = resources.getString(R.string.Market224864_sublink);

        if(MarketUtils.isAmazonMarket()) {

            String subLink = MarketUtils.extractSubLink(sSub);

            // An empty result means the sublink could not be parsed.
            if(subLink.length() > 0) {

                // Try Amazon market link
                String urlAmazon = "amzn://apps/" + subLink;

                // Web link as back-up
                String urlWeb = "http://www.amazon.com/gp/mas/dl/" + subLink;

                MarketUtils.openUrl(context, urlAmazon, urlWeb);

            } else {

                // Cannot parse out sub link
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }

        } else if(MarketUtils.isOtherMarket()) {

            // Use the link built for the other market
            String url = MarketUtils.getMarketUrl(context, sSub);

            // A null or empty URL means there is no link for this market, so return quietly, with
            // no toast as in the Amazon branch.
            if(url == null || url.equals(""))
                return;

            // There is no separate web link, so the same URL serves as both primary and back-up.
            MarketUtils.openUrl(context, url, url);

        } else {

            // Google Play market link
            String url = "market://" + sSub;

            String urlWeb;

            // Details and developer links go under /store/apps/
            if(sSub.startsWith("details?") || sSub.startsWith("developer?")) {

                urlWeb = "http://play.google.com/store/apps/" + sSub;

            } else if(sSub.startsWith("dev?")) {

                // Only "dev?" links use https here.
                urlWeb = "https://play.google.com/store/apps/" + sSub;

            } else {

                // Other links go under /store/
                urlWeb = "http://play.google.com/store/" + sSub;
            }

            MarketUtils.openUrl(context, url, urlWeb);

        }
    }
}
