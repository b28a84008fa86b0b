/*
 * Decodes one framed message from a server byte stream and applies it to local settings, the app
 * database, system events or the UI. parseCommand reads a command code and a payload length, both
 * little-endian, and switches on the code; multi-byte numbers in the payload are byte-reversed the
 * same way, and strings are zero-terminated UTF-8. Most record types are padded to a 4-byte
 * boundary, so each case counts the bytes it has consumed and reads filler bytes until that count
 * is a multiple of four. Settings and database writes run on the thread calling parseCommand,
 * while screen changes are posted to the handler. allocate and store bound every string buffer by
 * the payload length, so a negative length or an overlong string ends parsing with an IOException.
 */
package com.sytaren.alerty.comm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Pair;

import com.sytaren.alerty.AlertScreenPS;
import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.L;
import com.sytaren.alerty.PrefManager;
import com.sytaren.alerty.SignInActivity;
import com.sytaren.alerty.StartActivity;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.settings.Contact;
import com.sytaren.alerty.settings.WifiAp;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.contactaccessors.ContactAccessor;
import com.peldevo.library.utils.SysTools;
import com.peldevo.library.utils.YWLog;

import eu.alerty.enterprise.R;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The thread that decodes commands; parseCommand is protected, so a subclass that owns the input
 * stream can pass it one message at a time.
 */
public class GenericCommThread extends Thread
{
    /**
     * Settings singleton fetched from the activity in the constructor; user id, names, phone,
     * invitation count and contact limit are written into it.
     */
    private AlertySettingsMgr settingsMgr = null;
	
    /**
     * Screen that receives results; some posted runnables check it for null before use, and others
     * use it directly.
     */
    protected DialogActivity dialogActivity = null;
    /**
     * Every Runnable built in this class is posted here, so UI work runs on the handler's thread
     * rather than on the parsing thread.
     */
    private Handler handler;
    
    public GenericCommThread(DialogActivity dialogActivity, Handler handler)
    {
        settingsMgr = AlertySettingsMgr.getInstance(dialogActivity);
        this.dialogActivity = dialogActivity;
        
        // The no-argument Handler binds to the Looper of the constructing thread, so without a
        // supplied handler the constructor must run on a thread that has a Looper, such as the
        // main thread.
        if (handler != null)
        	this.handler = handler;
        else
        	this.handler = new Handler();
    }

    /**
     * Reads the 8-byte header and then the payload, switching on the command code. To keep the
     * next header at the right offset, a case has to consume its record bytes together with their
     * padding; the user-settings case and the default case use skip to drop whatever they did not
     * read.
     */
    protected void parseCommand(DataInputStream in) throws IOException
    {
    	// readInt is big-endian, so reverseBytes gives the little-endian value; the bytes 01 00 00
    	// 00 read as 0x01000000, which reverses to 1.
    	int command = Integer.reverseBytes(in.readInt());
    	int datalen = Integer.reverseBytes(in.readInt());
    	
    	// Rejected here before any buffer is sized from it.
    	if (datalen < 0)
    		throw new IOException("Invalid payload length: " + datalen);
    	
    	L.l("Alerty", "command: " + command);
    	
    	switch (command) {
    	// Layout: four flag bytes, of which only the second (premium) is used, three ints, then
    	// the full name, general info and user name strings, then an optional tail.
    	case 1: // user settings
    		in.readByte();
    		boolean isPremium = in.readByte() != 0 ? true : false;
    		AlertScreenPS.getDatabase().updateSettingsPremium(isPremium);
    		in.readByte();
    		in.readByte();
    		
    		int userid = Integer.reverseBytes(in.readInt());
    		int sexvalue = Integer.reverseBytes(in.readInt());
    		int age = Integer.reverseBytes(in.readInt());
    		// Payload left after the 16 fixed bytes (4 flags plus 3 ints); it caps every string
    		// buffer in this case and, through allocate, must not be negative.
    		int len = datalen - 16;
    		byte[] buff = allocate(len);
    		
    		int i = 0;
    		byte b;
    		while ((b = in.readByte()) != 0) {
    			i = store(buff, i, b);
    		}
    		// The increment after building the string makes i count the terminator, so i is the
    		// number of bytes consumed, not the string length.
    		String fullname = new String(buff, 0, i, StandardCharsets.UTF_8); ++i;
    		
    		buff = new byte[len];
    		int j = 0;
    		while ((b = in.readByte()) != 0) {
    			j = store(buff, j, b);
    		}
    		String general = new String(buff, 0, j, StandardCharsets.UTF_8); ++j;
    		buff = new byte[len];
    		
    		int k = 0;
    		String username = null;
    		
    		while ((b = in.readByte()) != 0) {
    			k = store(buff, k, b);
    		}
    		username = new String(buff, 0, k, StandardCharsets.UTF_8); ++k;
    		// total length of the three strings including terminators
    		k += i + j;
    		
    		// More than 3 bytes left after the three strings means the tail is present. For
    		// example, len 40 and k 30 leave 10 bytes, so the phone, padding and invitation count
    		// are read.
    		if (len-k > 3) {
    			int l = 0;
	    		// The extra user-name string is expected only for the business app type; otherwise
	    		// l stays 0 and the first tail string read is the phone number.
	    		if (settingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS) {
	    			buff = new byte[len - k];
	    			while ((b = in.readByte()) != 0) {
	    				l = store(buff, l, b);
	    			}
	    			String usersettings_user_name = new String(buff, 0, l, StandardCharsets.UTF_8); ++l;
	    			settingsMgr.setUserName(usersettings_user_name);
	    		}
	    		
	    		int m = 0;
    			buff = new byte[len];
    			while ((b = in.readByte()) != 0) {
    				m = store(buff, m, b);
    			}
    			// Adds the phone bytes plus their terminator, so l now counts every tail byte read
    			// so far.
    			l += m + 1;
    			String phoneNumberString = new String(buff, 0, m, StandardCharsets.UTF_8);
    			settingsMgr.setUserPhoneNumber(phoneNumberString);
    			
    			// Pads on k + l; the 16 fixed bytes are a multiple of four, so this aligns the
    			// whole payload. With k 30 and l 11 the sum is 41, so 3 filler bytes are read,
    			// giving 44.
    			while (((k + l) % 4) != 0) {
    				b = in.readByte();
    				++l;
    			}
    			
    			settingsMgr.setInvitationCount(Integer.reverseBytes(in.readInt()));
    			// k now also covers the tail and the 4-byte invitation count, so the skip below
    			// only drops bytes that were not parsed.
    			k += l + 4;
    		}
    		AlertScreenPS.getDatabase().updateSettingsUserID(userid);
    		
    		settingsMgr.setUserID(userid);
    		settingsMgr.setString("usersettings_full_name", fullname); 
    		settingsMgr.setString("usersettings_age", age == 0 ? "" : String.valueOf(age));
    		settingsMgr.setString("usersettings_general_info", general);
    		// Swaps the wire codes 1 and 2 and keeps 0, so a value of 1 is stored as 2 and then
    		// indexes the sexvalues array.
    		sexvalue = sexvalue == 0 ? 0 : 3 - sexvalue;
    		settingsMgr.setInt("usersettings_sexvalue", sexvalue);
    		String[] stringArray = dialogActivity.getResources().getStringArray(R.array.sexvalues);
    		settingsMgr.setString("usersettings_sex", stringArray[sexvalue]);
    		settingsMgr.setFirstRun(false);
    		AlertScreenPS.getDatabase().updateSettingsUserName(username);
    		
    		// Bytes still unread are the payload minus the 16 fixed bytes and the k bytes parsed;
    		// for example datalen 60 with k 41 skips 3 bytes.
    		datalen -= 16 + k;
    		in.skip(datalen);
    		break;
    	// The table is cleared and rebuilt from records of two doubles and two ints (24 bytes), a
    	// name, three flag bytes and padding.
    	case 2: // alert points
    		AlertScreenPS.getDatabase().removeAlertPoints();
    		for (int pos = 0; pos < datalen;) {
    			int c;
    			
    			double latitude = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
    			double longitude = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
    			int radius = Integer.reverseBytes(in.readInt());
    			int id = Integer.reverseBytes(in.readInt());
    			// Name buffer capped by the payload minus the 24 fixed bytes of the record.
    			buff = allocate(datalen - 24);
    			
    			c = 0;
    			while ((b = in.readByte()) != 0) {
    				c = store(buff, c, b);
    			}
    			
    			boolean notify_on_left = in.readByte() != 0 ? true : false;
    			boolean notify_on_enter = in.readByte() != 0 ? true : false;
    			boolean notify_on_alert = in.readByte() != 0 ? true : false;
    			
    			// The post-increment in the String argument makes c count the terminator after the
    			// name is built.
    			AlertScreenPS.getDatabase().insertAlertPoint(id, latitude, longitude, radius, notify_on_left,
    					notify_on_enter, new String(buff, 0, c++, StandardCharsets.UTF_8),  notify_on_alert);
    			
    			// 27 is the 24 fixed bytes plus the 3 flags, so the record end is aligned relative
    			// to the payload start. At pos 0, a 5-byte name gives c 6 and 33, so 3 filler
    			// bytes follow and pos advances by 36.
    			while (((pos + c + 27) % 4) != 0) {
    				b = in.readByte();
    				++c;
    			}
    			
    			pos += 27 + c;
    		}
    		break;
    	// The table is cleared, then each record is id, point count and two flags (10 bytes), a
    	// name, padding, and then the points as 16-byte latitude and longitude pairs.
    	case 3: // alert regions
    		AlertScreenPS.getDatabase().removeAlertRegions();
    		for (int pos = 0; pos < datalen;) {
    			int id, c;
    			double latitude, longitude;
    			
    			id = Integer.reverseBytes(in.readInt());
    			int points = Integer.reverseBytes(in.readInt());
    			boolean notify_on_left = in.readByte() != 0 ? true : false;
    			boolean notify_on_enter = in.readByte() != 0 ? true : false;
    			buff = allocate(datalen - 10);
    			c = 0;
    			
    			while ((b = in.readByte()) != 0) {
    				c = store(buff, c, b);
    			}
    			// Counts the terminator before aligning.
    			++c;
    			
    			// Aligns the header and name of the record before the point list, measured from
    			// the start of the payload.
    			while (((pos + c + 10) % 4) != 0) {
    				b = in.readByte();
    				++c;
    			}
    			
    			pos += 10 + c;
    			// Parallel lists: entry idx of each list holds one polygon vertex.
    			List<Double> latList = new ArrayList<>();
    			List<Double> longList = new ArrayList<>();
    			for (int idx = 0; idx < points; idx++) {
    				latitude = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
    				longitude = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
                    latList.add(latitude);
                    longList.add(longitude);
    		    	pos += 16;
    		    }
    			AlertScreenPS.getDatabase().insertAlertRegion(id, new String(buff, 0, c - 1, StandardCharsets.UTF_8), notify_on_left, notify_on_enter, latList, longList);
    		}
    		break;
    	// The table is cleared, then each record is a name, two flags, padding, 40 fixed bytes,
    	// then address, city and country strings, and final padding; pos2 counts the bytes of the
    	// current record.
    	case 4: // people
    		AlertScreenPS.getDatabase().removePeople();
    		for (int pos = 0; pos < datalen;) {
    			String userName, country;
    			int c, pos2 = 0;
    			
    			c = 0;
    			buff = allocate(datalen - 10);
    			while ((b = in.readByte()) != 0) {
    				c = store(buff, c, b);
    			}
    			
    			userName = new String(buff, 0, c, StandardCharsets.UTF_8); ++c;
    			boolean displayed_in_list = in.readByte() != 0 ? true : false;
    			boolean displayed_on_map = in.readByte() != 0 ? true : false;
    			// Name bytes with terminator plus the two flag bytes.
    			pos2 += c + 2;
    			// Aligns to the record start; pos is a multiple of four at that point.
    			while ((pos2 % 4) != 0) {
    				b = in.readByte();
    				++pos2;
    			}
    			
    			double latitude = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
    			double longitude = Double.longBitsToDouble(Long.reverseBytes(in.readLong()));
    			int status = Integer.reverseBytes(in.readInt());
    			int battery = Integer.reverseBytes(in.readInt());
    			int signal = Integer.reverseBytes(in.readInt());
    			int friendId = Integer.reverseBytes(in.readInt());
    			int accuracy = Integer.reverseBytes(in.readInt());
    			int ago = Integer.reverseBytes(in.readInt());
    			
    			c = 0;
    			buff = new byte[datalen];
    			String address = null;
    			String city = null;
    			
    			while ((b = in.readByte()) != 0) {
    				c = store(buff, c, b);
    				// pos2 is advanced per string byte and once more for each terminator, because
    				// only pos2 drives the final padding.
    				++pos2;
    			} ++pos2;
    			address = new String(buff, 0, c, StandardCharsets.UTF_8);
    			c = 0;
    			buff = new byte[datalen];
    			while ((b = in.readByte()) != 0) {
    				c = store(buff, c, b);
    				++pos2;
    			} ++pos2;
    			
    			city = new String(buff, 0, c, StandardCharsets.UTF_8);
    			c = 0;
    			
    			buff = new byte[datalen];
    			while ((b = in.readByte()) != 0) {
    				c = store(buff, c, b);
    				++pos2;
    			} ++pos2;
    			
    			country = new String(buff, 0, c, StandardCharsets.UTF_8);
    			
    			YWLog.d(toString(), "-----------------");
    			YWLog.d(toString(), "userName " + userName);
    			YWLog.d(toString(), "accuracy " + accuracy);
    			YWLog.d(toString(), "ago " + ago);
    			YWLog.d(toString(), "address " + address);
    			YWLog.d(toString(), "city " + city);
    			YWLog.d(toString(), "country " + country);
    			YWLog.d(toString(), "-----------------");
    			
    			AlertScreenPS.getDatabase()
    				.insertFriend(friendId, latitude, longitude, userName,
    						displayed_in_list, status, battery, signal,
    						displayed_on_map, accuracy, ago, address, city, country);
    			
    			// The 40 fixed bytes are not yet in pos2, but since 40 is a multiple of four,
    			// leaving them out does not change the padding.
    			while ((pos2 % 4) != 0) {
    				b = in.readByte();
    				++pos2;
    			}
    			
    			// Two doubles and six ints make 16 + 24 = 40 bytes, written as 8 * 5.
    			pos2 += (8 * 5);
    			pos += pos2;
    		}
    		break;
    	// No payload is read; the user id is reset to -1 and the start screen is opened, both on
    	// the handler thread.
    	case 6: // registration required
    		YWLog.e("Syncron", "RegistrateSTART");
    		
    		handler.post(new Runnable() {
  				public void run() {
  					AlertySettingsMgr.getInstance(dialogActivity).setUserID(-1);
  					Intent startActivityIntent = new Intent(dialogActivity, StartActivity.class);
  					
  					dialogActivity.startActivity(startActivityIntent);
  				}
  			});
    		break;
    	case 7: // registration failed
    		// One int error code, passed to the screen through registrationFailed.
    		int errorCode = Integer.reverseBytes(in.readInt());
    		
    		registrationFailed(errorCode);
    		break;
        case 8: // registration succeeded
        	// Payload holds the user name and optionally a company string, both zero-terminated.
        	buff = new byte[datalen];
			k = 0;
			
			while ((b = in.readByte()) != 0) {
				k = store(buff, k, b);
			}
			
			String usernm = new String(buff, 0, k, StandardCharsets.UTF_8);
			String company = "";
			
			// A payload longer than the user name's character count is taken to mean that the
			// company string follows.
			if (datalen > usernm.length()) {
	            buff = new byte[datalen];
	            k = 0;
	            while ((b = in.readByte()) != 0) {
	            	k = store(buff, k, b);
	            }
	            
	            company = new String(buff, 0, k, StandardCharsets.UTF_8);
			}
			
			settingsMgr.setUserName(usernm);
			// The user id is the numeric part after the first four characters, so "abcd1234"
			// stores 1234; a non-numeric remainder makes Integer.valueOf throw
			// NumberFormatException.
			settingsMgr.setUserID(Integer.valueOf(usernm.substring(4)));
			((AlertyApplication)AlertScreenPS.getInstance().getApplicationContext()).getDbManager().updateSettingsUserName(company);
            
    		// A sign-in screen moves on to synchronisation, and any other screen shows the
    		// name-change success dialog.
    		handler.post(new Runnable() {
    			public void run() {
    				if (dialogActivity != null)
    				{
    					if (dialogActivity instanceof SignInActivity)
    						((SignInActivity)dialogActivity).runSynchronThread();
    					else
    						dialogActivity.doShowNameChangeSuccessfulDialog();
    				}
    			}

    		});
    		break;
    	case 9: // payload is read and discarded
    		int usrid = Integer.reverseBytes(in.readInt());
			// allocate rejects a payload shorter than the 4-byte user id, since datalen - 4 would
			// then be negative.
			byte[] sb = allocate(datalen-4);
    		in.readFully(sb);
    		
    		for (k = 0; k < datalen-4; ++k) {
    			if (sb[k] == 0)
    				break;
    		}
    		
    		handler.post(new Runnable() {
    			public void run() {
    				AlertScreenPS.getInstance();
    			}
    		});
    		
    		break;
    	case 11: // alert point users
    		AlertScreenPS.getDatabase().removeAlertPointUsers();
    		// Each entry is two ints, 8 bytes, so the position grows by 8 until the payload is
    		// covered.
    		for (int pos = 0; pos < datalen; pos += 8) {
    			int pointId = Integer.reverseBytes(in.readInt());
    			int userId = Integer.reverseBytes(in.readInt());
    			AlertScreenPS.getDatabase().insertAlertPointUser(pointId, userId);
    		}
    		break;
    	case 12: // alert region users
    		AlertScreenPS.getDatabase().removeAlertRegionUsers();
    		// Same 8-byte pair layout as the alert point users, for regions.
    		for (int pos = 0; pos < datalen; pos += 8) {
    			int regionId = Integer.reverseBytes(in.readInt());
    			int userId = Integer.reverseBytes(in.readInt());
    			AlertScreenPS.getDatabase().insertAlertRegionUser(regionId, userId);
    		}
    		break;
    	case 13:
    		handler.post(new Runnable() {
    			public void run() {
    			}
    		});
    		break;
    	case 16: // alert was accepted
    		// Outside discrete mode the phone vibrates for 5000 ms and the whole payload, with no
    		// terminator parsing, is shown as the accepting user's name.
    		if (settingsMgr.getIsDiscreteMode() == false) {
				Vibrator vibrator = (Vibrator) AlertScreenPS.getInstance().getSystemService(Context.VIBRATOR_SERVICE);         
                vibrator.vibrate(5000);
    			
				buff = new byte[datalen];
				in.readFully(buff);
				final String userName = new String(buff, StandardCharsets.UTF_8);
				
				handler.post(new Runnable() {
	    			public void run() {
				        if (dialogActivity != null)
	    				{
	    					dialogActivity.getAlertWasAcceptedDialog(userName).show();
	    				}
	    			}
	    		});
    		} else {
    			// In discrete mode the payload is still read in full so the next header starts at
    			// the right byte.
    			in.readFully(new byte[datalen]);
    		}
    		break;
    	case 18:
    		break;
    	case 20: // company contacts limit
    		// Stores the limit, then trims stored contacts down to it, one entry of the active
    		// group at a time.
    		int companyContactsMax = Integer.reverseBytes(in.readInt());
    		settingsMgr.setCompanyContactMax(companyContactsMax);
    		final int maxContacts = companyContactsMax;
    		int group_id = PrefManager.getInstance(null).getInt("active_group_id");
    		DatabaseManager dbManager = ((AlertyApplication)AlertScreenPS.getInstance().getApplicationContext()).getDbManager();
    		
    		// If the removed entry still belongs to another group the contact is kept and the
    		// count does not drop, so the loop goes on with the next first entry of the active
    		// group.
    		while (dbManager.getContactCount() > maxContacts) {
    			Contact[] groupContacts = dbManager.getAllGroupEntry(group_id);
                
    			// Without this exit an empty active group would leave the count unchanged and the
    			// loop would never end.
    			if (groupContacts.length == 0) 
    				break;
    			
                Contact destroyedContact = groupContacts[0];
                dbManager.delGroupEntry(""+group_id, ""+destroyedContact.getPhone(), ""+destroyedContact.getType());
                
                if (!dbManager.hasGroupEntry(destroyedContact.getPhone(), ""+destroyedContact.getType()))
                {
                    // The contact is deleted only once it is in no group, and an invitation
                    // request with c=-1 is then sent to the server synchronously on this thread.
                    dbManager.delContact(destroyedContact.getId());
                    
                    String phoneNumberContact = HttpHelper.getUtf8Encoded(destroyedContact.getPhone());
                    String contactName = HttpHelper.getUtf8Encoded(destroyedContact.getName());
                    String userName = HttpHelper.getUtf8Encoded(settingsMgr.getUserName());

                    String postStr = String.format(
                    		URIConstantsPS.ALERTY_URL + "/ws/sendinvitation.php?c=%d&p=%s&userid=%d&u=%s&n=%s&lang=%s", 
                    			-1, phoneNumberContact, settingsMgr.getUserID(), userName, contactName, SysTools.getCurrentLanguageCode());
                    HttpHelper.getStringFromURL(postStr);
                }
            }
    		break;
    	case 22: // ICE contacts
    		DatabaseManager localDBManager = ((AlertyApplication)AlertScreenPS.getInstance().getApplicationContext()).getDbManager();
    		// Flat list of strings; every three consecutive entries form one contact.
    		ArrayList<String> c = new ArrayList<>();
    		
    		// byte count starts after the leading count field
    		k = 4;
            // Record count; each record is three zero-terminated strings, so count 2 means 6
            // strings are read.
            len = Integer.reverseBytes(in.readInt());
            int n = 0;
            while (n < (len * 3)) {
            	i = 0;
        		buff = new byte[datalen];
        		
        		while ((b = in.readByte()) != 0) {
        			i = store(buff, i, b);
        		} k += i;
        		
                String e = new String(buff, 0, i, StandardCharsets.UTF_8);
                c.add(e);
                // k counts the terminator; it started at 4 for the count field, which is a
                // multiple of four and so does not shift the padding.
                ++k;
                ++n;
            }
            // Within each triple the order is phone, name, relation.
            for (i = 0; i < (c.size()); i += 3) {
            	Contact ice = new Contact();
                ice.setName(c.get(i + 1));
                ice.setPhone(c.get(i));
                ice.setRelation(c.get(i + 2));
                
                // Contacts already stored are skipped, so repeated messages add no duplicates.
                if (!localDBManager.hasICEContact(ice)) {
                	localDBManager.addICEContact(ice);
                }
            }
            // Padding comes once after all the strings, not after each record.
            while ((k % 4) != 0) {
            	b = in.readByte();
                ++k;
            }
            break;
    	case 23:
    		AlertySysEventMgr.getInstance().sendMsg(AlertySysEventMgr.FOLLOW_ME_START);
    		break;
    	case 24: // current alert
    	    // Two ints, then the message, session, token and user strings, then padding.
    	    int id = Integer.reverseBytes(in.readInt());
    	    int userId = Integer.reverseBytes(in.readInt());
            
            k = 0;
            buff = new byte[datalen];
            
            while ((b = in.readByte()) != 0) {
                k = store(buff, k, b);
            }
            String msg = new String(buff, 0, k, StandardCharsets.UTF_8); ++k;
            
            j = 0;
            buff = new byte[datalen];
            
            while ((b = in.readByte()) != 0) {
                j = store(buff, j, b);
            }
            String session = new String(buff, 0, j, StandardCharsets.UTF_8); ++j;
            
            i = 0;
            buff = new byte[datalen];
            
            while ((b = in.readByte()) != 0) {
                i = store(buff, i, b);
            }
            String token = new String(buff, 0, i, StandardCharsets.UTF_8); ++i;
            // i now totals the bytes of the first three strings, terminators included; the user
            // string is added next.
            i += k + j;
            
            k = 0;
            buff = new byte[datalen];
            
            while ((b = in.readByte()) != 0) {
                k = store(buff, k, b);
            }
            String user = new String(buff, 0, k, StandardCharsets.UTF_8); ++k;
            i += k;
            
            // Only the string bytes are counted; the two leading ints take 8 bytes and do not
            // change the alignment.
            while ((i % 4) != 0) {
                b = in.readByte();
                ++i;
            }
            // Final copies let the anonymous Runnable capture values held in reused variables.
            final int f_id = id;
            final int f_userId = userId;
            final String f_msg = msg;
            final String f_session = session;
            final String f_token = token;
            final String f_user = user;
            
    		handler.post(new Runnable() {
    			public void run() {
    			    AlertScreenPS.getInstance().setCurrentAlert(f_id, f_userId, f_msg, f_session, f_token, f_user);
    			}
    		});
    	    break;
    	case 25: // company Wi-Fi access points
    	    // Company access points are deleted first, then rebuilt from a count and records of
    	    // five strings, padding and an int map id.
    	    DatabaseManager dbManager2 = ((AlertyApplication)AlertScreenPS.getInstance().getApplicationContext()).getDbManager();
    	    dbManager2.delAllCompanyWifiAps();
    	    
    	    int len2 = Integer.reverseBytes(in.readInt());
            
            int i2 = 0;
            int k2 = 0;
            
            // Stops after the announced count or once the counted string bytes reach the payload
            // length.
            while (k2 < len2 && i2 < datalen) {
                String bssid = parseString(in, datalen);
                String name = parseString(in, datalen);
                String info = parseString(in, datalen);
                String latitude = parseString(in, datalen);
                String longitude = parseString(in, datalen);
                
                // On Android getBytes uses UTF-8, so these lengths match the bytes read from the
                // wire; the +1 counts each terminator.
                i2 += bssid.getBytes().length+1;
                i2 += name.getBytes().length+1;
                i2 += info.getBytes().length+1;
                i2 += latitude.getBytes().length+1;
                i2 += longitude.getBytes().length+1;
                
                // The count field and the map int are 4 bytes each, so only the string bytes
                // decide the padding.
                while((i2 % 4) != 0) {
                    i2++;
                    b = in.readByte();
                }
                
                int map = Integer.reverseBytes(in.readInt());
                
                WifiAp wifiAp = new WifiAp();
                // The BSSID is lowercased for both storage and the duplicate check, so entries
                // differing only in case are added once.
                wifiAp.setBssid(bssid.toLowerCase());
                wifiAp.setName(name);
                wifiAp.setInfo(info);
                wifiAp.setType(1);
                // Coordinates arrive as text; malformed text makes Float.parseFloat throw
                // NumberFormatException.
                wifiAp.setLocationLat(Float.parseFloat(latitude));
                wifiAp.setLocationLon(Float.parseFloat(longitude));
                wifiAp.setMap(map);

                if (!dbManager2.hasWifiApByBSSID(bssid.toLowerCase()))
                    dbManager2.addWifiAp(wifiAp);
                
                k2++;
            }
            while ((i2 % 4) != 0) {
                i2++;
                b = in.readByte();
            }
    	    break;
    	case 26: // alert message
    	    String alertMessage = parseString(in, datalen);
            
            // A 4-byte message like "Help" gives 5 bytes with its terminator, so 3 filler bytes
            // are read.
            i2 = alertMessage.getBytes().length+1;

            while ((i2 % 4) != 0) {
                i2++;
                b = in.readByte();
            }
            AlertySysEventMgr.getInstance().sendMsg(AlertySysEventMgr.FOLLOW_ME_START, alertMessage);
    	    break;
    	case 27: // alert category
    	    // Category index, then the category text and padding; they are passed on together as a
    	    // Pair.
    	    final int categoryIndex = Integer.reverseBytes(in.readInt());
            
            String categoryText = parseString(in, datalen);
            // Only the text and its terminator count here, because the leading index takes exactly
            // 4 bytes.
            k = categoryText.getBytes().length+1;
            
            while ((k % 4) != 0) {
                k++;
                b = in.readByte();
            }
            Pair<Integer,String> categoryData = new Pair<>(categoryIndex, categoryText);
            AlertySysEventMgr.getInstance().sendMsg(AlertySysEventMgr.FOLLOW_ME_RECEIVED, categoryData);
    	    break;
    	case 29: // contacts of all user groups
            ArrayList<Contact> tempCarr = new ArrayList<>();
            ContactAccessor accessor = ContactAccessor.getInstance();
            // Number of records; each is a coded phone string, a name string, and two status
            // bytes.
            int len3 = Integer.reverseBytes(in.readInt());
            
            int k3 = 0;
            int pos3 = 0;
            while (k3 < len3) {
                i = 0;
            	buff = new byte[datalen];
            	
            	while ((b = in.readByte()) != 0)
            		i = store(buff, i, b);
            	
            	pos3 += i + 1;
                String contactPhone = new String(buff, 0, i, StandardCharsets.UTF_8);
                j = 0;
                
                buff = new byte[datalen];
                while ((b = in.readByte()) != 0)
                	j = store(buff, j, b);
                
                pos3 += j + 1;
                byte pos_transmit = in.readByte();
                ++pos3;
                byte pos_type_of_last = in.readByte();
                ++pos3;
                
                // An empty first string stops reading any further records.
                if (i < 1) 
                	break;
                
                // Strings of two characters or fewer are skipped but still count as a record; for
                // "12555" the type is "1", the status "2" and the phone "555".
                if (contactPhone.length() > 2) {
                    // first char is the type, second the status, the rest the phone number
                    String contactType = contactPhone.substring(0,1);
                    String contactStatus = contactPhone.substring(1,2);
                    contactPhone = contactPhone.substring(2);
                    String contactName = new String(buff, 0, j, StandardCharsets.UTF_8);
                    // An empty name is looked up in the device contacts by phone, or set to the
                    // phone when no screen instance exists; any exception leaves it empty.
                    if (contactName.length() == 0) {
                        try {
                            if (AlertScreenPS.getInstance() != null) {
                            	contactName = accessor.getNameByPhone(AlertScreenPS.getInstance().getContentResolver(), contactPhone);
                            }
                            else {
                            	contactName = contactPhone;
                            }
                        } catch (Exception e) {}
                    }
                    Contact contact = new Contact();
                    contact.setPhone(contactPhone);
                    contact.setName(contactName);
                    contact.setStatus(Integer.parseInt(contactStatus));
                    contact.setType(Integer.parseInt(contactType));
                    contact.setOnline(pos_transmit);
                    contact.setLastPosition(pos_type_of_last);
                    tempCarr.add(contact);
                }
                k3++;
            }
            DatabaseManager dbManager3 = ((AlertyApplication) AlertScreenPS.getInstance()
                    .getApplicationContext()).getDbManager();
            // Contacts are replaced while holding the manager's lock, so code that synchronises on
            // the same object never sees the table half rebuilt.
            synchronized (dbManager3) {
                dbManager3.delAllContacts();
                for (i = 0; i < tempCarr.size(); i++) {
                    Contact tempCont = tempCarr.get(i);
                    dbManager3.addContact(tempCont);
                }
                // With no groups yet, the active group id is set to 2 and two groups are added;
                // type 1 contacts get entries under group "1" and all others under "2".
                if (dbManager3.getGroupCount() == 0) {
                    PrefManager.getInstance(null).setInt("active_group_id", 2);
                    dbManager3.addGroup(dialogActivity.getString(R.string.contacts_company_group), "1");
                    dbManager3.addGroup(dialogActivity.getString(R.string.contacts_default), "0");
                    if (tempCarr.size() > 0) {
                        for (i = 0; i < tempCarr.size(); i++) {
                            Contact tempCont = tempCarr.get(i);
                            if (tempCont.getType() == 1) {
                                dbManager3.addGroupEntry("1", ""+tempCont.getPhone(), ""+tempCont.getType());
                            } else {
                                dbManager3.addGroupEntry("2", ""+tempCont.getPhone(), ""+tempCont.getType());
                            }
                        }
                    }
                } else if (tempCarr.size() > 0) {
                    // With groups already present, only entries that are still missing are added,
                    // using the same type-to-group rule.
                    for (i = 0; i < tempCarr.size(); i++) {
                        Contact tempCont = tempCarr.get(i);
                        if (tempCont.getType() == 1) {
                            if (!dbManager3.hasGroupEntry(tempCont.getPhone(), ""+tempCont.getType())) {
                                dbManager3.addGroupEntry("1", ""+tempCont.getPhone(), ""+tempCont.getType());
                            }
                        } else {
                            if (!dbManager3.hasGroupEntry(tempCont.getPhone(), ""+tempCont.getType())) {
                                dbManager3.addGroupEntry("2", ""+tempCont.getPhone(), ""+tempCont.getType());
                            }
                        }
                    }
                }
            }
            AlertySysEventMgr.getInstance().sendMsg(AlertySysEventMgr.FRIEND_REQ_ACCEPTED);
            // The count field is 4 bytes, so pos3 alone, the record bytes, decides the padding.
            while ((pos3 % 4) != 0) {
                pos3++;
                b = in.readByte();
            }
    	    break;
        default:
        	// Unknown commands have their payload skipped so that the next header can be read.
        	in.skip(datalen);
            break;
        }
    }

    /**
     * Tells the screen, on the handler's thread, that the registration failed with this error code.
     */
    protected void registrationFailed(final int eCode) {
        handler.post(new Runnable() {
            public void run() {
                if (dialogActivity != null)
                {
                    // A sign-in screen shows the registration error, and any other screen shows
                    // the name-change failure dialog.
                    if (dialogActivity instanceof SignInActivity)
                        dialogActivity.doRegistrationError(eCode);
                    else
                        dialogActivity.doShowNameChangeFailedDialog(eCode);
                }
            }
        });
    }

    /**
     * Reads one zero-terminated UTF-8 string into a buffer sized by len; the terminator is
     * consumed but not returned, so callers add 1 when counting bytes for padding.
     */
    private String parseString(DataInputStream in, int len) throws IOException {
        byte b;
        int i = 0;
        byte[] buff = allocate(len);
        
        while ((b = in.readByte()) != 0) {
            i = store(buff, i, b);
        }
        return new String(buff, 0, i, StandardCharsets.UTF_8);
    }

    private static byte[] allocate(int size) throws IOException {
        // Turns a negative size, such as datalen minus a fixed part larger than the payload, into
        // an IOException instead of NegativeArraySizeException.
        if (size < 0)
            throw new IOException("Invalid payload length: " + size);
        return new byte[size];
    }

    private static int store(byte[] buff, int idx, byte b) throws IOException {
        // Writing past the buffer becomes an IOException rather than
        // ArrayIndexOutOfBoundsException; the returned value is the next free index, which equals
        // the string length once the terminator is reached.
        if (idx < 0 || idx >= buff.length)
            throw new IOException("String exceeds payload length");
        buff[idx] = b;
        return idx + 1;
    }
}
