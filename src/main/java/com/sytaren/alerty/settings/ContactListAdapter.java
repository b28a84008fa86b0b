/*
 * Feeds contact rows to a list inside a ContactsTab, the type its click handlers cast the context
 * to, and draws the round contact avatars those rows show. setItemList replaces the rows and can
 * append placeholder rows with id -1, which getView draws as an add-friend entry. Real rows show
 * name, phone, status icon and online text, and send clicks and long presses back to ContactsTab
 * using the Contact stored in the row's tag. The static getContactPhoto looks up a phone number in
 * the device contacts and loads the stored photo through loadUriBasedPhotos. It then draws that
 * photo, or the contact's initials, into a circular bitmap, optionally with a green reminder dot.
 */
package com.sytaren.alerty.settings;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sytaren.alerty.ContactsTab;

import eu.alerty.enterprise.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

public class ContactListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater;
	private ArrayList<Contact> itemList;

	public ContactListAdapter(Context context) {
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		this.itemList = new ArrayList<Contact>();
	}

	@Override
	public int getCount() {
		return (itemList == null ? 0 : itemList.size());
	}

	@Override
	public Contact getItem(int position) {
		return itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return itemList.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			// Inflating against the parent without attaching gives the row layout params from the
			// list.
			convertView = inflater.inflate(R.layout.list_contact_item, parent, false);
		}

		Contact contact = getItem(position);
		if (contact != null) {
			TextView contactName = (TextView) convertView.findViewById(R.id.TVContactName);
			TextView contactPhone = (TextView) convertView.findViewById(R.id.TVContactPhone);
			TextView contactOnline = (TextView) convertView.findViewById(R.id.TVContactOnline);
			ImageView contactActive = (ImageView) convertView.findViewById(R.id.IBtnContactActive);
			ImageView contactImage = (ImageView) convertView.findViewById(R.id.contact_item_thumbnail);

			// Id -1 marks the placeholders that setItemList appends. Their click opens adding a
			// friend, which requires the context to be a ContactsTab.
			if (contact.getId() == -1) {
				// Placeholder item, opens adding a friend
				contactActive.setVisibility(View.INVISIBLE);
				contactName.setText(context.getString(R.string.friends_biz_empty));
				contactOnline.setVisibility(View.GONE);
				contactPhone.setVisibility(View.GONE);
				// Resource 0 clears any photo left on a recycled row.
				contactImage.setImageResource(0);
				convertView.setLongClickable(false);

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ContactsTab ct = (ContactsTab)context;
						ct.onClickAddFriend();			
					}
				});

			}
			else {
				contactName.setText(contact.getName());
				contactPhone.setText(contact.getPhone());

				switch (contact.getType()) {
				case 0:
					convertView.setLongClickable(true);

					// Status 0, 1 and 2 select the question, accepted and rejected icons; any
					// other status sets no icon.
					switch (contact.getStatus()) {
					case 0: contactActive.setBackgroundResource(R.drawable.contact_question); break;
					case 1: contactActive.setBackgroundResource(R.drawable.contact_accepted); break;
					case 2: contactActive.setBackgroundResource(R.drawable.contact_rejected); break;
					}

					break;

				// Type 1 rows get no status icon and no long-press delete.
				case 1:
					convertView.setLongClickable(false);
					contactActive.setBackground(null);

					break;
				}

				// Only online and offline get fixed English text; any other value uses the
				// contacts_offline string.
				switch (contact.onlineStatus()) {
				case online: 	contactOnline.setText("Online"); 	break;
				case offline: 	contactOnline.setText("Offline"); break;
				default: 	contactOnline.setText(R.string.contacts_offline); break;
				}

				contactOnline.setVisibility(View.VISIBLE);
				contactPhone.setVisibility(View.VISIBLE);
				contactActive.setVisibility(View.VISIBLE);

				// refresh photo
				contactImage.setImageBitmap(getContactPhoto(contact.getPhone(), contact.getName(), context, false));

				// Both listeners read the Contact from the view tag when clicked rather than
				// capturing it. The tag is set below on every bind, so a recycled row acts on the
				// contact it now shows. Any exception in the handler, such as a context that is
				// not a ContactsTab, is ignored.
				convertView.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						try {
							Contact c = (Contact) v.getTag();
							((ContactsTab)context).doDeleteContact(c);
						} catch (Exception e) {}
						return true;
					}
				});

				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							Contact c = (Contact) v.getTag();
							((ContactsTab)context).showContactMenu(c);
						} catch (Exception e) {}
					}
				});
			}

			convertView.setTag(contact);
		}

		return convertView;
	}

	public void setItemList(Contact[] contacts) {
		// Same as the three-argument form but with no placeholders.
		setItemList(contacts, 0, "0");
	}
	
	/**
	 * Placeholders are added only when groupType is "0", one per placeholderCount, after the real
	 * contacts.
	 */
	public void setItemList(Contact[] contacts, int placeholderCount, String groupType) {
		// When contacts is null the list is only cleared; otherwise it is replaced by a copy of
		// the array. Example: 3 contacts, placeholderCount 2 and groupType "0" give 5 rows, the
		// last two with id -1, while groupType "1" gives 3 rows.
		if (itemList != null)
			itemList.clear();
		if (contacts != null)
			itemList = new ArrayList<Contact>(Arrays.asList(contacts));

		if ("0".equals(groupType)) {
			for (int i= 0; i < placeholderCount; i++) {
				Contact item = new Contact();
				item.setId(-1); 	// add Biz item 
				itemList.add(item);
			}
		}
	}

	/**
	 * Returns a new 60dp square bitmap with the avatar clipped to a circle. The photo is used when
	 * the number matches a device contact whose photo loads; otherwise initials are drawn.
	 */
	public static Bitmap getContactPhoto(String phoneNumber, String contactName, Context ct, boolean reminder) {
		Bitmap photo = null;

		Uri uri = getContact(phoneNumber, ct);
		if (uri != null)
			photo = loadUriBasedPhotos(uri, ct);

		// At density 3 the 60dp diameter becomes 180 pixels, which sets the bitmap size, the text
		// position and the ring width.
		int circleDiameter = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, ct.getResources().getDisplayMetrics());
		Bitmap canvasBitmap = Bitmap.createBitmap(circleDiameter, circleDiameter, Bitmap.Config.ARGB_8888);

		if (photo == null) {
			Canvas canvas = new Canvas(canvasBitmap);
			Path clippingPath = new Path();
			clippingPath.addCircle((float) circleDiameter / 2, (float) circleDiameter / 2, (float) circleDiameter / 2, Path.Direction.CW);
			// Clipping keeps the fill, initials and ring inside the circle. The ring stroke is
			// centred on the edge, so only its inner half shows: 9 pixels at a 180-pixel diameter.
			canvas.clipPath(clippingPath);
			canvas.drawColor(0xff9cb1c3);

			Paint paintText = new Paint();
			paintText.setColor(Color.WHITE);
			paintText.setStyle(Style.FILL);
			paintText.setTextAlign(Paint.Align.CENTER);
			// Get the screen's density scale
			float scale = ct.getResources().getDisplayMetrics().density;
			// Convert the dps to pixels, based on density scale
			paintText.setTextSize((int) (28 * scale)  );


			if (contactName != null) {
				// Initials are the first character of each space-separated word, so "red blue
				// green" gives "rbg". Repeated spaces produce empty words, which are skipped.
				String []ss= contactName.split(" ");
				StringBuilder sb= new StringBuilder();

				for (String s: ss) {
					if (s.length() > 0)
						sb.append(s.substring(0, 1));
				}

				// The text is centred horizontally, with its baseline at 65% of the height, for
				// example 117 pixels down in a 180-pixel avatar.
				canvas.drawText(sb.toString(), (float) circleDiameter / 2, 0.65f*circleDiameter, paintText);
			}

			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth((float) circleDiameter/10);

			canvas.drawCircle((float) circleDiameter/2, (float) circleDiameter/2, (float) circleDiameter/2, paintText);
		}
		else {
			Canvas canvas= new Canvas(canvasBitmap);
			Path clippingPath = new Path();
			clippingPath.addCircle((float) circleDiameter / 2, (float) circleDiameter / 2, (float) circleDiameter / 2, Path.Direction.CW);
			canvas.clipPath(clippingPath);

			Paint paintText = new Paint();
			paintText.setColor(Color.WHITE);
			paintText.setStyle(Style.STROKE);
			paintText.setStrokeWidth((float) circleDiameter/10);

			Matrix matrix = new Matrix();
			// Both axes scale by the width, which keeps the aspect ratio. At 180 pixels a 360x480
			// photo becomes 180x240, and the clip cuts off what falls outside the circle.
			matrix.postScale((float)circleDiameter/photo.getWidth(), (float)circleDiameter/photo.getWidth());

			canvas.drawBitmap(photo, matrix, paintText);
			canvas.drawCircle((float) circleDiameter/2, (float) circleDiameter/2, (float) circleDiameter/2, paintText);
			// The loaded photo is needed only for this draw, so it is released here; the bitmap
			// returned is canvasBitmap.
			photo.recycle();
		}

		if (reminder) {

			float v= (float)canvasBitmap.getWidth();
			// For a 180-pixel avatar the dot radius is 30 and the border 6, so the dot's centre
			// sits at 144,144, 36 pixels in from the bottom-right corner.
			float r= v/6;
			float w= v/30;

			Canvas canvas= new Canvas(canvasBitmap);

			// green dot
			Paint paint= new Paint();
			paint.setColor(0xFF00FF00);
			paint.setStyle(Style.FILL);

			canvas.drawCircle(canvasBitmap.getWidth()-r-w, canvasBitmap.getHeight()-r-w, r, paint);

			// white border
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.STROKE);
			paint.setStrokeWidth(w);
			canvas.drawCircle(canvasBitmap.getWidth()-r-w, canvasBitmap.getHeight()-r-w, r, paint);
		}

		return canvasBitmap;
	}


	private static Uri getContact(String phoneNumber, Context context) {
		Uri URIcontact= null;

		try {
			// Only the first matching contact is used, and its id leads to that contact's photo
			// directory.
			Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,	Uri.encode(phoneNumber));
			String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID,};

			Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
			try {
				if (cursor.moveToNext()) {
					String contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
					String contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup._ID));
					Uri contentUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));

					URIcontact= Uri.withAppendedPath(contentUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			// Any failure, including a null cursor, returns a null uri, so the caller draws
			// initials.
			e.printStackTrace();
		}

		return URIcontact;
	}


	private static Bitmap loadUriBasedPhotos(Uri uri, Context context) {
		Bitmap photo= null;
		byte []buffer= new byte[1024];

		try {
			ByteArrayOutputStream outputStream;
			InputStream inputStream;

			String scheme= uri.getScheme();
			// http and https uris are fetched over the network. Other schemes, such as the content
			// uri from getContact, are opened through the content resolver, and a failed
			// connection leaves inputStream null so no photo is loaded.
			if (scheme.equals("http") || scheme.equals("https")) {
				HttpURLConnection connection = (HttpURLConnection)new URL(uri.toString()).openConnection();

				try {
					inputStream = connection.getInputStream();
				} catch (IOException e) {
					connection.disconnect();
					inputStream= null;
				}
			} else {
				inputStream= context.getContentResolver().openInputStream(uri);
			}

			if (inputStream != null) {
				outputStream= new ByteArrayOutputStream();

				try {
					int length;
					// The whole image is buffered in memory before decoding. The 1024-byte buffer
					// is only the copy chunk and is then replaced by the full bytes.
					while ((length= inputStream.read(buffer)) != -1) {
						outputStream.write(buffer, 0, length);
					}
				}
				finally {
					inputStream.close();
				}

				buffer= outputStream.toByteArray();
				photo= BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
			}
		}

		catch (Exception | OutOfMemoryError e) {}

		// Stays null if no stream opened, the bytes do not decode, or any exception or
		// OutOfMemoryError occurred.
		return photo;
	}


}
