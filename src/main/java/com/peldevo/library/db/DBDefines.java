/*
 * Describes a schema: CREATE statements and table names to drop.
 */
package com.peldevo.library.db;

public interface DBDefines 
{			
	public String[] getCreates();
	
	public String[] getNames();
}
