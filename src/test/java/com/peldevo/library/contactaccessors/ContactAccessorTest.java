/*
 * Checks that ContactAccessor.getNameByPhone resolves a number through the contacts provider and
 * returns the number itself when no contact matches. A stub ContentProvider registered under
 * ContactsContract.AUTHORITY stands in for the contacts database. It returns one row only for a
 * phone_lookup URI whose last path segment equals the known number, and an empty cursor for
 * everything else.
 */
package com.peldevo.library.contactaccessors;

import static org.junit.Assert.assertEquals;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactAccessorTest {

	/** A contacts provider holding one contact, answering phone lookups. */
	public static class OneContactProvider extends ContentProvider {
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The cursor uses the caller's projection; the single-value row fits only a one-column
			// projection, since MatrixCursor rejects a row of another length.
			MatrixCursor c = new MatrixCursor(projection);
			// The match is on the decoded last path segment, so spaces, dashes and "+" must reach
			// the provider exactly as passed.
			if (uri.getPathSegments().get(0).equals("phone_lookup") && uri.getLastPathSegment().equals("+46 70-123 45 67"))
				c.addRow(new Object[] { "Anna Berg" });
			return c;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void findsNameByPhoneOrGivesPhoneBack() {
		// Registers the stub so resolver queries to the contacts authority reach it.
		Robolectric.setupContentProvider(OneContactProvider.class, ContactsContract.AUTHORITY);
		android.content.ContentResolver cr = ApplicationProvider.getApplicationContext().getContentResolver();
		ContactAccessor accessor = ContactAccessor.getInstance();

		assertEquals("Anna Berg", accessor.getNameByPhone(cr, "+46 70-123 45 67"));
		// An unknown number gets an empty cursor, so the input comes back unchanged.
		assertEquals("+46 70-000 00 00", accessor.getNameByPhone(cr, "+46 70-000 00 00"));
	}
}
