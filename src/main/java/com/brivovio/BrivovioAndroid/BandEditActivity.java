package com.brivovio.BrivovioAndroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bigkoo.pickerview.MyOptionsPickerView;
import com.brivovio.BrivovioAndroid.models.Band;
import com.brivovio.BrivovioAndroid.models.BandAvatarManager;
import com.brivovio.BrivovioAndroid.models.BandMember;
import com.brivovio.BrivovioAndroid.models.User;
import com.brivovio.BrivovioAndroid.responses.AvatarResponse;
import com.brivovio.BrivovioAndroid.responses.BandResponse;
import com.irozon.library.HideKey;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity that is used for either adding a new band or editing an existing band's fields.
 * The mode of this activity is specified using the "requestCode" (default==-1) that is passed via
 * the intent that starts this activity. The valid modes that can be set are REQUEST_NEW_BAND for
 * adding or REQUEST_EDIT_BAND for editing.
 */
public class BandEditActivity extends AppCompatActivity
{
    /**
     * These are the mode values. Any other requestCode, including the missing-extra default of -1,
     * makes Save cancel the activity.
     */
    public static final int REQUEST_NEW_BAND = 50;
    public static final int REQUEST_EDIT_BAND = 51;
    public static final String REQUEST_CODE_KEY = "requestCode";

    private MyOptionsPickerView genrePicker;
    private EditText editName;
    private EditText editGenre;
    private EditText editShortDesc;
    private EditText editPages;
    private EditText editContact;
    private EditText editLocation;
    private EditText editLongDesc;

    private ProgressDialog progressDialog;
    private CircleImageView btnEditAvatar;
    private CircleImageView imgAvatar;
    private String imgPath;
    private Integer requestCode;
    private Integer bandID = null;
    private String avatarSmallImageLink = null;
    private String avatarMediumImageLink = null;
    private String avatarLargeImageLink = null;

    private ArrayList<String> genres;



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_band_edit);
        requestCode = getIntent().getIntExtra(REQUEST_CODE_KEY, -1);

        // Initialize a progress dialog that will show while the request is in progress.
        progressDialog = new ProgressDialog(this, R.style.AppTheme_Dark_Dialog);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getResources().getString(R.string.edit_band_progress_message));

        // Set views and variables
        imgAvatar = findViewById(R.id.edit_band_avatar);
        btnEditAvatar = findViewById(R.id.edit_band_btn_edit_avatar);
        editName = findViewById(R.id.edit_band_name);
        editGenre = findViewById(R.id.edit_band_genre);
        editShortDesc = findViewById(R.id.edit_band_short_desc);
        editPages = findViewById(R.id.edit_band_pages);
        editContact = findViewById(R.id.edit_band_contact);
        editLocation = findViewById(R.id.edit_band_location);
        editLongDesc = findViewById(R.id.edit_band_long_desc);
        Button btnDone = findViewById(R.id.edit_band_btn_save);

        HideKey.initialize(this);

        // Populate the genre picker with options
        genres = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.genres)));
        populateGenrePicker();
        // Keyboard input is disabled, so the genre can only be set through the picker.
        editGenre.setInputType(InputType.TYPE_NULL);

        // Edit mode requires a Band passed under the extra key "band".
        if (requestCode == REQUEST_EDIT_BAND)
        {
            // In edit mode, the band to edit was passed into this activity
            Band band = (Band) getIntent().getSerializableExtra(Band.SERIALIZE_KEY);
            // Keeping the id makes Save send the edited band under its existing id. In create mode
            // bandID stays null.
            bandID = band.bandID;
            // The existing avatar links are carried into the saved band, so an unchanged avatar
            // keeps them.
            avatarSmallImageLink = band.avatarSmallImageLink;
            avatarMediumImageLink = band.avatarMediumImageLink;
            avatarLargeImageLink = band.avatarLargeImageLink;

            setTitle(R.string.edit_band_title);
            BandAvatarManager avatarManager = new BandAvatarManager(this, imgAvatar);
            // The cache is skipped so a recently changed avatar is not shown stale.
            avatarManager.loadAvatarWithoutCache(band.avatarLargeImageLink);

            editName.setText(band.name);
            selectGenre(band.genre);
            editShortDesc.setText(band.shortDesc);
            editPages.setText(band.pages);
            editContact.setText(band.contact);
            editLocation.setText(band.location);
            editLongDesc.setText(band.longDesc);
        }
        else
        {
            setTitle(R.string.create_band_title);
        }

        btnEditAvatar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utilities.AvatarPicker.onClick(BandEditActivity.this);
            }
        });

        btnDone.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Validation runs first, so field errors appear even when offline. No request is
                // sent unless both checks pass.
                if (!validate() || !Connection.isNetworkAvailable(BandEditActivity.this))
                {
                    return;
                }

                Band newBand = new Band(editName.getText().toString(),
                        editGenre.getText().toString(),
                        editShortDesc.getText().toString(),
                        editPages.getText().toString(),
                        editContact.getText().toString(),
                        editLocation.getText().toString(),
                        editLongDesc.getText().toString(),
                        BandMember.STATUS_ADMIN,
                        avatarSmallImageLink,
                        avatarMediumImageLink,
                        avatarLargeImageLink);

                if (bandID != null)
                {
                    newBand.bandID = bandID;
                }

                // requestCode is unboxed here. It is never null, because onCreate sets it from the
                // extra with a -1 default.
                switch (requestCode)
                {
                    case REQUEST_NEW_BAND:
                        addBand(newBand);
                        break;
                    case REQUEST_EDIT_BAND:
                        editBand(newBand);
                        break;
                    default:
                        cancel();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_cancel, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemID = item.getItemId();

        if (itemID == R.id.cancel)
        {
            cancel();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Utilities.AvatarPicker.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The avatar image pick
        if (requestCode == Utilities.AvatarPicker.IMAGE_SELECTED_RESULT)
        {
            if (resultCode == RESULT_OK)
            {
                imgPath = Utilities.AvatarPicker.getFilePath(this, data);
                BandAvatarManager avatarManager = new BandAvatarManager(this, imgAvatar);
                avatarManager.loadAvatarFromDisk(imgPath);
            }
        }
    }



    private void addBand(final Band newBand)
    {
        User user = BrivovioApplication.getInstance().getUser_2();
        FretservAPI api = FretservAPI.getInstance();
        // The progress dialog stays up until goBackWithResult or cancel dismisses it.
        progressDialog.show();

        api.addBand(user.getAuthToken(), newBand, new Callback<BandResponse>()
        {
            @Override
            public void onResponse(Call<BandResponse> call, Response<BandResponse> response)
            {
                if (response.isSuccessful())
                {
                    BandResponse body = response.body();
                    Band savedBand = body.toBand();
                    // The avatar is uploaded only after the band is saved, because the upload
                    // needs the bandID from the server's reply.
                    changeBandAvatarAndReturn(savedBand);
                }
                else
                {
                    // A rejected save shows the server's error and returns RESULT_CANCELED.
                    Utilities.printErrorMessage(BandEditActivity.this, response);
                    cancel();
                }
            }

            @Override
            public void onFailure(Call<BandResponse> call, Throwable t)
            {
                Toast.makeText(BandEditActivity.this, R.string.conn_err, Toast.LENGTH_LONG).show();
                cancel();
            }
        });
    }



    private void editBand(final Band modifiedBand)
    {
        User user = BrivovioApplication.getInstance().getUser_2();
        FretservAPI api = FretservAPI.getInstance();
        progressDialog.show();

        api.editBand(user.getAuthToken(), modifiedBand, new Callback<BandResponse>()
        {
            @Override
            public void onResponse(Call<BandResponse> call, Response<BandResponse> response)
            {
                if (response.isSuccessful())
                {
                    BandResponse body = response.body();
                    Band newBand = body.toBand();
                    changeBandAvatarAndReturn(newBand);
                }
                else
                {
                    Utilities.printErrorMessage(BandEditActivity.this, response);
                    cancel();
                }
            }

            @Override
            public void onFailure(Call<BandResponse> call, Throwable t)
            {
                Toast.makeText(BandEditActivity.this, R.string.conn_err, Toast.LENGTH_LONG).show();
                cancel();
            }
        });
    }



    private void changeBandAvatarAndReturn(final Band band)
    {
        // imgPath is set only when an avatar pick returned RESULT_OK. Without one, the saved band
        // is returned as-is.
        if (imgPath != null)
        {
            // The picked file may be gone by now. The band is already saved, so it is still
            // returned, just without the new avatar.
            boolean exists = (new File(imgPath)).exists();
            if (!exists)
            {
                Toast.makeText(this, R.string.edit_band_file_not_exist, Toast.LENGTH_LONG).show();
                goBackWithResult(band);
            }
            else
            {
                User user = BrivovioApplication.getInstance().getUser_2();
                FretservAPI api = FretservAPI.getInstance();

                api.changeBandAvatar(user.getAuthToken(), band.bandID, imgPath, new Callback<AvatarResponse>()
                {
                    @Override
                    public void onResponse(Call<AvatarResponse> call, Response<AvatarResponse> response)
                    {
                        if (response.isSuccessful())
                        {
                            // Force Picasso to reload the band's cached avatar.
                            Picasso.with(BandEditActivity.this).invalidate(band.bandID.toString());
                            AvatarResponse image = response.body();
                            // The server's new links replace the old ones, so the caller receives
                            // the current avatar.
                            band.avatarSmallImageLink = image.avatar_small;
                            band.avatarMediumImageLink = image.avatar_medium;
                            band.avatarLargeImageLink = image.avatar_large;
                            goBackWithResult(band);
                        }
                        else
                        {
                            // The avatar upload was not accepted.  Notify the user but still return the band.
                            Toast.makeText(BandEditActivity.this, getString(R.string.general_err), Toast.LENGTH_LONG).show();
                            goBackWithResult(band);
                        }
                    }

                    @Override
                    public void onFailure(Call<AvatarResponse> call, Throwable t)
                    {
                        // The band itself was already saved, so a failed upload still returns it.
                        Toast.makeText(BandEditActivity.this, getString(R.string.conn_err), Toast.LENGTH_LONG).show();
                        goBackWithResult(band);
                    }
                });
            }
        }
        else
        {
            goBackWithResult(band);
        }
    }


    /**
     * Stop the progress dialog, save necessary information within an intent object and end
     * this activity.
     *
     * @param savedBand The new band object that will be saved through this intent.
     */
    private void goBackWithResult(final Band savedBand)
    {
        progressDialog.dismiss();
        Intent replyIntent = new Intent();
        replyIntent.putExtra(Band.SERIALIZE_KEY, savedBand);
        // The caller reads the saved band from the "band" extra.
        setResult(RESULT_OK, replyIntent);
        finish();
    }
    


    private void cancel()
    {
        progressDialog.dismiss();
        Intent replyIntent = new Intent();
        // The caller gets RESULT_CANCELED with an empty intent and no band.
        setResult(RESULT_CANCELED, replyIntent);
        finish();
    }



    /**
     * Set the value of the genre picker that will be displayed to the band's genre value.
     *
     * @param genre The genre that this band currently belongs to.
     */
    private void selectGenre(String genre)
    {
        // Display case is applied so the stored genre can match an entry in the picker's list.
        String detectedGenre = Utilities.toDisplayCase(genre);

        int index = genres.indexOf(detectedGenre);
        genrePicker.setSelectOptions(index);
        editGenre.setText(detectedGenre);
        editGenre.setError(null);
    }



    /**
     * Populate the genre picker with a list of genre options that bands are allowed to select.
     */
    private void populateGenrePicker()
    {
        genrePicker = new MyOptionsPickerView(this);
        genrePicker.setPicker(genres);
        genrePicker.setTitle("Genre");
        genrePicker.setCyclic(false);
        // The picker opens on the first genre until selectGenre picks another.
        genrePicker.setSelectOptions(0);

        genrePicker.setOnoptionsSelectListener(new MyOptionsPickerView.OnOptionsSelectListener()
        {
            @Override
            public void onOptionsSelect(int option1, int option2, int option3)
            {
                editGenre.setText(genres.get(option1));
                editGenre.setError(null);
            }
        });

        editGenre.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The keyboard is hidden before the picker opens so it does not cover the wheel.
                InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                genrePicker.show();
            }
        });
    }



    /**
     * This method contains the logic involved in validating all the user input within
     * this activity. Most fields will be checked to see if they are empty only, but some
     * may be checked to conform to a specific format.
     *
     * @return A boolean flag to determine if the input validation was successful.
     */
    public boolean validate()
    {
        boolean valid = true;
        String name = editName.getText().toString();

        // The name must be between 1 and 128 characters, inclusive.
        if (!isFieldValid(name, Band.MIN_BANDNAME_LENGTH, Band.MAX_BANDNAME_LENGTH, editName))
        {
            valid = false;
        }

        List<EditText> mandatoryFields = new ArrayList<EditText>();
        mandatoryFields.add(editGenre);
        mandatoryFields.add(editShortDesc);

        // Every mandatory field is checked, not just the first. Each empty one gets an error, and
        // focus ends on the last empty field checked.
        for (EditText e : mandatoryFields)
        {
            String text = e.getText().toString();
            if (text.isEmpty())
            {
                e.requestFocus();
                e.setError(getResources().getString(R.string.it_options_field_not_empty));
                valid = false;
            }
        }
        return valid;
    }



    /**
     * Validate a text input to ensure that it meets the length requirements. This method
     * also sets error messages on the input field when necessary.
     *
     * @param input  The target text that will checked.
     * @param min    The smallest amount of characters that this text must have, inclusively.
     * @param max    The largest amount of character that this text must have, inclusively.
     * @param target The input field that this text is from.
     *
     * @return A Boolean value that contains whether or not the text is valid.
     */
    public static Boolean isFieldValid(String input, int min, int max, EditText target)
    {
        // Any earlier error is cleared first, so a now-valid field shows none.
        target.setError(null);

        // Empty input fails even when min is 0.
        if (input.isEmpty() || input.length() < min)
        {
            target.requestFocus();
            target.setError(String.format("at least %d characters", min));
            return false;
        }
        else if (input.length() > max)
        {
            target.requestFocus();
            target.setError(String.format("less than %d characters", max));
            return false;
        }

        return true;
    }
}
