/*
 * Draws the view's drawable clipped to a circle. onDraw works out the content area inside the
 * padding, gets a Bitmap through toBitmap, and paints one circle whose shader matrix scales the
 * bitmap's shorter side to the circle's diameter and centres it. With an empty content area or no
 * drawable it falls back to ordinary ImageView drawing. The paint and matrix are fields reused by
 * every draw.
 */
package com.ixnonia.app.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture as a circle: the picture is scaled to cover the largest
 * circle inside the padding and centred in it.
 */
public class CircleImageView extends ImageView {
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix mMatrix = new Matrix();

	public CircleImageView(Context context) {
		super(context);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// The size check comes first so a drawable is never rasterised when there is no area to
		// draw into.
		Bitmap bitmap = width > 0 && height > 0 ? toBitmap(getDrawable()) : null;
		if (bitmap == null) {
			super.onDraw(canvas);
			return;
		}
		float size = Math.min(width, height);
		// Scaling by the shorter side makes the bitmap cover the circle both ways and crops the
		// longer side: a 200x100 bitmap in an 80x80 area gets scale 0.8 and becomes 160x80.
		float scale = size / Math.min(bitmap.getWidth(), bitmap.getHeight());
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		mMatrix.setScale(scale, scale);
		// Moves the scaled bitmap's centre onto (cx, cy); for the 160x80 example with no padding,
		// cx = cy = 40, so the offset is (-40, 0) and 40px are cut from each side.
		mMatrix.postTranslate(cx - bitmap.getWidth() * scale / 2f, cy - bitmap.getHeight() * scale / 2f);
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(mMatrix);
		mPaint.setShader(shader);
		canvas.drawCircle(cx, cy, size / 2f, mPaint);
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn into a new ARGB_8888
	 * bitmap at its intrinsic size, or at the view's size when the intrinsic size is not positive.
	 */
	private Bitmap toBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
		int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, w, h);
		drawable.draw(canvas);
		return bitmap;
	}
}
