// Stand-in for the Mocean mobile ad SDK (com.moceanmobile.mast): the image view that plays GIF ads.
package com.moceanmobile.mast;

import android.content.Context;

public class ImageView extends android.widget.ImageView {
	private Object m_gifDecoder;

	public ImageView(Context context) {
		super(context);
	}

	public void setImageGifDecoder(Object gifDecoder) {
		m_gifDecoder = gifDecoder;
	}
}
