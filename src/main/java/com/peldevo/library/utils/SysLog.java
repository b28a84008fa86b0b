package com.peldevo.library.utils;

import android.content.Context;

/**
 * Logger bound to one tag; every call hands on to YWLog under that tag.
 */
public class SysLog {

	private String tag;

	public SysLog(String tag) {
		this.tag = tag;
	}

	/**
	 * The context is not kept; only the tag is used.
	 */
	public SysLog(Context context, String tag) {
		this(tag);
	}

	public void log(String msg) {
		YWLog.log(tag, msg);
	}

	public void log(Exception ex) {
		YWLog.log(tag, ex);
	}

	public void logg(String msg) {
		YWLog.logg(tag, msg);
	}

	public void doLogError(String msg) {
		YWLog.e(tag, msg);
	}
}
