/*
 * Implements the contact operations on the ContactsContract provider. Intent builders wrap fixed
 * provider URIs and Insert extras, and the column-name getters return ContactsContract constants
 * for callers that build their own queries. Each lookup method opens a query through the given
 * ContentResolver, reads only what it needs, and closes the cursor before returning.
 * getAllContacts calls getContactEmail once per phone row.
 */
package com.peldevo.library.contactaccessors;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;

public class ContactAccessorNewApi extends ContactAccessor
{
	public Intent getPhonePickerIntent()
	{
		return new Intent(Intent.ACTION_PICK,ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
	}
	
	public Intent getContactPickerIntent()
	{
		return new Intent(Intent.ACTION_PICK,ContactsContract.Contacts.CONTENT_URI);
	}
	
	public Intent getInsertContactIntent(String name)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		
		return intent;
	}
	
	public Intent getInsertContactPhoneIntent(String dialNumber)
	{
		Intent intent = new Intent(Intent.ACTION_INSERT,ContactsContract.Contacts.CONTENT_URI);
		intent.putExtra(ContactsContract.Intents.Insert.PHONE, dialNumber);
		
		return intent;
	}
	
	public Intent getViewContactIntent(String personId)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW,android.net.Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, personId));
		
		return intent;
	}
	
	public android.net.Uri getContactContentUri()
	{
		return ContactsContract.Contacts.CONTENT_URI;
	}
	
	public String getContactIdString()
	{
		return ContactsContract.Contacts._ID;
	}
	
	public String getContactNameString()
	{
		return ContactsContract.Contacts.DISPLAY_NAME;
	}
	
	/**
	 * Returns the same column as getContactNameString.
	 */
	public String getContactDisplayNameString()
	{
		return ContactsContract.Contacts.DISPLAY_NAME;
	}
	
	public String getContactPhoneString(String id, Cursor contactsCur, ContentResolver cr)
	{
		String contactPhone = null;
		
		// contactsCur must sit on a contact row that includes HAS_PHONE_NUMBER, and id must be
		// that row's contact id; when the contact has several numbers, only the first row of the
		// phone query is returned, and the result is null when the flag is 0 or no row comes back.
		if(Integer.parseInt(contactsCur.getString(contactsCur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0)
		{						
			Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null); 
		
			if (pCur.moveToFirst())
				contactPhone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));		
					
			pCur.close();
		}
		
		return contactPhone;
	}
	
	public String getPhoneNumberString()
	{
		return ContactsContract.CommonDataKinds.Phone.NUMBER;
	}
	
	public String getNameByPhone(ContentResolver cr, String phone)
	{
		// Starts as the number itself, so a number with no matching contact is returned unchanged.
		String name = phone;
		
		String[] projection = new String[]
		      {
		          ContactsContract.Contacts.DISPLAY_NAME
		      };

		String selection = null;
		String[] selectionArgs = null;
		
		// Uri.encode escapes characters such as spaces or + so the whole number fits in one path
		// segment of the PhoneLookup filter URI.
		android.net.Uri contactUri = android.net.Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, android.net.Uri.encode(phone));
        Cursor c = cr.query(contactUri, projection, selection, selectionArgs, null);

        // Only the first match is used; column 0 is DISPLAY_NAME, the only projected column.
        if (c.moveToFirst())
        	name = c.getString(0);

        c.close();
        
        return name;
	}
	
	public ABContact[] getAllContacts(ContentResolver cr)
	{
		// Queries phone rows, not contacts: a contact with two numbers yields two entries, and a
		// contact with no number yields none.
		Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null,null,null,null);
		
		ABContact[] contacts = null;
		
		// Returns null, not an empty array, when the query gives no cursor or no rows.
		if ((pCur != null) && (pCur.getCount() > 0))
		{
			contacts = new ABContact[pCur.getCount()];
			
			int i = 0;
			
			while (pCur.moveToNext())
			{
				contacts[i] = new ABContact();
				contacts[i].setName(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));						
				// Runs a separate email query for every phone row.
				contacts[i].setEmail(getContactEmail(cr, pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID))));
				contacts[i].setPhone(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				i++;
			}
			
			pCur.close();
		}
		
		return contacts;
	}
	
	public String getContactEmail(ContentResolver cr, String contactId)
	{
		Cursor emails = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
				null,
		        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
		        new String[]{contactId}, 
		        null); 
		
		String email = null;
		
		// Each row overwrites email, so the result is the last row's address, or null when the
		// contact has none.
		while (emails.moveToNext()) 
            email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
		        
		emails.close();
		
		return email;
	}
}
