/*
 * Builds styled article text one paragraph at a time, where each append turns HTML into spanned
 * text and applies the given spans only to the newly added range.
 */
package com.bluejamesbond.text.sample.helper;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;

public class ArticleBuilder extends SpannableStringBuilder {

    public ArticleBuilder() {

    }

    public ArticleBuilder append(
            final CharSequence text,
            final boolean isLast,
            final Object... spans) {

        // Offset before the append, so the spans cover just this paragraph and its trailing break,
        // e.g. start 40 with 12 new chars gives range 40 to 52.
        final int start = this.length();

        // One break ends every paragraph and isLast adds a second.
        ArticleBuilder.this.append(Html.fromHtml(text
                + "<br/>" +
                (isLast ? "<br/>" : "")));

        for (final Object span : spans) {
            ArticleBuilder.this.setSpan(
                    span,
                    start,
                    this.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return this;
    }
}
