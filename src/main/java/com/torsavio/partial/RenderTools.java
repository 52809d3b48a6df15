/*
 * Turns touch gestures on an ImageView showing video frames into local pan and zoom of the
 * picture, or into pan-tilt commands sent through a P2PTunnel. SetRender attaches the listener to
 * one view and restores the previous view. SetImageSize must supply the frame size before the zoom
 * limits and edge clamping take effect, and the SetPTZController methods supply the channel,
 * tunnel and flip flags. onTouch keeps FIT_CENTER while unzoomed and switches to MATRIX when a
 * second finger lands. One-finger drags go to OnRenderViewSliding, which pans the matrix when
 * zoomed and otherwise sends a rate-limited PTZ command.
 */
package com.torsavio.partial;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.torsavio.cloud.P2PTunnel;
import com.torsavio.cloud.Tools;

public class RenderTools
{
	private RenderTools self = this;

	private RenderTools()
	{
	}
	
	/**
	 * Holds all gesture state per instance, so one listener serves one view at a time; the public
	 * fields carry state from one touch event to the next.
	 */
	public static class DefaultRenderViewTouchListener implements View.OnTouchListener
	{	
		private int _Channel = -1;
		private P2PTunnel _Tunnel = null;
		/**
		 * Flip flags default to true and decide which code of each pair a slide direction sends.
		 */
		private boolean _IsPTZFlipV = true;
		private boolean _IsPTZFlipH = true;
		private boolean _IsDBClickEnable = false;
		/**
		 * Time in ms of the last PTZ command; a new command within 300 ms of it is dropped.
		 */
		private long _PrevSetPTZTimeTick = 0;
		private ImageView.ScaleType _OriginalScaleType = ImageView.ScaleType.FIT_CENTER;
		private int _ImageWidth = 0;
		private int _ImageHeight = 0;

		
		public ImageView _Monitor = null;
		/**
		 * left/top hold the drag anchor and right/bottom the latest point, each multiplied by 1000
		 * so fractional pixels survive in ints; -1 in left/top means no anchor yet.
		 */
		public Rect _MonitorSildeRect = new Rect();
		/**
		 * Finger distance at the start of the current pinch step; 0 means unset, and the next
		 * two-finger move seeds it.
		 */
		public float _ZoomInitRuler = 0;
		public long _MonitorPrevClickTick = 0;
		public float _MaxScaleFactor = 6.0f;
		public boolean isIntercept = false;
		public int pointCount=0;
		public long downTime=0;
		/**
		 * Detaches the previous view first, restoring its scale type and letting its parent
		 * intercept touches again. The new view's own scale type is saved for that later restore,
		 * and its matrix is cleared so it starts unzoomed. Passing null only detaches.
		 */
		public void SetRender(ImageView v)
		{
			if (_Monitor != null)
			{
				_Monitor.setOnTouchListener(null);
				_Monitor.setScaleType(_OriginalScaleType);
				_Monitor.getParent().requestDisallowInterceptTouchEvent(false);
				_Monitor = null;
			}
			_Monitor = v;
			if (_Monitor != null)
			{
				_OriginalScaleType = _Monitor.getScaleType();
				_Monitor.setOnTouchListener(this);
				_Monitor.setImageMatrix(null);
				_Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
		public void viewInterceptTouchEvent(boolean interceptTouch){
			isIntercept=interceptTouch;
		}
		public void SetImageSize(int width, int height)
		{
			_ImageWidth = width;
			_ImageHeight = height;
		}
		
		/**
		 * A negative channel is clamped to 0. Both PTZ setters write the same channel and tunnel,
		 * so the last call wins for those; only the flip flag differs.
		 */
		public void SetPTZControllerV(int channel, P2PTunnel tunnel, boolean flip)
		{
			try 
			{
				_Channel = channel;
				_Tunnel = tunnel;
				_IsPTZFlipV = flip;
				if (channel < 0)
					_Channel = 0;
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		
		public void SetPTZControllerH(int channel, P2PTunnel tunnel, boolean flip)
		{
			try 
			{
				_Channel = channel;
				_Tunnel = tunnel;
				_IsPTZFlipH = flip;
				if (channel < 0)
					_Channel = 0;
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
		}
		/**
		 * Straight-line distance between pointers 0 and 1, e.g. (0,0) and (30,40) gives 50; with a
		 * single pointer getX(1) throws and -1 is returned.
		 */
		public float getDistance(MotionEvent event) {
			try{
				double x = event.getX(0) - event.getX(1);
				double y = event.getY(0) - event.getY(1);
				return (float) Math.sqrt(x * x + y * y);//两触屏点的距离
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return -1;
		}

		@Override 
		public boolean onTouch(View view, MotionEvent event) 
		{
			try
			{
				pointCount=event.getPointerCount();
				if (_Monitor == null)
					return false;
				// While isIntercept is set, events return false unconsumed so other handlers
				// receive them.
				if(isIntercept)
					return false;
				switch (event.getActionMasked()) 
				{
				case MotionEvent.ACTION_DOWN:
					_MonitorSildeRect.left = -1;
					_MonitorSildeRect.top = -1;
					downTime = System.currentTimeMillis();
					long currentTick = System.currentTimeMillis();
					// A second down within 250 ms toggles between FIT_CENTER and a 3x matrix zoom;
					// resetting the tick to 0 makes a third tap start a new pair.
					if (currentTick - _MonitorPrevClickTick < 250 && _Monitor != null && _IsDBClickEnable)
					{
						_MonitorPrevClickTick = 0;
						if (_Monitor.getScaleType() == ImageView.ScaleType.MATRIX)
						{
							_Monitor.setImageMatrix(null);
							_Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
							_Monitor.postInvalidate();
						}
						else 
						{
							Matrix matrix = new Matrix();
							matrix.postScale(3f, 3f, event.getX(0) - view.getWidth() / 2, event.getY(0) - view.getHeight() / 2);
							_Monitor.setScaleType(ImageView.ScaleType.MATRIX);
							_Monitor.setImageMatrix(matrix);
							_Monitor.postInvalidate();
						}
					}
					else
					{
						_MonitorPrevClickTick = currentTick;
					}
					break;
				case MotionEvent.ACTION_MOVE:
					long currentTime=System.currentTimeMillis();
					// Moves in the first 200 ms after the down are ignored, so taps do not pan or
					// zoom.
					if((currentTime-downTime)>200){

						if (_Monitor.getScaleType() == ImageView.ScaleType.MATRIX && event.getPointerCount() > 1)
						{
							float distance = getDistance(event);
							if (_ZoomInitRuler == 0f)
								_ZoomInitRuler = distance;

							if (distance > 5f)
							{
								// Example: fingers start 200 px apart and are now 300 apart, so
								// targetScale is 1.5 and stepScale is 1 + 0.5/1.5 ≈ 1.333; at
								// currentScale 2, newScale ≈ 2.67.
								float targetScale = distance / _ZoomInitRuler;
								float []values = new float[9];
								values[0] = 1;
								if (_Monitor.getImageMatrix() != null) {
									_Monitor.getImageMatrix().getValues(values);
								}
								float currentScale = values[0];

								// 縮放幅度減緩為 1/1.5
								float stepScale = 1.0f + (targetScale - 1.0f) / 1.5f;
								float newScale = currentScale * stepScale;
								// An unzoomed view hands back a fresh copy, so the change is set back.
								Matrix matrix = _Monitor.getImageMatrix();
								// Zooming never makes the image narrower than the view: the scale
								// is pinned to the fit-to-width factor on both axes, e.g. a
								// 1280-wide image in a 640-wide view gets 0.5.
								if ((_ImageWidth * newScale) <= _Monitor.getWidth())
								{
									values[0] = values[4] = 1.0f * _Monitor.getWidth() / _ImageWidth;
									matrix.setValues(values);
								}
								else
								{
									// Caps the total at _MaxScaleFactor: at currentScale 5 with
									// stepScale 1.5, stepScale becomes 6/5 = 1.2.
									if (newScale > _MaxScaleFactor)
										stepScale = _MaxScaleFactor / currentScale;

									// Re-seeding the ruler makes each move apply only the change
									// since the last step, so scaling compounds instead of
									// reapplying the whole pinch ratio.
									_ZoomInitRuler = distance;
									matrix.postScale(stepScale, stepScale, (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);//縮放
								}
								_Monitor.setImageMatrix(matrix);
								_Monitor.postInvalidate();
							}
						}
						else if (event.getPointerCount() == 1)
						{
							_MonitorSildeRect.right = (int) (event.getX(0) * 1000);
							_MonitorSildeRect.bottom = (int) (event.getY(0) * 1000);
							if (_MonitorSildeRect.left < 0) _MonitorSildeRect.left = _MonitorSildeRect.right;
							if (_MonitorSildeRect.top < 0) _MonitorSildeRect.top = _MonitorSildeRect.bottom;

							int moveX = _MonitorSildeRect.right - _MonitorSildeRect.left;
							int moveY = _MonitorSildeRect.bottom - _MonitorSildeRect.top;
							// Offsets are passed in pixels. When the slide handler returns true
							// the anchor is cleared, so the next move measures from a fresh point;
							// on false, such as a throttled PTZ command, the anchor stays and the
							// offset keeps growing.
							if (Math.abs(moveX) > 3 || Math.abs(moveY) > 3)
							{
								if (OnRenderViewSliding(moveX / 1000f, moveY / 1000f))
								{
									_MonitorSildeRect.left = -1;
									_MonitorSildeRect.top = -1;
								}
							}
						}
					}
					break;
				case MotionEvent.ACTION_POINTER_DOWN:
					// A second finger switches to MATRIX so the pinch branch in ACTION_MOVE can
					// run.
					_Monitor.setScaleType(ImageView.ScaleType.MATRIX);
					break;
				case MotionEvent.ACTION_POINTER_UP:
					// Lifting a finger ends the pinch step; if the scale is at or below fit width,
					// the view returns to FIT_CENTER.
					_ZoomInitRuler = 0;
					if (_Monitor.getImageMatrix() != null)
					{
						float[] values = new float[9];
						_Monitor.getImageMatrix().getValues(values);
						if (values[0] * _ImageWidth <= _Monitor.getWidth())
						{
							_Monitor.setImageMatrix(null);
							_Monitor.setScaleType(ImageView.ScaleType.FIT_CENTER);
							_Monitor.postInvalidate();
						}
					}
					break;
				}

				// After every event in MATRIX mode the translation is clamped so no gap shows:
				// left/top at most 0 and right/bottom at least the view size. Example: 640-wide
				// view, 1280-wide image at scale 1, x of -700 gives a right edge of 580, so x
				// becomes -640.
				if (_Monitor.getScaleType() == ImageView.ScaleType.MATRIX && _ImageWidth > 0 && _ImageHeight > 0)
				{
					float[] values = new float[9];
					if (_Monitor.getImageMatrix() != null)
					{
						_Monitor.getImageMatrix().getValues(values);
						if (values[2] >= 0)
							values[2] = 0;
						if (values[5] >= 0)
							values[5] = 0;

						float targetRight = _ImageWidth * values[0];
						float targetBottom = _ImageHeight * values[4];

						if (values[2] + targetRight <= _Monitor.getWidth())
							values[2] = _Monitor.getWidth() - targetRight;

						if (values[5] + targetBottom <= _Monitor.getHeight())
							values[5] = _Monitor.getHeight() - targetBottom;
						_Monitor.getImageMatrix().setValues(values);
					}
				}
				// Stops parent views such as scroll containers from taking over the gesture this
				// view is handling.
				_Monitor.getParent().requestDisallowInterceptTouchEvent(true);
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object(){}.getClass());
			}
			return true;
		}
		/**
		 * Returns true when the slide was used, which tells onTouch to reset its anchor; it
		 * returns false only when a PTZ command is throttled or no tunnel is set.
		 */
		public boolean OnRenderViewSliding(float xOffset, float yOffset)
		{
			try
			{
				if (_Monitor == null)
					return true;
				if(isIntercept)
					return true;
				if (_Monitor.getScaleType() != ImageView.ScaleType.MATRIX)
				{
					
					long currentTick = System.currentTimeMillis();
					if (_Tunnel == null || currentTick - _PrevSetPTZTimeTick <= 300)
						return false;
					_PrevSetPTZTimeTick = currentTick;

					// The dominant axis picks one command, and the flip flag swaps the code for
					// each direction. A zero offset on the dominant axis sends nothing but still
					// returns true.
					boolean slideH = Math.abs(xOffset) > Math.abs(yOffset);
					if (slideH && xOffset > 0)
						_Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 3 : 6, 8, 100);
					if (slideH && xOffset < 0)
						_Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 6 : 3, 8, 100);

					if (!slideH && yOffset > 0)
						_Tunnel.SetPTZ(_Channel, _IsPTZFlipV ? 1 : 2, 8, 100);
					if (!slideH && yOffset < 0)
						_Tunnel.SetPTZ(_Channel, _IsPTZFlipV ? 2 : 1, 8, 100);
					return true;
				}

				// When zoomed, the view's matrix is translated in place; onTouch's clamp then
				// keeps it in bounds.
				_Monitor.getImageMatrix().postTranslate(xOffset, yOffset);
				_Monitor.postInvalidate();
			}
			catch (Exception ex)
			{
				Tools.ExceptionMsgPrintOut(ex, new Object() {}.getClass());
			}
			return true;
		}
		/**
		 * Same PTZ mapping and 300 ms throttle as OnRenderViewSliding, but it ignores isIntercept
		 * and the zoom state and always goes to the tunnel.
		 */
		public boolean newOnRenderViewSliding(float xOffset, float yOffset){
			try{
				if (_Monitor == null)
					return true;
				long currentTick = System.currentTimeMillis();
				if (_Tunnel == null || currentTick - _PrevSetPTZTimeTick <= 300)
					return false;
				_PrevSetPTZTimeTick = currentTick;

				boolean slideH = Math.abs(xOffset) > Math.abs(yOffset);
				if (slideH && xOffset > 0)
					_Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 3 : 6, 8, 100);
				if (slideH && xOffset < 0)
					_Tunnel.SetPTZ(_Channel, _IsPTZFlipH ? 6 : 3, 8, 100);

				if (!slideH && yOffset > 0)
					_Tunnel.SetPTZ(_Channel, _IsPTZFlipV ? 1 : 2, 8, 100);
				if (!slideH && yOffset < 0)
					_Tunnel.SetPTZ(_Channel, _IsPTZFlipV ? 2 : 1, 8, 100);
				return true;
			}catch(Exception ex){
				Tools.ExceptionMsgPrintOut(ex, new Object() {
				}.getClass());
			}
			return true;
		}
	}
}
