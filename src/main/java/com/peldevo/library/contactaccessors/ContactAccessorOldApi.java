/*
 * Implements the same contact operations on the older android.provider.Contacts provider, which
 * ContactAccessor.getInstance selects below API level 5. It follows the ContactsContract class
 * method for method, but uses People and Phones URIs, literal column-name strings, plain "name"
 * and "phone" insert extras, and the ContactMethods table for email.
 */
package com.peldevo.library.contactaccessors;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

public class ContactAccessorOldApi extends ContactAccessor
{
	public Intent getPhonePickerIntent()
	{
		return new Intent(Intent.ACTION_PICK,Contacts.Phones.CONTENT_URI);
	}
	
	public Intent getContactPickerIntent()
	{
		return new Intent(Intent.ACTION_PICK,Contacts.People.CONTENT_URI);
	}	
	
	public Intent getInsertContactIntent(String name)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT,Contacts.People.CONTENT_URI);
		// The extra uses a literal key string rather than a provider constant.
		intent.putExtra("name", name);
		
		return intent;
	}
	
	public Intent getInsertContactPhoneIntent(String dialNumber)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT,Contacts.People.CONTENT_URI);
		intent.putExtra("phone", dialNumber);
		
		return intent;
	}
	
	public Intent getViewContactIntent(String personId)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.withAppendedPath(Contacts.People.CONTENT_URI, personId));
		return intent;
	}
	
	public Uri getContactContentUri()
	{
		return Contacts.People.CONTENT_URI;
	}
	
	/**
	 * Literal People column names; unlike the ContactsContract class, the name and display-name
	 * getters here return two different columns.
	 */
	public String getContactIdString()
	{
		return "_id";
	}
	
	public String getContactNameString()
	{
		return "name";
	}
	
	public String getContactDisplayNameString()
	{
		return "display_name";
	}
	
	public String getContactPhoneString(String id, Cursor contactsCur, ContentResolver cr)
	{
		String contactPhone = null;
		
		// A phone counts as present when primary_phone is non-null and positive; the null check
		// comes first because parseInt throws on a null string. Phones are then queried by
		// PERSON_ID.
		if(!contactsCur.isNull(contactsCur.getColumnIndex("primary_phone")) && Integer.parseInt(contactsCur.getString(contactsCur.getColumnIndex("primary_phone"))) > 0)
		{						
			Cursor pCur = cr.query(Contacts.Phones.CONTENT_URI,null,Contacts.Phones.PERSON_ID + " = ?", new String[]{id}, null); 
			
			int phoneSize = pCur.getCount();
			String [] phone = new String[phoneSize]; 
			String [] phoneType = new String[phoneSize];
			
			// Only the first phone row is read, and its number becomes the result; null when the
			// query returns no rows.
			if (pCur.moveToFirst()) 
			{
				phone[0] = pCur.getString(pCur.getColumnIndex(Contacts.Phones.NUMBER));
				phoneType[0] = pCur.getString(pCur.getColumnIndex(Contacts.Phones.TYPE));
				contactPhone = phone[0];					
			}
			
			pCur.close();
		}
		
		return contactPhone;
	}
	
	public String getPhoneNumberString()
	{
		return Contacts.Phones.NUMBER;
	}
	
	public String getNameByPhone(ContentResolver cr, String phone)
	{
		// Defaults to the number itself, so a number with no matching person comes back unchanged.
		String name = phone;
		
		String[] projection = new String[]
		      {
		          "display_name"
		      };

		String selection = null;
		String[] selectionArgs = null;
		
		// The encoded number becomes the last path segment of the Phones filter URL; the first
		// match's display_name is used.
		Uri contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(phone));
        Cursor c = cr.query(contactUri, projection, selection, selectionArgs, null);

        if (c.moveToFirst())
        	name = c.getString(0);

        c.close();
        
        return name;
	}
	
	public ABContact[] getAllContacts(ContentResolver cr)
	{
		// Builds one entry per phone row, holding the owner's name, the number and an email looked
		// up by PERSON_ID; returns null when the cursor is null or empty.
		Cursor pCur = cr.query(Contacts.Phones.CONTENT_URI,null,null,null,null);
		
		ABContact[] contacts = null;
		
		if ((pCur != null) && (pCur.getCount() > 0))
		{
			contacts = new ABContact[pCur.getCount()];
			
			int i = 0;
			
			while (pCur.moveToNext())
			{
				contacts[i] = new ABContact();
				contacts[i].setName(pCur.getString(pCur.getColumnIndex(Contacts.PeopleColumns.DISPLAY_NAME)));						
				contacts[i].setEmail(getContactEmail(cr, pCur.getString(pCur.getColumnIndex(Contacts.Phones.PERSON_ID))));
				contacts[i].setPhone(pCur.getString(pCur.getColumnIndex(Contacts.PhonesColumns.NUMBER)));
				i++;
			}
			
			pCur.close();
		}
		
		return contacts;
	}
	
	public String getContactEmail(ContentResolver cr, String contactId)
	{
		// Fetches only the DATA column of this person's email methods, ordered by ISPRIMARY
		// descending.
		Cursor emails = cr.query(Contacts.ContactMethods.CONTENT_EMAIL_URI, 
                new String[] {Contacts.ContactMethods.DATA}, 
                Contacts.ContactMethods.PERSON_ID + " = ?", 
                new String[] {contactId},Contacts.ContactMethods.ISPRIMARY + " DESC"); 
		
		String email = null;
		
		// Each row overwrites email, so the value kept is the last row's, or null when none exist.
		while (emails.moveToNext()) 
            email = emails.getString(emails.getColumnIndex(Contacts.ContactMethods.DATA));
		        
		emails.close();
		
		return email;
	}
}
