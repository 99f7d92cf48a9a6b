package com.obvanex.appcloud.core.appui;

import android.content.Context;
import android.graphics.Rect;
import android.widget.Button;

/**
 * A button whose marquee text scrolls all the time. A marquee runs only while its view is focused
 * (selection is already used for the tab's colour state), so this button always reports focus.
 */
public class MarqueeButton extends Button {

	public MarqueeButton(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		return true;
	}

	// Losing focus would stop the marquee, so only gaining it is passed on.
	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		if (focused) {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		if (hasWindowFocus) {
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
