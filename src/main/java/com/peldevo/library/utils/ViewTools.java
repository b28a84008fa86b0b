/*
 * View helpers for inflating layouts, hiding the soft keyboard, brightening images, refilling a
 * ViewGroup from an ItemListAdapter, and working with view geometry. The geometry helpers all
 * build on getViewLocationOnScreen. Dragging goes through moveViewInsideRelativeLayoutWithEvent,
 * which gets margins from getViewAbsoluteTopLeftPositionWithPointInCenter, which in turn uses the
 * parent's screen position. Overlap tests go through getViewDrawingRectOnScreen for each view.
 * setViewLayoutParamsToRect writes a rectangle back into RelativeLayout or LinearLayout params.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.peldevo.library.lists.ItemListAdapter;

public class ViewTools {

	public static final String LOG_TAG = "ViewTools";
	public static boolean DEBUG;

	/**
	 * With attachToRoot true, LayoutInflater attaches the new view to parent and returns parent
	 * instead of the inflated view.
	 */
	public static View getView(Context context, ViewGroup parent, int layoutXMLResourceID, boolean attachToRoot){

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // inflate the layout
        return inflater.inflate(layoutXMLResourceID, parent , attachToRoot);
		
	}
	
	public static void doRemoveSoftInputFromView(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached to a window for the keyboard
        // to be hidden.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
        
    /**
     * The multiply factor is white and the add is a grey of level color, so every channel gets the
     * same value added; 255 turns the image fully white and 0 leaves it unchanged.
     */
    public static void doSetImageButtonBrightness(ImageButton image,int color) {
    	int Colour = Color.rgb(color, color, color);
        image.setColorFilter(new LightingColorFilter(0xFFFFFFFF, Colour));
    }
    
    /**
     * Same lighting filter as doSetImageButtonBrightness, applied to a plain ImageView.
     */
    public static void doSetImageViewBrightness(ImageView image,int color) {
    	int Colour = Color.rgb(color, color, color);
        image.setColorFilter(new LightingColorFilter(0xFFFFFFFF, Colour));
    }
    
    /**
	 * 
	 * @param containerViewGroupToClearAndReloadViews the viewgroup that holds the views to clear
	 * @param adapterToUse the adapter to use as data provider for the viewgrop
	 * @param newIten and array with the objects to use in the new iteration, in case of null that means that you want to delete all the views 
	 * in the viewgroup
	 */
	public static <T extends Object> void doReloadViewsInViewGroupUsingAdapter(ViewGroup containerViewGroupToClearAndReloadViews ,
																	 ItemListAdapter<T> adapterToUse, 
																	 T[] newIten){
		
		// Locks on the container, so two reloads of the same group through this method cannot
		// interleave their remove and add steps.
		synchronized (containerViewGroupToClearAndReloadViews) {
			
			containerViewGroupToClearAndReloadViews.removeAllViews();
			// The list is handed to the adapter even when it is null, so the adapter and the group
			// are both emptied.
			adapterToUse.setItemList(newIten);
			
			if(newIten != null){
				
				View rowView = null;
				
				// The row count comes from the adapter after setItemList, not from the array
				// length.
				int size = adapterToUse.getCount();
				
				for (int idx = 0; idx < size; idx++) {
					
					// The convertView is null because the old rows were already removed, so a
					// fresh row is built for each item.
					rowView = adapterToUse.getView(idx, null, containerViewGroupToClearAndReloadViews);
					containerViewGroupToClearAndReloadViews.addView(rowView);
					
				}
				
			}
			
		}
		
		
	}

	/**
	 * @param view the view to get the center position
	 * @return and int array with this format { x , y }
	 */
	public static int[] getCenterOfView(View view){
		
		// getLeft and getTop are relative to the parent, so the center is in parent coordinates;
		// for example, left 10 and width 100 give x = 60.
		return new int[]{ view.getLeft() + view.getWidth()/2, view.getTop() + view.getHeight()/2 };
		
	}
	
	public static int[] getViewLocationOnScreen(View view){
		
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		
		return location;
		
	}
	
	/**
	 * Unlike the other helpers this one is an instance method, and it returns window coordinates
	 * rather than screen coordinates.
	 */
	public int[] getViewLocationInWindow(View view){
		
		int[] location = new int[2];
		view.getLocationInWindow(location);
		
		return location;
		
	}
	
	public static void moveViewInsideRelativeLayoutWithEvent(View view, MotionEvent event){
		
		// Raw event coordinates are screen positions, so they are converted to parent-relative
		// margins that put the view's center under the touch point.
		float[] parentOffsets = getViewAbsoluteTopLeftPositionWithPointInCenter(view, event.getRawX(), event.getRawY());
		
		// The view's layout params must be RelativeLayout.LayoutParams, or this cast throws.
		RelativeLayout.LayoutParams parameters = (RelativeLayout.LayoutParams) view.getLayoutParams();
        parameters.leftMargin = (int) parentOffsets[0];
        parameters.topMargin = (int) parentOffsets[1];
        
        view.setLayoutParams(parameters);
        
	}
	
	public static float[] getViewAbsoluteTopLeftPositionWithPointInCenter(View view,float xPosOfPointInCenter, float yPosOfPointInCenter){
		
		View viewParent = (View) view.getParent();
	
		int parentLocation[] = getViewLocationOnScreen(viewParent);
		
		float offsets[] = new float[2];
		// For example, a touch at screen x 300, a view width of 100 and a parent at screen x 50
		// give a left offset of 300 − 50 − 50 = 200.
		offsets[0] = xPosOfPointInCenter - view.getWidth()/2 - parentLocation[0];
		offsets[1] = yPosOfPointInCenter - view.getHeight()/2 - parentLocation[1];
		
		return offsets;
		
	}
	
	public static Rect getViewDrawingRectOnScreen(View view){
		
		int[] location = getViewLocationOnScreen(view);
		Rect rect = new Rect();
		// The drawing rect gives the view's extent in its own coordinates; its left and top are
		// then replaced by the screen position and added to right and bottom. For example,
		// location (40,100) with a drawing rect of 0,0,200,50 gives 40,100,240,150.
		view.getDrawingRect(rect);
		rect.left = location[0];
		rect.top = location[1];
		rect.right += rect.left;
		rect.bottom += rect.top;
		
		return rect;
			
	}
	
	public static boolean checkIfViewsIntersectOnScreen(View view1, View view2){
		
		Rect rect1 = getViewDrawingRectOnScreen(view1);
		Rect rect2 = getViewDrawingRectOnScreen(view2);
		
		// Rect.intersect shrinks rect1 to the overlap, which is harmless here because rect1 is a
		// local copy.
		if(rect1.intersect(rect2))
			return true;
		else
			return false;
		
	}
	
	public static Rect getDrawingRectOfView(View view){
		
		Rect rect = new Rect();
		view.getDrawingRect(rect);
		
		return rect;
			
	}
	
	public static void setViewLayoutParamsToRect(View view, RectF rect){
		
		// Only RelativeLayout and LinearLayout params are updated, and any other params type is
		// left unchanged; float edges are truncated toward zero by the int casts.
		if(RelativeLayout.LayoutParams.class.isAssignableFrom(view.getLayoutParams().getClass())){
			
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
			
			layoutParams.leftMargin = (int) rect.left;
			layoutParams.topMargin = (int) rect.top;
			layoutParams.width = (int) rect.width();
			layoutParams.height = (int) rect.height();
			
			view.setLayoutParams(layoutParams);
			
		} else if(LinearLayout.LayoutParams.class.isAssignableFrom(view.getLayoutParams().getClass())){
			
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			
			layoutParams.leftMargin = (int) rect.left;
			layoutParams.topMargin = (int) rect.top;
			layoutParams.width = (int) rect.width();
			layoutParams.height = (int) rect.height();
			
			view.setLayoutParams(layoutParams);
			
		}
		
	}
	
}
