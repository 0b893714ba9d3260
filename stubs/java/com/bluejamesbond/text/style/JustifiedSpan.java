// Stand-in for the bluejamesbond JustifiedSpan: marks text that DocumentView shows justified.
package com.bluejamesbond.text.style;

import android.text.style.ParagraphStyle;

public class JustifiedSpan implements ParagraphStyle {
}
