package com.hg.gunsandglory2.cocos2dextensions;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Typeface;

import com.hg.android.cocos2d.CCProtocols.CCLabelProtocol;
import com.hg.android.cocos2d.CCSprite;
import com.hg.android.cocos2d.CCTypes.ccColor3B;

/**
 * A text label; its content size is the measured size of its text.
 */
public class LabelTTF extends CCSprite implements CCLabelProtocol {

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The engine draws nothing, so the text keeps to one line and has no outline: width and
	 * strokeColor are not used.
	 */
	public static LabelTTF labelWithString(String string, float width, Align alignment, String fontName, float fontSize, ccColor3B strokeColor) {
		LabelTTF label = new LabelTTF();
		label.paint.setTypeface(Typeface.create(fontName, Typeface.NORMAL));
		label.paint.setTextSize(fontSize);
		label.paint.setTextAlign(alignment);
		label.setString(string);
		return label;
	}

	public void setColor(ccColor3B color) {
		paint.setColor(Color.rgb(color.r, color.g, color.b));
	}

	/** Sets the text and measures it: its width, and the font's line height. */
	@Override
	public void setString(String string) {
		setContentSize(paint.measureText(string), paint.getFontMetrics(null));
	}
}
