/*
 * Plays an animated GIF through android.graphics.Movie, or draws a placeholder bitmap while no
 * movie is loaded. The movie comes from a resource id in the styled attributes at construction or
 * from an InputStream through setStream, and it is decoded only while none is set. onMeasure
 * derives scale factors and the scaled size, and onLayout turns that size into centring offsets.
 * onDraw picks the frame from elapsed uptime modulo the duration, draws it scaled, then schedules
 * the next redraw while the view is visible and not paused.
 */
package com.us.imp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Movie;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.us.api.R;
import com.us.api.UsSdk;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class GifMovieView extends View implements View.OnTouchListener {
	
  private Movie movie;
  /**
   * Millisecond position handed to Movie.setTime; onDraw sets it from the clock and a touch with
   * pauseOnTouch resets it to 0.
   */
  private int frameTime = 0;
  private int repeatCount;
  private int gifResId;
  /**
   * Zero means playback has not started, so the first unpaused draw stores the current uptime here
   * and frames count from it.
   */
  private long startTime;
  /**
   * While true, onDraw repaints the current frame but schedules no further redraw, so the
   * animation stays frozen.
   */
  private volatile boolean paused;
  private float scaleX;
  private float scaleY;
  private int scaledWidth;
  private int scaledHeight;
  private float offsetX;
  private float offsetY;
  private boolean pauseOnTouch;
  /**
   * When non-zero, onMeasure takes the vertical scale from the width spec instead of the height
   * spec.
   */
  private double aspectRatio;
  /**
   * Gates scheduleRedraw and is refreshed on layout and on view or window visibility changes.
   */
  private boolean visible;
  private Context mContext = null;
  
  /**
   * Used only while no movie is loaded, and 0 means no placeholder.
   */
  protected int placeholderResId = 0; //占位图的id
  protected Bitmap placeholderBitmap = null;
  /**
   * Destination rect for the placeholder; only the no-movie branch of onMeasure sets it, to the
   * spec sizes.
   */
  protected Rect bounds = new Rect(0,0,0,0);
  protected Paint paint = null;
  

  public GifMovieView(Context context) {
    this(context, null);
    this.mContext = context;

  }

  private GifMovieView(Context context, AttributeSet attrs) {
    this(context, attrs, R.styleable.CustomTheme_gifMoviewViewStyle);
    this.mContext = context;

  }

  private GifMovieView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);


    this.mContext = context;

    // A software layer, because Movie drawing needs a software canvas.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    paused = false;
    visible = true;

    // The XML attributes may supply a gif resource and the initial paused state; -1 marks that no
    // resource was given.
    final TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.GifMoviewView, defStyle, R.style.Widget_GifMoviewView);
    gifResId = array.getResourceId(R.styleable.GifMoviewView_gif, -1);
    paused = array.getBoolean(R.styleable.GifMoviewView_paused, false);
    array.recycle();

    if (gifResId != -1)
    	movie = Movie.decodeStream(getResources().openRawResource(gifResId));
  }

  /**
   * Returns true only when this stream produced a movie. A null stream, an undecodable stream or
   * an already loaded movie gives false.
   */
  public final boolean setStream(InputStream is)
  {
  	repeatCount = 0;
  	if(repeatCount<=0)
  		repeatCount = 3;
  	
    return decodeStream(is);
  }
  
  /**
   * Synchronized on the view, so concurrent calls run one at a time and only the first successful
   * decode sets movie. requestLayout makes onMeasure run again with the new movie's size.
   */
  private synchronized boolean decodeStream(InputStream is) {
    boolean gifLoaded = false;
    if (is != null && movie == null) {
    	movie = Movie.decodeStream(is);
    	if (movie != null) {
    		gifLoaded = true;
    		requestLayout();
         }
    }
    return gifLoaded;
  }

  protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    if (movie != null) {
      int movieWidth = movie.width();
      int movieHeight = movie.height();

      int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      int computedWidth = MeasureSpec.getSize(widthMeasureSpec);
      float scaleW;
      // A bounded spec scales the movie to fit, so a 200 px wide GIF under a 400 px spec gets
      // scaleW 2.0. UNSPECIFIED keeps the native size.
      if (widthMode != MeasureSpec.UNSPECIFIED) {
        scaleW = (float)computedWidth / (float)movieWidth;
      }
      else {
        scaleW = 1.0F;
      }
      
      
      float scaleH;
      int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      int computedHeight = MeasureSpec.getSize(heightMeasureSpec);
      if (heightMode != MeasureSpec.UNSPECIFIED) {
        scaleH = (float)computedHeight / (float)movieHeight;
      }
      else {
        scaleH = 1.0F;
      }

      // Here height follows width. For aspectRatio 0.5, width spec 400 and movie height 100,
      // scaleY is 0.5*400/100 = 2.0, so the scaled height is 200.
      if (aspectRatio != 0.0D)
      {
        scaleX = scaleW;
        scaleY = (float)(aspectRatio * computedWidth / movieHeight);
      } else {
        scaleX = scaleW;
        scaleY = scaleH;
      }

      // The int cast truncates, so the measured size can be up to a pixel below the exact product.
      scaledWidth = ((int)(movieWidth * scaleX));
      scaledHeight = ((int)(movieHeight * scaleY));
      setMeasuredDimension(scaledWidth, scaledHeight);
    } else {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      
      int width = MeasureSpec.getSize(widthMeasureSpec);
	  int height = MeasureSpec.getSize(heightMeasureSpec);
	  bounds.set(0, 0, width, height);
    }
  }

  protected final void onLayout(boolean changed, int l, int t, int r, int b) {
    super.onLayout(changed, l, t, r, b);
    // Centres the scaled movie: a 400 px wide view with scaledWidth 300 gives offsetX 50. The
    // offset is negative when the movie is larger than the view.
    offsetX = ((getWidth() - scaledWidth) / 2.0F);
    offsetY = ((getHeight() - scaledHeight) / 2.0F);
    visible = (getVisibility() == View.VISIBLE);
  }

  public final void setVisibility(int visibility) {
    super.setVisibility(visibility);
  }

  protected final void onDraw(Canvas canvas) {
    long time;
    if (movie != null) {
      if (!paused) {
        time = SystemClock.uptimeMillis();
        if (startTime == 0L) {
          startTime = time;
        }
        int duration = movie.duration();
        // A zero duration is treated as 1000 ms so the modulo below never divides by zero.
        if (duration == 0)
          duration = 1000;
        // For example, 2500 ms after start with a 1000 ms movie gives frameTime 500, so playback
        // loops.
        frameTime = ((int)((time - startTime) % duration));
        drawFrame(canvas);
        scheduleRedraw();
      } else {
        drawFrame(canvas);
      }
    } else {
    	
    	if(placeholderBitmap == null){
	    	// The decode is retried on each draw until it yields a bitmap, and only for a non-zero
	    	// id.
	    	if(placeholderResId!=0){
				Resources r = UsSdk.getContext().getResources();
			    placeholderBitmap = BitmapFactory.decodeResource(r,placeholderResId);
				
			}
    	}
    	
    	if(paint == null){
    		paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DEV_KERN_TEXT_FLAG);
    		paint.setColor(Color.WHITE);
    		paint.setTextAlign(Paint.Align.CENTER);
    	}
    	
    	if(placeholderBitmap !=null && paint!= null)
    		canvas.drawBitmap(placeholderBitmap, null, bounds, paint);
    }
  }

  /**
   * Requests the next frame only while visible. On API 16 and later it calls
   * postInvalidateOnAnimation by reflection, ignores reflection errors and returns; older versions
   * call invalidate.
   */
  @SuppressLint("NewApi")
  private void scheduleRedraw() {
    if (visible) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        try {
        	Method postInvalidateOnAnimation=View.class.getMethod("postInvalidateOnAnimation");
        	postInvalidateOnAnimation.invoke(this); 
        } catch (IllegalArgumentException e) {
          }
        catch (IllegalAccessException e) {
        }
        catch (NoSuchMethodException e) {
      }
        catch (InvocationTargetException e) {
      }
                  

        return;

      }
      
      invalidate();
    }
  }

  private void drawFrame(Canvas canvas) {
    // Movie draws at native size. The canvas is therefore scaled and the offsets divided by the
    // scale so the frame lands centred in view pixels. restore undoes the scale.
    movie.setTime(frameTime);
    canvas.save(1);
    canvas.scale(scaleX, scaleY);
    movie.draw(canvas, offsetX / scaleX, offsetY / scaleY);
    canvas.restore();
  }

  protected final void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Restarts the redraw loop when the view becomes visible; while hidden, scheduleRedraw does
    // nothing.
    visible = (visibility == View.VISIBLE);
    scheduleRedraw();
  }

  protected final void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    visible = (visibility == View.VISIBLE);
    scheduleRedraw();
  }

  public final boolean onTouch(View v, MotionEvent event) {
    // With pauseOnTouch on, a press freezes playback at frame 0. Returning false leaves the event
    // to other handlers.
    if ((event.getAction() == MotionEvent.ACTION_DOWN) && (pauseOnTouch)) {
      paused = true;
      frameTime = 0;
    }

    return false;
  }

}
