/*
 * Builds a settings screen from preference XML and adds a Cancel/Apply button bar below the list.
 * onCreate loads an optional game-supplied "preferences" XML, then the shared nuo_preferences XML.
 * It drops the Google Play entry for storefronts other than Google. Both buttons pop the back
 * stack entry named "preferences", so the fragment must have been added under that name. Apply
 * also asks the hosting NuoActivityGame to recreate. Preference widgets store changes as they are
 * edited, so Cancel only closes the screen.
 */
package com.ralrovan.nuogameentry;

import android.app.FragmentManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

public class NuoPreferenceFragment extends PreferenceFragment
{
	private void setupPreferences(int prefResId) {
		// 0 means no resource was found, so nothing is loaded.
		if( prefResId == 0 ) { return; }

		addPreferencesFromResource(prefResId);
		// Writes XML defaults only for keys with no stored value; false skips this once defaults
		// have been applied before.
		PreferenceManager.setDefaultValues(getActivity(), prefResId, false);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The game-specific file is optional and looked up by name, so it is added before the
        // shared one.
        if( NuoActivityResources.hasIdentifier("preferences", "xml") ) {
			setupPreferences(NuoActivityResources.getIdentifier("preferences", "xml"));
		}
		setupPreferences(R.xml.nuo_preferences);

        if( NuoBuildConfiguration.STOREFRONT != NuoBuildConfiguration.Storefront.GOOGLE )
        {
            removeGooglePlayGamesPreference();
		}
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Expects the framework's root to be a LinearLayout; the button bar added at the end sits
        // below the list.
        LinearLayout root = (LinearLayout)super.onCreateView(inflater, container, savedInstanceState);
        root.setBackgroundColor(getResources().getColor(android.R.color.black));
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        final int displayWidth = metrics.widthPixels;
        LinearLayout buttonBar = new LinearLayout(getActivity());
        buttonBar.setOrientation(LinearLayout.HORIZONTAL);
        Button btnCancel = new Button(getActivity().getApplicationContext());
        btnCancel.setText(R.string.settings_button_cancel);
        // Each button takes half the display width, so the two fill one row.
        btnCancel.setWidth(displayWidth/2);
        buttonBar.addView(btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        		}
        });
        Button btnApply = new Button(getActivity().getApplicationContext());
        btnApply.setText(R.string.settings_button_apply);
        btnApply.setWidth(displayWidth/2);
        buttonBar.addView(btnApply);
        btnApply.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			getFragmentManager().popBackStack("preferences", FragmentManager.POP_BACK_STACK_INCLUSIVE);
        			// The cast requires the host activity to be NuoActivityGame.
        			NuoActivityGame activity = (NuoActivityGame)getActivity();
        			activity.postRecreate();
        		}
        });
        root.addView(buttonBar);
        return root;
    }

    public void removeGooglePlayGamesPreference()
    {
        PreferenceCategory generalSettingsCategory = (PreferenceCategory)findPreference("general_category");
        CheckBoxPreference googlePlayPreference = (CheckBoxPreference)findPreference("google_play");
        
        // Either key may be absent from the loaded XML, so both are checked before removing.
        if( generalSettingsCategory != null && googlePlayPreference != null ) {
            generalSettingsCategory.removePreference(googlePlayPreference);
        }
    }
}
