/*
 * A RecyclerView that takes over a touch gesture from its children once the finger has moved far
 * enough sideways, so that horizontal drags reach the list itself.
 */
package com.torritix.myetraining.v2.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

public class CustomRecyclerView extends RecyclerView {

  /**
   * Used to detect horizontal scrolling in CustomRecyclerView.
   */
  private int mStartX;

  public CustomRecyclerView(Context context) {
    super(context);
  }

  public CustomRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public CustomRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Intercepts the touch stream once the finger has moved horizontally by more than 50 pixels.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    switch (ev.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        // The raw screen X of the press is the reference point for later move events.
        mStartX = (int) ev.getRawX();
        break;
      case MotionEvent.ACTION_MOVE:
        final int X = (int) ev.getRawX();
        // Example: a press at 100 and a move to 160 give 60 > 50, so the gesture is intercepted;
        // vertical movement alone never triggers this.
        if (Math.abs(mStartX - X) > 50) {
          // The superclass still receives the event before interception is forced, and its result
          // is ignored.
          super.onInterceptTouchEvent(ev);
          return true;
        }
        break;
    }
    return super.onInterceptTouchEvent(ev);
  }


}
