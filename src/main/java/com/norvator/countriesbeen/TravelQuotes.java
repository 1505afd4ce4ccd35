/*
 * Loads two parallel string arrays from resources, one of quotes and one of authors, that share
 * the same index. generateRndQuote picks a random index and getQuote pairs the text and author
 * stored at the current index, which starts at 0.
 */
package com.norvator.countriesbeen;

import android.content.Context;
import android.content.res.Resources;

import java.util.Random;

public class TravelQuotes {

    public class Quote {
        public String   text;
        public String   author;
        Quote(String text, String author) {
            this.text = text;
            this.author = author;
        }
    }

    private Context context;
    private String[] quotes;
    private String[] quotesAuthors;

    private int idx = 0;

    TravelQuotes(Context context) {
        this.context = context;
        Resources res = context.getResources();

        quotes = res.getStringArray(R.array.travel_quotes);
        quotesAuthors = res.getStringArray(R.array.travel_quotes_author);
    }

    public Quote generateRndQuote() {
        // A new index is drawn only when both arrays have the same length; otherwise the previous
        // index is reused. With no quotes at all, nextInt(0) throws IllegalArgumentException.
        if (quotes.length == quotesAuthors.length) {
            Random r = new Random();
            idx = r.nextInt(quotes.length);
        }
        return getQuote();
    }

    public Quote getQuote() {
        // Called before any random pick, it returns the first quote, so both arrays must be
        // non-empty.
        return  new Quote(quotes[idx],quotesAuthors[idx]);
    }
}
