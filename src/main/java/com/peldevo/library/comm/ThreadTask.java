package com.peldevo.library.comm;

/*
 Implemented by any obj that needs to use ThreadHelper.
 */
public interface ThreadTask {

	/*
	 Called when processing is requested (in background).
	*/
	public void performTask();
	
	/*
	 Called when processing is finished (in UI thread).
	*/
	public void didFinishTask();

}
