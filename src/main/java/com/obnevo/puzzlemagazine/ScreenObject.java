/*
 * Drawable tree node that adds position, size, visibility and touch routing; a drawing exception
 * is logged rather than passed on. ACTION_DOWN goes to the topmost visible child under the touch,
 * in that child's local coordinates, and the child keeps the whole gesture until it ends. Each
 * setter sets doDraw.
 */
package com.obnevo.puzzlemagazine;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.angle.AngleObject;

import javax.microedition.khronos.opengles.GL10;

public class ScreenObject extends AngleObject
{
	protected float width, height;
	public float x, y;
	public boolean isVisible = true;
	ScreenObject eReceiver;

	public boolean keyPressed(KeyEvent event) 
	{
		return false;
	}

	@Override
	public boolean hasDraw()
	{
		// Also reports drawing while a child holds the current gesture.
		return eReceiver != null || super.hasDraw();
	}

	@Override
	public void draw(GL10 gl)	
	{
		try 
		{
			super.draw(gl);
		}
		catch (Exception e)							
		{
			Log.e(Game.TAG, e.getMessage(), e);
		}
	}
	
	public boolean onTouchEvent(MotionEvent e)
	{
		
		// Once a child has taken ACTION_DOWN, every later event goes to it, shifted by its
		// position. ACTION_UP or ACTION_CANCEL delivers the event and then releases it.
		if (eReceiver != null)
		{
			// The same event object is shifted in place, so the receiver sees coordinates relative
			// to its own x and y.
			e.offsetLocation(-eReceiver.x(), -eReceiver.y());
			if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL)
			{
				boolean event_consumed = eReceiver.onTouchEvent(e);
				eReceiver = null;
				return event_consumed;
			}
			return eReceiver.onTouchEvent(e);
		}

		if (e.getAction() == MotionEvent.ACTION_DOWN)
		{
			// Children are checked from last to first, with inclusive edges: a child at x 10 with
			// width 20 takes x from 10 to 30.
			for (int i=mChilds.length-1;i>=0;i--)
			if (mChilds[i] instanceof ScreenObject)
			{
				ScreenObject eChild = (ScreenObject) mChilds[i];
				if (!eChild.isVisible()) continue; 
				if (e.getX() >= eChild.x() && e.getX() <= eChild.x() + eChild.getWidth() && e.getY() >= eChild.y() && e.getY() <= eChild.y() + eChild.getHeight())
				{
					e.offsetLocation(-eChild.x(), -eChild.y());
					eReceiver = eChild;
					return eChild.onTouchEvent(e);
				}
			}
		}
		return false;
	}

	public boolean in(float x, float y) 
	{
		// Same inclusive test as touch routing, in the parent's coordinates.
		return x >= this.x && x <= this.x + this.getWidth() && y >= this.y && y <= this.y + this.getHeight();
	}
	
	public float getWidth() 
	{
		return this.width;
	}

	public float getHeight() 
	{
		return this.height;
	}

	public float rx() 
	{
		// Sums x up the chain of ScreenObject parents; a child at 5 under a root parent at 10
		// gives 15.
		return x + (mParent != null && mParent instanceof ScreenObject?((ScreenObject)mParent).rx():0); 
	}

	public float ry() 
	{
		return y + (mParent != null && mParent instanceof ScreenObject?((ScreenObject)mParent).ry():0); 
	}

	public float x()
	{
		return x; 
	}

	public float y() 
	{
		return y; 
	}

	public void setVisible(boolean visible)
	{
		// Invisible children are skipped by touch routing.
		this.isVisible = visible;
		doDraw = true;
	}
	
	public boolean isVisible()
	{
		return isVisible;
	}

	public void setBounds(float x, float y, float w, float h)
	{
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
		this.doDraw = true;
	}

	public void setPosition(float x, float y)
	{
		this.x = x;
		this.y = y;
		this.doDraw = true;
	}
}
