/*
 * Custom view that fills its whole area with opaque mid-grey and draws the optional cover bitmap
 * at its top-left corner without scaling.
 */
package com.dorvatix.edrem;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class MangaItemView extends View {
	
	Rect rect;
	Paint paint;
	Bitmap cover;

	public MangaItemView(Context context) {
		super(context);
		init(context);
	}
	
	public MangaItemView(Context context, AttributeSet atrributes) {
		super(context, atrributes);
		init(context);
	}
	
	private void init(Context context){
		rect = new Rect(0, 0, getWidth(), getHeight());
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setARGB(0xFF, 0x80, 0x80, 0x80);
	}
	
	@Override
	public void onDraw(Canvas c){
		// init builds the rect before layout, when the size is still zero, so it is resized on
		// every draw.
		rect.right=getWidth();
		rect.bottom=getHeight();
		c.drawRect(rect, paint);
		if(cover!=null)
		{
			c.drawBitmap(cover, 0, 0, null);
		}
	}
	
	public void setCover(Bitmap bit)
	{
		this.cover=bit;
	}

}
