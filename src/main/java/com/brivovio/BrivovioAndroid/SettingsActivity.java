package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;
import com.brivovio.BrivovioAndroid.models.User;

/**
 * Settings screen that shows stored defaults and writes every change straight back through
 * SharedPreferencesManager. Premium sheet music can only be turned on for subscribers.
 */
public class SettingsActivity extends StandardSettingsActivity {

    Spinner spinnerStaffSelection;
    ArrayAdapter<CharSequence> staffSelectionAdapter;

    SwitchCompat switchProfanityFilter;
    SwitchCompat switchSheetMusic;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the user data from the Application object.
        User user = BrivovioApplication.getInstance().getUser_2();

        // Set up event handler for the profanity filter switch
        switchProfanityFilter = findViewById(R.id.switch_profanity_filter);
        // This listener also fires when onResume calls setChecked with a value different from the
        // current one, so that call stores the same value again.
        switchProfanityFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                setProfanityFilterSwitch(checked);
            }
        });

        // Set up the event handler for the premium sheet music switch
        switchSheetMusic = findViewById(R.id.switch_premium_sheet);
        // setChecked at the lines below fires this listener too. For a subscriber, that writes the
        // stored value back unchanged.
        switchSheetMusic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                setPremiumSheetSwitch(checked);
            }
        });

        // Set up the event handler for the staff selection spinner
        spinnerStaffSelection = findViewById(R.id.option_staff_selection_spinner);

        staffSelectionAdapter = ArrayAdapter.createFromResource(this, R.array.options_staff_selection_array, android.R.layout.simple_spinner_item);
        staffSelectionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStaffSelection.setAdapter(staffSelectionAdapter);
        spinnerStaffSelection.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.DEFAULT_STAFF_SELECTION,
                        spinnerStaffSelection.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) { }
        });

        // Set the values of the controls (switches and dropdowns) to
        // the values in shared preferences
        Boolean premiumSheetMusicSwitchState = SharedPreferencesManager.getInstance().getBoolean(
                SharedPreferencesManager.Key.DEFAULT_PREMIUM_SHEET_MUSIC, true);
        // "Both" must equal an entry of options_staff_selection_array exactly, or the lookup below
        // returns -1.
        String defaultStaffSelection = SharedPreferencesManager.getInstance().getString(SharedPreferencesManager.Key.DEFAULT_STAFF_SELECTION, "Both");   // Default

        // Set values for the premium sheet music switch and the default staff selection spinner
        if (user.isSubscriber())
            switchSheetMusic.setChecked(premiumSheetMusicSwitchState);
        else
            switchSheetMusic.setChecked(false);

        // getPosition returns -1 when the stored text matches no entry in the array.
        int index = staffSelectionAdapter.getPosition(defaultStaffSelection);
        spinnerStaffSelection.setSelection(index);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Get the user data from the Application object.
        User user = BrivovioApplication.getInstance().getUser_2();

        // Set the proper state of the profanity filter switch; default staff selection
        // does not need to be reset on resume
        boolean profanityFilterSwitchState = SharedPreferencesManager.getInstance().getBoolean(
                SharedPreferencesManager.Key.PROFANITY_FILTER_ON, true);
        switchProfanityFilter.setChecked(profanityFilterSwitchState);
        // setChecked notifies only on an actual change, so this call also stores the value when
        // the switch already showed it. On first run that persists the default true.
        setProfanityFilterSwitch(profanityFilterSwitchState);

        // Set the proper state of the premium sheet music switch
        boolean premiumSheetMusicSwitchState = SharedPreferencesManager.getInstance().getBoolean(
                SharedPreferencesManager.Key.DEFAULT_PREMIUM_SHEET_MUSIC, true);
        // Non-subscribers are left as onCreate set them, which is forced off.
        if (user.isSubscriber())
            switchSheetMusic.setChecked(premiumSheetMusicSwitchState);
    }

    private void setProfanityFilterSwitch(boolean isOn) {
        SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.PROFANITY_FILTER_ON, isOn);
    }

    /**
     * Stores the value only for subscribers. Otherwise the switch is forced back off. Calling
     * setChecked inside the listener does not notify it again, because CompoundButton suppresses
     * nested broadcasts.
     */
    private void setPremiumSheetSwitch(boolean isOn) {
        User user = BrivovioApplication.getInstance().getUser_2();
        if (user.isSubscriber()) {
            SharedPreferencesManager.getInstance().put(SharedPreferencesManager.Key.DEFAULT_PREMIUM_SHEET_MUSIC, isOn);
        } else  {
            // If not a subscriber, prevent them from switching on the premium sheet music, and display a notification that
            // they don't have a Premium subscription yet.
            switchSheetMusic.setChecked(false);

            // Offline, the storefront cannot be used, so a toast is shown instead.
            if (!BrivovioApplication.getInstance().isOfflineMode()) {
                Intent intent = new Intent(SettingsActivity.this, StorefrontActivity.class);
                startActivity(intent);
            } else {
                Toast tooltip = Toast.makeText(this, getResources().getString(R.string.options_no_premium_toast),  Toast.LENGTH_LONG);
                tooltip.show();
            }
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_settings;
    }
}
