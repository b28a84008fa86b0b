/*
 * Declares the contact operations the app needs (picker, insert and view intents, provider column
 * names, and lookups through a ContentResolver) and picks at runtime which provider-specific
 * subclass serves them. getInstance loads that subclass by name through reflection and caches it
 * in a static field, so every caller shares one instance.
 */
package com.peldevo.library.contactaccessors;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

public abstract class ContactAccessor
{
	public abstract Intent getPhonePickerIntent();
	
	public abstract Intent getContactPickerIntent();	
	
	public abstract Intent getInsertContactIntent(String name);
	
	public abstract Intent getInsertContactPhoneIntent(String dialNumber);
	
	public abstract Intent getViewContactIntent(String personId);
	
	public abstract Uri getContactContentUri();
	
	public abstract String getContactIdString();
	
	public abstract String getContactNameString();
	
	public abstract String getContactDisplayNameString();
	
	public abstract String getContactPhoneString(String id, Cursor contactsCur, ContentResolver cr);
	
	public abstract String getPhoneNumberString();
	
	public abstract String getNameByPhone(ContentResolver cr, String phone);
	
	public abstract ABContact[] getAllContacts(ContentResolver cr);
	
	public abstract String getContactEmail(ContentResolver cr, String contactId);
	
	private static ContactAccessor sInstance;
	
	protected ContactAccessor()
	{
		
	}
	
	public static ContactAccessor getInstance()
	{
		if(sInstance == null)
		{
			String className = "ContactAccessorOldApi";
			
			// On API level 5 or higher the ContactsContract-based class is chosen; below that, the
			// class built on the older Contacts provider.
			if(Build.VERSION.SDK_INT >= 5)
				className = "ContactAccessorNewApi";
			
			try 
			{				
				// Resolving the class by name means only the chosen subclass is loaded; if loading
				// or instantiation throws, the trace is printed, sInstance stays null, null is
				// returned, and the next call tries again.
				sInstance = Class.forName(ContactAccessor.class.getPackage().getName() + "." + className).asSubclass(ContactAccessor.class).newInstance();
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		
		return sInstance;
	}
}
