/*
 * Gives the current bid and ask price for a symbol.
 */
package com.brivavel.analytics.quickfix;

public interface MarketDataProvider
{
    double getBid(String symbol);

    double getAsk(String symbol);
}
