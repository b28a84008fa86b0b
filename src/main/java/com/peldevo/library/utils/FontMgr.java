/*
 * Loads three bundled font files from the app's assets into Typeface objects once and shares them
 * through a lazily created single instance. All three fonts are created in the constructor, so the
 * first getInstance call pays the loading cost. Only the context passed on that first call is
 * used. The getters return the loaded typefaces and their asset file names.
 */
package com.peldevo.library.utils;

import android.content.Context;
import android.graphics.Typeface;

public class FontMgr {
	private String fntHelveticaNLTC_Lt_File		= "HelveticaNeueLTCom-Lt.ttf";
	private String fntHelveticaNLTC_Blk_File	= "HelveticaNeueLTCom-Blk.ttf";
	private String	fntHelveticaNLTC_Cn_File	= "HelveticaNeueLTCom-Cn.ttf";

	private Typeface fntHelveticaNLTC_Lt		= null;
	private Typeface fntHelveticaNLTC_Blk		= null;
	private Typeface fntHelveticaNLTC_Cn		= null;
	
	private static FontMgr instance = null;
	
	private FontMgr(Context context) {
		// Each file name is a path relative to the assets root.
		fntHelveticaNLTC_Lt = Typeface.createFromAsset(context.getAssets(), fntHelveticaNLTC_Lt_File);
		fntHelveticaNLTC_Blk = Typeface.createFromAsset(context.getAssets(), fntHelveticaNLTC_Blk_File);
		fntHelveticaNLTC_Cn = Typeface.createFromAsset(context.getAssets(), fntHelveticaNLTC_Cn_File);
	}
	
	/**
	 * Later calls ignore their context and return the instance built on the first call.
	 */
	public static FontMgr getInstance(Context context) {
		if (instance == null)
			instance = new FontMgr(context);

		return instance;
	}
	
	public Typeface getFntHelveticaNLTC_Lt() {
		return this.fntHelveticaNLTC_Lt;
	}
	
	public Typeface getFntHelveticaNLTC_Blk() {
		return this.fntHelveticaNLTC_Blk;
	}
	
	public Typeface getFntHelveticaNLTC_Cn() {
		return this.fntHelveticaNLTC_Cn;
	}
	
	public String getFntHelveticaNLTC_Lt_File() {
		return this.fntHelveticaNLTC_Lt_File;
	}
	
	public String getFntHelveticaNLTC_Blk_File() {
		return this.fntHelveticaNLTC_Blk_File;
	}
	
	public String getFntHelveticaNLTC_Cn_File() {
		return this.fntHelveticaNLTC_Cn_File;
	}
}
