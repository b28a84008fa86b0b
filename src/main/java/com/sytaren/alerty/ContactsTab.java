/*
 * Runs the contacts screen: a three-page flipper shows the active group, the list of groups for
 * editing, and the contacts of one chosen group, all read from the local database through the
 * application's database manager. A contact picked from the phone book is normalised, checked, and
 * then registered with a web service by a worker thread; on a reply it is stored in the chosen
 * group and a sync thread is started. Deletes run in AsyncTasks, and the server is told when a
 * contact is left in no group. The fields active_group and selected_group, together with the
 * selected state of the edit button, decide which group an add or delete targets. One progress
 * dialog field is shared by every background step.
 */
package com.sytaren.alerty;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;

import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AlertySysEventMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.comm.ContactModel;
import com.sytaren.alerty.comm.DialogActivity;
import com.sytaren.alerty.comm.FollowMeThread;
import com.sytaren.alerty.comm.SynchronThread;
import com.sytaren.alerty.comm.UrlShortenerThread;
import com.sytaren.alerty.comm.URIConstantsPS;
import com.sytaren.alerty.database.DatabaseManager;
import com.sytaren.alerty.settings.Contact;
import com.sytaren.alerty.settings.ContactListAdapter;
import com.sytaren.alerty.settings.Group;
import com.sytaren.alerty.settings.GroupListAdapter;
import com.peldevo.library.comm.HttpHelper;
import com.peldevo.library.contactaccessors.ContactAccessor;
import com.peldevo.library.syseventmsg.SysEventMgr;
import com.peldevo.library.utils.DialogTools;
import com.peldevo.library.utils.SysLog;
import com.peldevo.library.utils.SysTools;

import eu.alerty.enterprise.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Response;

/*
Contacts screen, the flipper shows:
	child 0:	the active group with its contacts (and the company contacts)
	child 1:	all groups, in edit mode
	child 2:	the contacts of the selected group
 */
public class ContactsTab extends DialogActivity implements SysEventMgr.OnEventListener {

	private AlertySettingsMgr settingsMgr = null;
	private DatabaseManager dbManager=null;
	private SysLog sysLog = null;
	private ProgressDialog progressDialog=null;

	private ContactListAdapter 	companyListAdapter 		= null;
	private ContactListAdapter 	contactListAdapter 		= null;
	private ContactListAdapter 	activeContactListAdapter= null;
	private GroupListAdapter 	groupListAdapter		= null;
	private final ContactAccessor mContactAccessor 		= ContactAccessor.getInstance();


	private TextView headTitle=null;

	private View addGroup = null; 

	private LinearLayout LLCompanyGroup	= null;
	private LinearLayout LLActiveGroup	= null;
	private LinearLayout LLGroups		= null;

	private LinearLayout llContacts=null;
	private ListView contactsCompanyList=null;
	private LinearLayout contactsActiveList=null;
	private LinearLayout LLGroups_text = null;

	private View contactsCompany=null;
	private View contactsActive=null;

	private ViewFlipper flipper=null;
	private RelativeLayout bubble_layout =null;
	private View ivBack=null;

	private TextView contactsEdit=null;

	/**
	 * Id of the group whose contacts are on page 2; set by getGroupContacts and used as the target
	 * while the edit button is selected.
	 */
	private int selected_group=0;
	/**
	 * Id of the group shown on page 0; loaded from and saved to the "active_group_id" preference,
	 * and used as the target while the edit button is not selected.
	 */
	private int active_group=0;
	
    /**
     * Request code that ties the phone picker started in onClickAddFriend to its result in
     * onActivityResult.
     */
    private final int RC_PICK_CONTACT = 1;
    
    /**
     * Cached in onCreate and put into every invitation URL; it stays -1 until then.
     */
    private int userId = -1;

	/**
	 * Created in onCreate on the main thread, so anything posted to it, such as event-driven
	 * refreshes and storing a new contact, runs on the UI thread.
	 */
	private Handler mainHandler = null;

	//Names of the phone book contacts, one entry per phone number
	public List<String> getContactNames(Context cont) {
		// A contact with several numbers is added once per number, so the same name can appear
		// more than once.
		List<String> contacts = new ArrayList<>();
		ContentResolver cr = cont.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0)
		{
			while (cur.moveToNext())
			{
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				int hasPhone=cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (hasPhone>0)
				{
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
					while(pCur.moveToNext())
					{
						// The name is read from the outer contacts cursor, so every row of the
						// phone cursor repeats the same display name.
						String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						
						//Adding names to contact list
						contacts.add(name);
					}
					pCur.close();
				}
			}
			cur.close();
		}
		return contacts;
	}
	
	//Checks whether the phone book holds a help contact
	private boolean isContainingHelpContact(Context context) {
		List<String> contacts = getContactNames(context);
		// Exact, case-sensitive match on either of two fixed display names; it reads the whole
		// phone book and so should run off the UI thread, as ContactTask does.
		if (contacts.contains("Emergency contact") || contacts.contains("Hj\u00e4lp"))
			return true;
		else 
			return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contacts);

		settingsMgr = AlertySettingsMgr.getInstance(this.getApplicationContext());
		dbManager = ((AlertyApplication)getApplicationContext()).getDbManager();
		sysLog = new SysLog(this.toString());
		
		llContacts=(LinearLayout)findViewById(R.id.LLContacts);
		headTitle=(TextView) findViewById(R.id.head_title);
		
		userId = settingsMgr.getUserID();
		mainHandler=new Handler();
		
		ivBack=findViewById(R.id.IVBackButton);
		addGroup = findViewById(R.id.contacts_add_group);
		addGroup.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				plusPushed();
			}
		});

		flipper=(ViewFlipper) findViewById(R.id.flipper);

		LLCompanyGroup	= (LinearLayout)findViewById(R.id.LLCompanyGroup);
		LLActiveGroup	= (LinearLayout) findViewById(R.id.LLActiveGroup);
		LLGroups		= (LinearLayout) findViewById(R.id.LLGroups);
		LLGroups_text	= (LinearLayout) findViewById(R.id.LLGroups_text);
		contactsCompany = findViewById(R.id.contacts_company);
		contactsCompanyList = (ListView) findViewById(R.id.contacts_company_list);
		contactsActiveList = (LinearLayout) findViewById(R.id.contacts_active_list);
		
		activeContactListAdapter = new ContactListAdapter(this);
		// The stored active group id is read before the first refresh at the end of onCreate,
		// which needs it to fill page 0.
		PrefManager prefs = PrefManager.getInstance(null); 
		active_group = prefs.getInt("active_group_id");
		contactListAdapter = new ContactListAdapter(this);
		groupListAdapter = new GroupListAdapter(this,null);
		companyListAdapter = new ContactListAdapter(this);

		contactsEdit = (TextView) findViewById(R.id.contacts_edit);
		contactsEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// The selected state of the edit button is the edit-mode flag: selected means the
				// group editor is open and new or deleted contacts apply to selected_group instead
				// of active_group.
				if (contactsEdit.isSelected()) {
					// -----> save ------>

					contactsEdit.setSelected(false);
					contactsEdit.setText(R.string.contacts_edit);

					doRefreshActiveGroups();

					// The user may be on page 1 or 2 when saving, so the flipper steps back until
					// it reaches page 0.
					while (flipper.getDisplayedChild() != 0) {		
						flipper.showPrevious();
					}
					addGroup.setVisibility(View.VISIBLE);

				} else {

					contactsEdit.setSelected(true);
					contactsEdit.setText(R.string.contacts_save);
					doRefreshGroups();
					// Entering edit mode moves from page 0 to page 1; the group list is refilled
					// first so it is current when it appears.
					flipper.showNext();
			} 
		    }
		});
		doRefreshActiveGroups();
		// Registering here and removing in onDestroy keeps the event manager from calling a
		// destroyed activity.
		AlertySysEventMgr.getInstance().addListener(this);
	}	

	@Override
	protected void onDestroy() {
		AlertySysEventMgr.getInstance().delListener(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Re-applies header visibility for the current page; onKeyDown and onClickHead call this
		// directly after stepping the flipper back.
		ivBack.setVisibility(flipper.getDisplayedChild() == 2 ? View.VISIBLE : View.GONE);
		if (flipper.getDisplayedChild() == 1)
			addGroup.setVisibility(View.VISIBLE);
		if (settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL) {
			findViewById(R.id.LLCompanyGroup).setVisibility(View.GONE);
				}

	}

	/**
	 * Refreshes only the page on screen: 0 the active group, 1 the group editor, 2 the selected
	 * group's contacts.
	 */
	public void refresh(){
		switch (flipper.getDisplayedChild()) {
		case 0:doRefreshActiveGroups();
		break;
		case 1:doRefreshGroups();
		break;
		case 2:doRefreshContacts();
		break;
		}
	}

	public void doRefreshActiveGroups() {
		// Wrapped in runOnUiThread because it is also reached from handler callbacks and AsyncTask
		// completion, and it touches views.
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{

				ivBack.setVisibility(View.GONE);

				//Company contacts
				boolean showCompanyContacts = getResources().getBoolean(R.bool.showCompanyContacts);
				if (showCompanyContacts && settingsMgr.getAppType() == AppConstants.APP_TYPE_BUSINESS) {
					Group[] groups = dbManager.getAllGroup();

					// Only the first group of type "1" is used as the company group; the 1 passed
					// with it is the adapter's free-slot count.
					for (int i =0; i<groups.length; i++) {
						/*Group representing company group*/
						if (groups[i].getType().equals("1"))
						{
							companyListAdapter.setItemList(dbManager.getAllGroupEntry(groups[i].getId()), 1,"1");
							contactsCompanyList.setAdapter(companyListAdapter);
							break;
						}

					}

				} 
				else {
					contactsCompany.setVisibility(View.GONE);
				}

				//Active user's contacts
				int availableCount = 0;
				// Free slots: a personal app allows 4 contacts in total, so with 3 stored the
				// adapter gets 1. A business app uses the company maximum only when company
				// contacts are shown, otherwise the count stays 0.
				if (settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL) {
					availableCount = 4 - dbManager.getContactCount();
				} else if (getResources().getBoolean(R.bool.showCompanyContacts)) {
					availableCount = settingsMgr.getCompanyContactMax()-dbManager.getContactCount();
				}

				// contactsActiveList is a plain LinearLayout, so each row is built by the adapter
				// and added by hand; the old rows must be removed first or they would pile up.
				contactsActiveList.removeAllViews();
				Group activeGroup = dbManager.getGroup(active_group);
				
				activeContactListAdapter.setItemList(dbManager.getAllGroupEntry(active_group), availableCount, activeGroup.getType());

				// Positions whose item is null produce no row, so only real entries are added to
				// the layout.
				for (int i = 0; i < activeContactListAdapter.getCount(); i++) {
					if (activeContactListAdapter.getItem(i) == null)
						continue;
					View v = activeContactListAdapter.getView(i, null, contactsActiveList);
					contactsActiveList.addView(v);
				}
				contactListAdapter.notifyDataSetChanged();

			}
		});


	}


	public void doRefreshGroups(){
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				ivBack.setVisibility(View.GONE);
				addGroup.setVisibility(View.VISIBLE);

				//Remove all elements
				LLCompanyGroup.removeAllViews();
				// Each group row goes into one of three containers, so all three are emptied
				// before the list is rebuilt.
				LLActiveGroup.removeAllViews();
				LLGroups.removeAllViews();

				//Set all the groups
				groupListAdapter.setItemList(dbManager.getAllGroup());
				Log.e("ContactsTab",Integer.toString(groupListAdapter.getCount()));

				//Add company, active and other groups
				for (int i = 0; i < groupListAdapter.getCount(); i++) {

					View v = groupListAdapter.getView(i, null, LLGroups);

					// Rows are sorted by group type and id: type "1" goes to the company
					// container, the group with id active_group to the active container, and every
					// other group to LLGroups.
					if (groupListAdapter.getItemTypee(i).equals("1")) {
						LLCompanyGroup.addView(v);
					} 
					else {
						if (groupListAdapter.getItemId(i) != active_group) 
							LLGroups.addView(v);
						else 
							LLActiveGroup.addView(v);
					}

				}
				groupListAdapter.notifyDataSetChanged();

			}
		});


	}



	/**
	 * Builds one ContactModel per phone number; all numbers of a contact share the same id, name,
	 * decoded photo and photo URI.
	 */
	public List<ContactModel> getContacts(Context cont) {
		List<ContactModel> contacts = new ArrayList< ContactModel>();
		ContentResolver cr = cont.getContentResolver();
		Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
		if (cur.getCount() > 0)
		{
			while (cur.moveToNext())
			{
				String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
				int hasPhone=cur.getInt(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				if (hasPhone>0)
				{
					Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);

					// The photo stream is opened once per contact before the number loop, so the
					// bitmap is decoded once and reused for every number; a contact without a
					// photo leaves photo null.
					InputStream inputStream = ContactsContract.Contacts.
					        openContactPhotoInputStream(cont.getContentResolver(), ContentUris.withAppendedId(
					                ContactsContract.Contacts.CONTENT_URI, new Long(id)));

					Uri photoUri = Uri.withAppendedPath(
							ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
									new Long(id)),
							ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);			    

					Bitmap photo = null;
					if (inputStream != null) {
						photo = BitmapFactory.decodeStream(inputStream);
					}

					while(pCur.moveToNext())
					{
						String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

						// Populating the ContactModel object
						ContactModel contactModel = new ContactModel();
						contactModel.id = id;
						contactModel.name = name;
						contactModel.mobileNumber = phoneNo;
						contactModel.photo = photo;
						contactModel.photoURI = photoUri;

						//Adding contact to contact list
						contacts.add(contactModel);
					}

					pCur.close();
				}
			}
			cur.close();
		}
		return contacts;
	}


	/**
	 * Fills page 2 from selected_group, using the same manual row building as page 0.
	 */
	public void doRefreshContacts() {
		runOnUiThread(new Runnable() 
		{
			public void run() 
			{
				ivBack.setVisibility(View.VISIBLE);
				
				//Clear existing contacts
				llContacts.removeAllViews();
				
				int availableCount = 0;

				//Get the number of available contacts
				if (settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL) {
					// Personal limit depends on the subscription: 4 with a valid one, otherwise 1.
					// With a subscription and 2 contacts stored, 2 slots remain; without one, the
					// result is 0 or negative once any contact exists.
					availableCount = (settingsMgr.getHasValidSubscription() ? 4 : 1) - dbManager.getContactCount();
				} 
				else {
					// Business apps count only non-company contacts against the company maximum,
					// so company entries do not use up slots.
					availableCount = settingsMgr.getCompanyContactMax() - dbManager.getNonCompanyContactCount();
				}

				//Get all the contacts
				Group newGroup = dbManager.getGroup(selected_group);
				contactListAdapter.setItemList(dbManager.getAllGroupEntry(selected_group), availableCount, newGroup.getType());
				
				for (int i = 0; i < contactListAdapter.getCount(); i++) {
					if (contactListAdapter.getItem(i) == null)
						continue;

					View v = contactListAdapter.getView(i, null, llContacts);
					llContacts.addView(v);

				}

				contactListAdapter.notifyDataSetChanged();

			}
		});
	}

	@Override
	public void onEvent(int msgCode, Object msgBody) 
	{

		// Only credit refreshes and accepted friend requests matter here; the refresh is posted to
		// mainHandler so it runs on the UI thread whatever thread sent the event.
		if (msgCode == AlertySysEventMgr.CREDITS_REFRESHED || msgCode == AlertySysEventMgr.FRIEND_REQ_ACCEPTED)
			mainHandler.post(new Runnable() 
			{public void run() 
			   {refresh();}});
	}

	public void plusPushed(){
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.YourDialogStyle);
		builder.setTitle(getString(R.string.group_dialog_title));
		
		LayoutInflater inflater = getLayoutInflater();
		
		View viewInflated = inflater.inflate(R.layout.inc_contacts_add_group, null);
		final EditText input = (EditText) viewInflated.findViewById(R.id.contacts_add_group); 
        input.setHint(getString(R.string.group_dialog_hint));
        builder.setView(viewInflated);
        
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() { 
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        	// An empty name is ignored and the dialog just closes; new groups are stored with type
        	// "0", so they are never taken for the company group.
        	if(input.getText().length()>0){
        		dbManager.addGroup(input.getText().toString(), "0");
        	    doRefreshGroups();
        	}
        } });
        
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() { 
        	@Override
        	public void onClick(DialogInterface dialog, int which) {
        } }); 
        
        builder.show();
		
	}
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	// Back moves one page toward page 0 and resets the title, and calls onResume to re-apply
    	// header visibility; only on page 0 does it close the activity. The key is consumed in
    	// both cases.
    	if (keyCode == KeyEvent.KEYCODE_BACK) 
		{					
			if (flipper.getDisplayedChild() != 0) {
			    headTitle.setText(R.string.tab_string_2);

				flipper.showPrevious();
				onResume();
			} else finish();
            return true;
		}
		return super.onKeyDown(keyCode, event);
    }
	
    public void onClickAddFriend() {

    	// Without READ_CONTACTS granted nothing happens: no picker is opened and no permission is
    	// requested.
    	if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
    		Intent intent = mContactAccessor.getPhonePickerIntent(); 
    		startActivityForResult(intent, RC_PICK_CONTACT);
    	}

	}

	private void onClickCallFriend(Contact contact) {
		Intent intent = new Intent(this, ContactsVideoCall.class);
		intent.putExtra("phone", contact.getPhone());
		intent.putExtra("name", contact.getName());
		startActivity(intent);
	}

	private void startFollowMe(String number, final String name) {
		// A follow-me session that is already running blocks a second start.
		if (settingsMgr.getBoolean("isFollowMeStarted"))
			return;
		
		// With no number, a follow link for the own user id is shortened and sent by SMS. With a
		// number, the server is asked to start follow-me for that contact.
		if (number == null) {
			String currlanguage = getString(R.string.active_language); 
			
			String url = String.format(Locale.ENGLISH, URIConstantsPS.ALERTY_URL + "/followmap.php?id=%d&lang=%s", settingsMgr.getUserID(), currlanguage);
			
			// The shortener calls back with the short link s; the SMS composer opens with the
			// message plus link, and only then is the server-side follow-me and SOS mode started
			// on the UI thread.
			new UrlShortenerThread(s -> {
				String message = getString(R.string.follow_me_message) + " " + s;
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("smsto:"));
				sendIntent.putExtra("sms_body", message);
				startActivity(sendIntent);
				
				runOnUiThread(new Runnable() { 
					
					@Override
					public void run()
					{
						String urlid = String.format(URIConstantsPS.ALERTY_URL + "/ws/startfollowme.php?userid=%s&lang=%s",""+settingsMgr.getUserID(), getString(R.string.active_language));
						FollowMeThread followMeTask = new FollowMeThread(urlid);
						followMeTask.start();
						
						AlertScreenPS.getInstance().doSetSoSMode(true, true, 0);
					}
				});

			}, url).start();
		}
		else {
			// Asynchronous Retrofit call; on failure or a non-success response nothing changes on
			// screen.
			Call<Void> call = AlertScreenPS.getAlertyService().startFollowMe(settingsMgr.getUserID(), getString(R.string.active_language), number);
			call.enqueue(new retrofit2.Callback<Void>() {

				@Override
				public void onResponse(Call<Void> call, Response<Void> response) {
					if (!response.isSuccessful())
						return;
					((Tab)getParent()).getTabHost().setCurrentTab(0);
					// The contact's name is stored for the alert screen before SOS mode is
					// switched on, and the app moves to the first tab before that.
					AlertScreenPS.getInstance().followMeName = name;
					AlertScreenPS.getInstance().doSetSoSMode(true, true, 0);
					refresh();
					
				}

				@Override
				public void onFailure(Call<Void> call, Throwable t) {
					
				}

			});
		}
	
	}
	
	public void showContactMenu(final Contact c) {
		
		// The menu is built per contact, so item positions shift; video call needs the contact
		// online, and last position needs online plus a known position.
		final List<String> items = new ArrayList<String>();
		if (c.onlineStatus() == Contact.OnlineStatus.online)
			items.add(getString(R.string.contacts_call_video));
		
		items.add(getString(R.string.contacts_call_phone));
		
		if (c.onlineStatus() == Contact.OnlineStatus.online)
		if (c.hasLastPosition()) {
			items.add(getString(R.string.contacts_last_position));
		}
		
		items.add(getString(R.string.contacts_call_follow_me));
		
		items.add(getString(R.string.cancel));
		
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(R.string.contacts_call_question);
		b.setCancelable(true);
		// Items are matched by their label text, not by position, because positions depend on
		// which optional items were added; Cancel and any unmatched label just dismiss.
		b.setItems(items.toArray(new String[] {}), (dialog, which) -> {
				final String selectedItem = items.get(which);

				if (selectedItem.contentEquals(getString(R.string.contacts_call_video))) {
					onClickCallFriend(c);
				} else if (selectedItem.contentEquals(getString(R.string.contacts_call_phone))) {
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", c.getPhone(), null)));
				} else if (selectedItem.contentEquals(getString(R.string.contacts_last_position))) {
					startActivity(LastPositionActivity.instance(ContactsTab.this, c));
				} else if (selectedItem.contentEquals(getString(R.string.contacts_call_follow_me))) {
					startFollowMe(c.getPhone(), c.getName());
				} else {
					dialog.dismiss();
				}

		});
		
		b.show();
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful pick with the picker's request code is handled; the first row of the
		// picked URI is passed on.
		if (requestCode == RC_PICK_CONTACT) {
			if (resultCode == Activity.RESULT_OK) {
				Uri result = data.getData();
				Cursor cp = getContentResolver().query(result, null, null, null, null);
				
				if (cp.moveToFirst())
					doEvalPhone(cp);
			}
		}
	}
	
		
	public void doEvalPhone(Cursor cp) {
		// The target group is chosen now from the edit-mode flag: selected_group while editing,
		// otherwise active_group.
		int _group = contactsEdit.isSelected() ? selected_group : active_group;
		String number =  cp.getString(cp.getColumnIndex(mContactAccessor.getPhoneNumberString()));
		String firstName = cp.getString(cp.getColumnIndex(mContactAccessor.getContactDisplayNameString()));
		
		if(number!=null) {
			// Formatting characters are removed so stored numbers compare equally; "+12 (34)
			// 567-8901" becomes "+12345678901".
			number = number.replace(" ", "");
			number = number.replace("(", "");
			number = number.replace(")", "");
			number = number.replace("-", "");		
		
			// Only international numbers starting with "00" or "+" are accepted; others get an
			// invalid-number alert and are not added.
			if (!(number.startsWith("00") || number.startsWith("+")) ) {
				doAlertInvalidPhoneNum();
				return;
			}
					
			int index = number.length();
			int fromIndex = Math.min(9, number.length());

			// With a non-empty search string, lastIndexOf returns the start index clamped to the
			// length, so res is length minus min(9, length). For "+12345678901" (length 12), res
			// is 3 and last9 is "345678901"; numbers of 9 or fewer characters are kept whole.
			int res = number.lastIndexOf("", index - fromIndex);
			String last9 = number.substring(res);
			
			String myNumber = AlertySettingsMgr.getInstance(this).getUserPhoneNumber();
			if (myNumber == null) myNumber = "";
			
			// The user's own number is cut the same way, to its last 9 characters or fewer, so
			// both sides compare on equal terms.
			String myNumberLast9 = myNumber.substring(myNumber.length() - Math.min(9, myNumber.length()), myNumber.length());
			
			// The duplicate check is per group and uses the full normalised number; the same
			// number may still be added to another group.
			if (this.dbManager.hasGroupEntryInGroup(_group + "", number))
				doAlertContactAlreadyOnList();
			else {
				// Matching the last 9 characters treats "0046…" and "+46…" forms of the user's own
				// number alike, so the user cannot add themselves in either form.
				if(last9.contentEquals(myNumberLast9)) { // prohibit to add self
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(R.string.contacts_cannot_add_yourself)
					.setPositiveButton("OK", null);
					builder.show();
				} else {
					doSendInvitationNotice(number, firstName);
				}
			}
		}else 
		{ 

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("Your contact has no phone number set")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();			
				}
			});
			AlertDialog alert = builder.create();
			alert.show();	
		}
	}

	/**
	 * Exact string match across all stored contacts, whatever group they are in.
	 */
	public boolean isContactAlreadyOnList(String tel) {
		Contact[] contacts = dbManager.getAllContacts();
		if (contacts != null) {
			for (Contact contact : contacts) {
				if (tel.equals(contact.getPhone())) return true;
			}
		}

		return false; 
	}

	//****************ALERT*******************
	private void doAlertContactAlreadyOnList() {
		DialogTools.getOkAlertDialog(this, null, getString(R.string.s_settings_contact_exists),null).show();
	}


	//****************ALERT*******************
	private void doAlertInvalidPhoneNum() {
		DialogTools.getOkAlertDialog(this, null, getString(R.string.s_settings_contact_invalid), null).show();
	}


	public void doSendInvitationNotice(String tel, String firstName)
	{
		// Any earlier progress dialog is closed first, so the shared field refers only to the
		// dialog shown next.
		if (progressDialog!=null)
			if (progressDialog.isShowing())
				progressDialog.dismiss();


		progressDialog = ProgressDialog.show( this, "", getString(R.string.s_set_please_wait_while), true);

		Thread t = new Thread(){public void run(){

			// Every value is URL-encoded before it goes into the query string; network and
			// encoding run on this worker thread.
			String _tel = HttpHelper.getUtf8Encoded(tel);
			String _firstName = HttpHelper.getUtf8Encoded(firstName);
			String _userName = HttpHelper.getUtf8Encoded(settingsMgr.getUserName());
			
			Contact[] contacts = dbManager.getAllContacts();

			// Parameter c carries the number of contacts stored before this one, or 0 if there are
			// none; the delete paths send -1 instead.
			String urlid = String.format(URIConstantsPS.ALERTY_URL + "/ws/sendinvitation.php?c=%d&p=%s&userid=%d&u=%s&n=%s&lang=%s",
					contacts == null ? 0: contacts.length, _tel, userId, _userName, _firstName, SysTools.getCurrentLanguageCode());
			

			String _responseStr = HttpHelper.getStringFromURL(urlid);

			// Only a non-null reply counts; its content is logged but not checked before the
			// contact is stored.
			if (_responseStr!=null) {
				sysLog.log("_responseStr from " + urlid + " : " + _responseStr);
				doStoreHandleResponseFromWS(_responseStr, firstName, tel);
			} 
			else 
			{
				// A null reply means the request failed, so the progress dialog is closed and a
				// network alert is shown on the UI thread.
				runOnUiThread(new Runnable()
				{
					public void run()
					{	
						progressDialog.cancel();
						AlertDialog.Builder builder = new AlertDialog.Builder(ContactsTab.this);
						builder.setMessage(R.string.s_network_alert_contact)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();			
							}
						});
						AlertDialog alert = builder.create();
						alert.show();	
					}
				});
			}
		}};
		t.start();
	}

	private void doStoreHandleResponseFromWS(String responseStr, String firstName, String tel)
	{
		// Called from the worker thread, so the dialog, database writes and view updates are
		// posted to the main thread.
		mainHandler.post(new Runnable() {
			public void run() {
				progressDialog.cancel();

				//Store the new contact in the db and add it to the current group
				int _group = contactsEdit.isSelected() ? selected_group : active_group;
				
				// The target group is read again here from the edit-mode flag, as it stands when
				// the reply arrives, not as it was when the contact was picked.
				Contact c = new Contact();
				c.setName(firstName);
				c.setPhone(tel);
				c.setType(0);
				
				// The contact row is written before its group entry; both use type 0, which the
				// delete paths pass back when removing them.
				dbManager.addContact(c);

				dbManager.addGroupEntry("" + _group, tel, "0");
				
				activeContactListAdapter.notifyDataSetChanged();
				contactListAdapter.notifyDataSetChanged();
				refresh();
				
				// The parent tab exists only when this activity runs inside it; otherwise the
				// follow-me refresh is skipped.
				Tab parent = (Tab) getParent();
				if (parent!=null) {
					parent.refreshFollowMe();
				}
				
				runSynchronThread();
			}
		});
	}


	/**
	 * Each call starts a new sync thread; its completion message reaches synchronHandler, which
	 * refreshes the current page.
	 */
	public void runSynchronThread()
	{
		SynchronThread mSynchronThread  = new SynchronThread(this, null, null, false, synchronHandler);
		mSynchronThread.start();


	}

	//*************handle response from synchron thread**************************************************
	private final Handler synchronHandler = new Handler()
	{
		// Any message refreshes the page; msg is not inspected. The handler is created with the
		// activity on the main thread, so this runs there.
		public void handleMessage(Message msg)
		{
			refresh();
		}
	};

	public void doDeleteContact(final Contact contact) {
		DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				// The target group is read when the user confirms, not when the dialog opens.
				int _group = contactsEdit.isSelected() ? selected_group : active_group;
							
				new DeleteContactAsyncTask(_group, contact).execute();
			}
		};

		DialogTools.getOkCancelPickerAlertDialog(this, 
				String.format(getString(R.string.s_settings_delete_contact), contact.getName()), okListener, null).show();

	}

	//Deletes a group after confirmation; the active group and the company group are kept
	public void doDeleteGroup(final Group group) {
		// Deletion is offered only for a group that is neither active nor the company group (type
		// "1"); for those two nothing happens.
		if (active_group != group.getId() && !group.getType().equals("1")) { 
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {					
					new DeleteGroupAsyncTask(group).execute();
				}
			};

			DialogTools.getOkCancelPickerAlertDialog(this, 
					String.format(getString(R.string.s_settings_delete_contact), group.getName()), okListener, null).show();
		}

	}
	
	/**
	 * Deletes a group off the UI thread: first its entries, then any contact left in no group,
	 * then the group itself.
	 */
	private class DeleteGroupAsyncTask extends AsyncTask<Void, Void, Void> {
		
		Group group;
		
		public DeleteGroupAsyncTask(Group group) {
			this.group = group;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(ContactsTab.this, "", "Deleting group..", true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			
			//1. del contact in group
			//2. check if this contact removed
			//3. inform the server
			//4. del group 
			
			Contact[] contacts = dbManager.getAllGroupEntry(group.getId());
			
			if (contacts != null && contacts.length > 0) {
				
				for (int i = 0; i < contacts.length; i++) {
					// Every entry of this group is removed before the next loop, so hasGroupEntry
					// there sees only the contact's other groups.
					dbManager.delGroupEntry(group.getId() + "", contacts[i].getPhone(), contacts[i].getType() + "");
				}
				
				// A contact still found in another group is kept; one found in no group is deleted
				// locally and the server is told.
				for (int i = 0; i < contacts.length; i++)
					if (!dbManager.hasGroupEntry(contacts[i].getPhone(), contacts[i].getType() + "")) {
						Contact c = contacts[i];
						dbManager.delContact(c.getId());

						String _tel = HttpHelper.getUtf8Encoded(c.getPhone());
						String _firstName = HttpHelper.getUtf8Encoded(c.getName());

						//the contact is in no group any more, inform the server
						String _userName = HttpHelper.getUtf8Encoded(settingsMgr.getUserName());
						// c=-1 tells the invitation endpoint the contact was dropped instead of
						// added; the reply is ignored.
						String urlid = String.format(URIConstantsPS.ALERTY_URL + "/ws/sendinvitation.php?c=%d&p=%s&userid=%d&u=%s&n=%s&lang=%s",
								-1, _tel, userId, _userName, _firstName, SysTools.getCurrentLanguageCode());
						
						HttpHelper.getStringFromURL(urlid);
					}
			}

			// The group row is deleted last, after all of its entries have been handled.
			dbManager.delGroup(group.getId());			
			return null;
		}
		
		/**
		 * Runs on the UI thread after doInBackground, closing the dialog opened in onPreExecute
		 * and rebuilding the group editor.
		 */
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			progressDialog.dismiss();
			doRefreshGroups();
		}
	}
	
	/**
	 * Removes one contact from one group off the UI thread and deletes the contact entirely only
	 * when no group still holds it.
	 */
	public class DeleteContactAsyncTask extends AsyncTask<Void, Void, Void> {
		private Contact contact;
		private int group;
		
		public DeleteContactAsyncTask(int group, Contact  contact) {
			this.contact = contact;
			this.group = group;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = ProgressDialog.show(ContactsTab.this, "", "Deleting contact..", true);
		}

		@Override
		protected Void doInBackground(Void... voids) {
			
			//0. remove the contact from the group
			//1. if it is in no other group, delete the contact and inform the server
			
			((AlertyApplication)getApplicationContext()).getDbManager().delGroupEntry(group + "", contact.getPhone() + "", contact.getType() + "");
			
			// Checked after the entry is removed, so only memberships in other groups keep the
			// contact.
			if (!((AlertyApplication)getApplicationContext()).getDbManager().hasGroupEntry(contact.getPhone(), contact.getType() + "")) {
				
				((AlertyApplication)getApplicationContext()).getDbManager().delContact(contact.getId());
				
				String _tel = HttpHelper.getUtf8Encoded(contact.getPhone());
				String _firstName = HttpHelper.getUtf8Encoded(contact.getName());
	
				//the contact is in no group any more, inform the server
				String _userName = HttpHelper.getUtf8Encoded(settingsMgr.getUserName());
				// Same removal notice as in group deletion: c=-1 with the encoded number and name;
				// the reply is not read.
				String urlid = String.format(URIConstantsPS.ALERTY_URL + "/ws/sendinvitation.php?c=%d&p=%s&userid=%d&u=%s&n=%s&lang=%s",
						-1, _tel, userId, _userName, _firstName, SysTools.getCurrentLanguageCode());
				
				HttpHelper.getStringFromURL(urlid);
			}			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			progressDialog.dismiss();
			
			refresh();
			
			Tab parent = (Tab) getParent();
			if (parent!=null) {
				parent.refreshFollowMe();
			}
		}
	}

	/**
	 * Runs the phone-book scan of isContainingHelpContact with the Context given to execute and
	 * shows a toast when a match is found.
	 */
	private class ContactTask extends AsyncTask<Context, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Context... contexts) {
			return isContainingHelpContact(contexts[0]);
		}
		
		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);
			if (b)
				Toast.makeText(getApplicationContext(), "m\u0171k\u00f6dik", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only updates the field and the stored preference; the screen shows the new group when it is
	 * next refreshed.
	 */
	public void setActiveGroup(Group grp) {
		active_group = grp.getId();

		PrefManager prefs = PrefManager.getInstance(null);
		prefs.setInt("active_group_id", active_group);
	}

	/**
	 * Called from a group row on page 1: stores the group id, moves to page 2 and fills it, and
	 * hides the add-group control because groups are not added there.
	 */
	public void getGroupContacts(Group grp) {
		selected_group = grp.getId();

		flipper.showNext();

		addGroup.setVisibility(View.GONE);
		doRefreshContacts();
		
		headTitle.setText(grp.getName());
	}

	/**
	 * Header tap works like Back but never closes the activity on page 0.
	 */
	public void onClickHead(View v) {
		if (flipper.getDisplayedChild() != 0) {
			flipper.showPrevious();
			
			onResume();
			
		    headTitle.setText(R.string.tab_string_2);
		}
	}

	/**
	 * This screen supplies no name-change dialogs to DialogActivity, so both getters return null.
	 */
	@Override
	public Dialog getDgNameChangeFailed() {
		return null;
	}

	@Override
	public Dialog getDgNameChangeSuccessful() {
		return null;
	}

}
