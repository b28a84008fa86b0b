/*
 * Thin wrappers around Toast.makeText: the two getToast overloads build an unshown toast from a
 * string or a string resource, and each show method picks short or long duration and displays it
 * at once. The boolean variants choose one of two strings by a condition before showing it.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.widget.Toast;

public class ToastTools {

	public static Toast getToast(Context context, int textResourceID, int duration){
    	
    	return Toast.makeText(context, textResourceID, duration);
        
    }
    
    public static Toast getToast(Context context, String text, int duration){
    	
    	return Toast.makeText(context, text, duration);
        
    }
	
    public static void showShortToast(Context context, String text){
    	
    	getToast(context, text, Toast.LENGTH_SHORT).show();
    	
    }
    
    public static void showShortToast(Context context, int textResourceID){
    	
    	getToast(context, textResourceID, Toast.LENGTH_SHORT).show();
        
    }
    
    public static void showLongToast(Context context, int textResourceID){
    	
    	getToast(context, textResourceID, Toast.LENGTH_LONG).show();
        
    }
    
    public static void showLongToast(Context context, String text){
    	
    	getToast(context, text, Toast.LENGTH_LONG).show();
        
    }
    
    /**
     * Only one of the two texts is shown, chosen by condition, using the short duration.
     */
    public static void showShortToastBoolean(Context context, boolean condition, String textForCondTrue, String textForCondFalse){
    	
    	if(condition){
    		getToast(context, textForCondTrue, Toast.LENGTH_SHORT).show();
    	}else{
    		getToast(context, textForCondFalse, Toast.LENGTH_SHORT).show();
    	}
    	
    }
    
    
    /**
     * Same choice as showShortToastBoolean, but shown with the long duration.
     */
    public static void showLongToastBoolean(Context context, boolean condition, String textForCondTrue, String textForCondFalse){
    	
    	if(condition){
    		getToast(context, textForCondTrue, Toast.LENGTH_LONG).show();
    	}else{
    		getToast(context, textForCondFalse, Toast.LENGTH_LONG).show();
    	}
    	
    }
    
}
