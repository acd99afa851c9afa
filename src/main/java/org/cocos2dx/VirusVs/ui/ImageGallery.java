/*
 * A Gallery that shows a row of indicator bitmaps along its bottom edge and moves exactly one item
 * per fling. Its images live in an ImageGalleryAdapter installed by the constructor, and setImages
 * and setBitmapAt only pass through to that adapter. The draw override paints the indicators after
 * the normal gallery content. They appear only once setIndicatorBitmaps has supplied both bitmaps.
 */
package org.cocos2dx.VirusVs.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import java.util.List;

public class ImageGallery extends Gallery
{  
	private Bitmap unselectedBitmap; 
	private Bitmap selectedBitmap;
	/**
	 * Stays -2 unless the int-position constructor overwrites it.
	 */
	int pendingPosition = -2;

	public ImageGallery(Context context)
	{
		this(context, null);
	} 
	
	public ImageGallery(Context context, int position) 
	{
		this(context, null);
		pendingPosition = position;
	} 

	public ImageGallery(Context context, AttributeSet attrs) 
	{
		super(context, attrs); 
		setAdapter(new ImageGalleryAdapter(this));
	} 

	// Draws one indicator per item along the bottom edge, highlighting the selected one
	private void drawIndicators(Canvas canvas) 
	{ 
		int numImages = getAdapter().getCount();
		if(numImages <= 0) return;
     
		if(unselectedBitmap == null || selectedBitmap == null) return;

		// Both indicator bitmaps are placed at the same origin, with spacing taken from the
		// unselected bitmap's size only.
		int pntWidth = unselectedBitmap.getWidth();
		int pntHeight = unselectedBitmap.getHeight();	     

		int currImage = getSelectedItemPosition(); 

		int padding = 10;
	   
		// Centres the row. For a width of 480, 20-pixel dots, 5 images and padding 10, this gives
		// (480 - 100 - 40) / 2 = 170, so the row spans 170 to 310.
		int originX = (getWidth() - (pntWidth * numImages) - ((numImages-1) * padding)) / 2;    
		int originY = getHeight() - pntHeight - padding;
	    
		for(int i = 0; i < numImages; i++)
		{
			if(i != currImage)	canvas.drawBitmap(unselectedBitmap, originX, originY, null);
			else canvas.drawBitmap(selectedBitmap, originX, originY, null);

			originX += pntWidth + padding;
		} 
	} 

	private boolean isSwipeRight(MotionEvent e1, MotionEvent e2) 
	{
		// The comparison is strict, so equal X positions count as a left swipe.
		if (e2.getX() > e1.getX()) return true;
		else return false;
	} 

	public void setBitmapAt(Bitmap bmp, int index)
	{
		ImageGalleryAdapter galleryAdapter = ((ImageGalleryAdapter)this.getAdapter());
		// The index must already exist in the adapter's list. notifyDataSetChanged makes the
		// gallery rebuild its item views with the new bitmap.
		galleryAdapter.getImages().set(index, bmp);
		galleryAdapter.notifyDataSetChanged();
	}
	
	public void setIndicatorBitmaps(Bitmap unselected, Bitmap selected)
	{
		this.unselectedBitmap = unselected;
		this.selectedBitmap = selected;
		// Both arguments must be non-null, or this throws. Density 240 tells the canvas how to
		// scale them when drawing.
		this.unselectedBitmap.setDensity(240);
		this.selectedBitmap.setDensity(240);
	}
	
	public void setImages(List mes)
	{
		ImageGalleryAdapter galleryAdapter = ((ImageGalleryAdapter)this.getAdapter());
		galleryAdapter.setImages(mes);
	}
	
	// Draws the indicators on top of the gallery content
	@Override 
	public void draw(Canvas canvas) 
	{ 
		super.draw(canvas);

		drawIndicators(canvas); 
	} 
	
	// Moves by a single item per fling, as a D-pad key press would
	@Override 
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) 
	{
		// A rightward finger movement sends DPAD_LEFT, showing the previous item. Returning true
		// consumes the fling, so Gallery's own momentum scroll never runs.
		onKeyDown( isSwipeRight(e1, e2) ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT ,null);

		return true;
	} 
}
