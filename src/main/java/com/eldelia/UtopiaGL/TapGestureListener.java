/*
 * Closes a utSwipeGateView when a single tap lands outside the on-screen rectangle of a given
 * view. onDown returns true, marking the down event as handled so the detector can go on to report
 * the tap.
 */
package com.eldelia.UtopiaGL;

import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

class TapGestureListener extends GestureDetector.SimpleOnGestureListener
{
  private View _view;
  private utSwipeGateView _swipeView;

  TapGestureListener( View view, utSwipeGateView swipeView )
  {
    _view = view;
    _swipeView = swipeView;
  }
  @Override
  public boolean onDown( MotionEvent e )
  {
    return true;
  }

  @Override
  public boolean onSingleTapUp( MotionEvent e )
  {
    // only close the view if the gesture was outside the actual view
    if ( _view != null && _swipeView != null )
    {
      Rect bounds = new Rect();
      _view.getLocalVisibleRect( bounds );
      _view.getGlobalVisibleRect( bounds );
      // The float touch coordinates are truncated to ints, and Rect.contains excludes the right
      // and bottom edges.
      if ( !bounds.contains( (int) e.getX(), (int) e. getY() ) )
      {
        _swipeView.close();
      }
    }
    // The tap counts as consumed whether or not the view was closed.
    return true;
  }
}
