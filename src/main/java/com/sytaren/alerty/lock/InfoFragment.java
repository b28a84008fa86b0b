/*
 * Shows a read-only profile screen. onCreateView inflates the info layout and fills its name, sex,
 * age and general-info text views from the AlertySettingsMgr singleton. For app types other than
 * personal, the name comes from the database manager instead. Values are reread each time the view
 * is created.
 */
package com.sytaren.alerty.lock;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sytaren.alerty.AlertyApplication;
import com.sytaren.alerty.comm.AlertySettingsMgr;
import com.sytaren.alerty.comm.AppConstants;
import com.sytaren.alerty.database.DatabaseManager;

import eu.alerty.enterprise.R;

public class InfoFragment  extends Fragment {

	private AlertySettingsMgr settingsMgr;
	private Handler handler =  new Handler ();

	public InfoFragment () {
		// Required empty public constructor
	}
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_info, container, false);
        settingsMgr = AlertySettingsMgr.getInstance(inflater.getContext());

        // Personal builds keep the user name in settings. Other app types read it from the
        // application's DatabaseManager and fall back to an empty string when that manager is
        // null, so the name view shows blank instead of failing.
        String username = "";
        if(settingsMgr.getAppType() == AppConstants.APP_TYPE_PERSONAL){
            username = settingsMgr.getUserName();
        }else{
            DatabaseManager db =  ((AlertyApplication)getActivity().getApplication()).getDbManager();
            username = db!=null?db.getSettingsUserName():"";
        }

		TextView name 	= view.findViewById(R.id.alert_name);
		name.setText (username);
		
		TextView sex 	= view.findViewById(R.id.alert_sex);
		// Sex falls back to the localized "unspecified" string when nothing is stored. Age and
		// general info pass no default.
		sex.setText(settingsMgr.getString("usersettings_sex", getString(R.string.s_user_settings_sex_unspecified)));

		TextView age = view.findViewById(R.id.alert_age);
		age.setText(settingsMgr.getString("usersettings_age"));

		TextView gen = view.findViewById(R.id.alert_generalinfo);
		gen.setText(settingsMgr.getString("usersettings_general_info"));

		return view;
	}
	
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}
	
	@Override
	public void onDetach () {
		super.onDetach();
	}
	
}
