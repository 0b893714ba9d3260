// Stand-in for the bluejamesbond TextAlignment: how DocumentView aligns its lines.
package com.bluejamesbond.text.style;

public enum TextAlignment {
	LEFT, JUSTIFIED
}
