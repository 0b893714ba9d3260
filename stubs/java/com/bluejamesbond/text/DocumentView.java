// Stand-in for the bluejamesbond DocumentView: a TextView that shows plain or formatted (spanned)
// text, laid out by its document layout params, and justified when asked for or when the text
// carries a JustifiedSpan.
package com.bluejamesbond.text;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.Spanned;
import android.widget.TextView;

import com.bluejamesbond.text.style.JustifiedSpan;

// TextAlignment is written in full: TextView inherits a nested type of that name.
public class DocumentView extends TextView {
	public static final int PLAIN_TEXT = 0;
	public static final int FORMATTED_TEXT = 1;

	private final int mType;
	private final DocumentLayoutParams mParams = new DocumentLayoutParams();
	private com.bluejamesbond.text.style.TextAlignment mAlignment = com.bluejamesbond.text.style.TextAlignment.LEFT;

	public DocumentView(Context context, int type) {
		super(context);
		mType = type;
	}

	public DocumentLayoutParams getDocumentLayoutParams() {
		return mParams;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (mType == PLAIN_TEXT && text != null) {
			text = text.toString();
		}
		super.setText(text, type);
		boolean justified = text instanceof Spanned
				&& ((Spanned) text).getSpans(0, text.length(), JustifiedSpan.class).length > 0;
		applyAlignment(justified);
	}

	private void applyAlignment(boolean justifiedText) {
		if (Build.VERSION.SDK_INT >= 26) {
			boolean justify = justifiedText || mAlignment == com.bluejamesbond.text.style.TextAlignment.JUSTIFIED;
			setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
		}
	}

	public class DocumentLayoutParams {
		public void setTextTypeface(Typeface typeface) {
			setTypeface(typeface);
		}

		public void setTextSize(int unit, float size) {
			DocumentView.this.setTextSize(unit, size);
		}

		public void setTextAlignment(com.bluejamesbond.text.style.TextAlignment alignment) {
			mAlignment = alignment;
			applyAlignment(false);
		}

		public void setInsetPaddingTop(int top) {
			setPadding(getPaddingLeft(), top, getPaddingRight(), getPaddingBottom());
		}

		public void setInsetPaddingBottom(int bottom) {
			setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), bottom);
		}

		public void setLineHeightMultiplier(float multiplier) {
			setLineSpacing(0, multiplier);
		}
	}
}
