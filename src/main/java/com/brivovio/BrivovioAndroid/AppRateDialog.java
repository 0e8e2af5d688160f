/*
 * Decides when to ask the user about the app and leads them through a short chain of bottom-sheet
 * dialogs. show checks usage counters, feedback state and prompt history from
 * SharedPreferencesManager, records the prompt, then asks whether the user likes the app. A yes
 * leads to the rating prompt and the store listing. A no leads to the feedback prompt and
 * FeedbackDialog. Reaching the store or the feedback dialog stores a flag that blocks later
 * prompts.
 */
package com.brivovio.BrivovioAndroid;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.crowdfire.cfalertdialog.CFAlertDialog;
import com.brivovio.BrivovioAndroid.models.SharedPreferencesManager;

public class AppRateDialog {
    /**
     * Minimum stored logins and transcriptions required before any prompt.
     */
    private static final int LOGIN_THRESHOLD = 5;
    private static final int TRANSCRIPTION_THRESHOLD = 5;
    /**
     * Weeks that must pass since the last prompt; a double because elapsed time is compared in
     * fractional weeks.
     */
    private static final double PRESENTATION_TIMEOUT_WEEKS = 2;
    /**
     * Highest prompt count still allowed; the check uses <=, so counts 0 through 3 pass.
     */
    private static final int PRESENTATION_HARD_LIMIT = 3;
    private Context mContext;

    public AppRateDialog(Context context) {
        this.mContext = context;
    }

    /**
     * All five conditions must hold: no feedback given yet, enough transcriptions, enough logins,
     * enough time since the last prompt, and a prompt count not above the limit.
     */
    private boolean shouldDisplay() {
        boolean hasGivenFeedback =
                SharedPreferencesManager.getInstance().getBoolean(
                        SharedPreferencesManager.Key.HAS_PROVIDED_APP_FEEDBACK_KEY,
                        false
                );
        int numTranscriptions =
                SharedPreferencesManager.getInstance().getInt(SharedPreferencesManager.Key.STATS_NUM_TRANSCRIPTIONS_KEY, 0);
        int numLogins =
                SharedPreferencesManager.getInstance().getInt(SharedPreferencesManager.Key.STATS_NUM_LOGINS_KEY, 0);
        // When no prompt time is stored, a fixed past timestamp is used instead, so the time check
        // is measured from that rather than failing.
        long lastDate =
                SharedPreferencesManager.getInstance().getLong(SharedPreferencesManager.Key.LAST_APP_FEEDBACK_PROMPT_KEY, 1522454400000l);
        // A week is 604,800,000 ms, so 1,209,600,000 ms since the last prompt gives 2.0 weeks,
        // just enough to pass.
        double timeSince = (double) (System.currentTimeMillis() - lastDate) / (1000l * 60l * 60l * 24l * 7l);
        int numPrompts =
                SharedPreferencesManager.getInstance().getInt(SharedPreferencesManager.Key.NUM_APP_FEEDBACK_PROMPTS_KEY, 0);
        return !hasGivenFeedback &&
                numTranscriptions >= TRANSCRIPTION_THRESHOLD &&
                numLogins >= LOGIN_THRESHOLD &&
                timeSince >= PRESENTATION_TIMEOUT_WEEKS &&
                numPrompts <= PRESENTATION_HARD_LIMIT;
    }

    public void show() {
        if (!shouldDisplay()) return;
        // Inside the anonymous click listeners, this would mean the listener, so the outer dialog
        // is captured as self.
        AppRateDialog self = this;

        CFAlertDialog.Builder builder = (new CFAlertDialog.Builder(mContext))
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                .setTitle(R.string.app_rate_prompt_title)
                .addButton(
                        mContext.getString(R.string.app_rate_prompt_yes),
                        -1,
                        -1,
                        CFAlertDialog.CFAlertActionStyle.POSITIVE,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Each button closes the current sheet before opening the next, so
                                // only one sheet shows at a time.
                                dialogInterface.dismiss();
                                self.displayRatingPromptDialog();
                    }
                }
        )
        .addButton(
            mContext.getString(R.string.app_rate_prompt_no),
                    -1,
                    -1,
                    CFAlertDialog.CFAlertActionStyle.DEFAULT,
                    CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            self.displayFeedbackPromptDialog();
                }
        });

        // The count and time are stored before the sheet appears, so a prompt dismissed without
        // either button still counts toward the limit and restarts the two-week wait.
        SharedPreferencesManager.getInstance().incrementInt(
                SharedPreferencesManager.Key.NUM_APP_FEEDBACK_PROMPTS_KEY
        );

        SharedPreferencesManager.getInstance().put(
                SharedPreferencesManager.Key.LAST_APP_FEEDBACK_PROMPT_KEY,
                System.currentTimeMillis()
        );
        builder.show();
    }

    /**
     * Second step after a yes: offers the store listing. Declining only closes the sheet and
     * stores nothing, so the user can be asked again later.
     */
    private void displayRatingPromptDialog() {
        AppRateDialog self = this;
        (new CFAlertDialog.Builder(mContext))
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                .setTitle(R.string.app_rate_prompt_rate_title)
                .setMessage(R.string.app_rate_prompt_rate_msg)
                .addButton(
                        mContext.getString(R.string.app_rate_prompt_rate_yes),
                        -1,
                        -1,
                        CFAlertDialog.CFAlertActionStyle.POSITIVE,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                self.requestReview();
                            }
                        }
                )
                .addButton(
                        mContext.getString(R.string.app_rate_prompt_rate_no),
                        -1,
                        -1,
                        CFAlertDialog.CFAlertActionStyle.DEFAULT,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }
                )
                .show();
    }

    private void requestReview() {
        // The feedback flag is stored only after startActivity returns; with no app store to
        // open, the flag stays unset.
        try {
            // The market scheme with this app's own package name opens its listing in an installed
            // store app.
            mContext.startActivity(new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + mContext.getPackageName())
            ));
        } catch (ActivityNotFoundException e) {
            return;
        }
        SharedPreferencesManager.getInstance().put(
                SharedPreferencesManager.Key.HAS_PROVIDED_APP_FEEDBACK_KEY,
                true
        );
    }

    /**
     * Second step after a no: offers to send feedback. Declining only closes the sheet and stores
     * nothing.
     */
    private void displayFeedbackPromptDialog() {
        AppRateDialog self = this;
        (new CFAlertDialog.Builder(mContext))
                .setDialogStyle(CFAlertDialog.CFAlertStyle.BOTTOM_SHEET)
                .setTitle(R.string.app_rate_prompt_feedback_title)
                .setMessage(R.string.app_rate_prompt_feedback_msg)
                .addButton(
                        mContext.getString(R.string.app_rate_prompt_feedback_yes),
                        -1,
                        -1,
                        CFAlertDialog.CFAlertActionStyle.POSITIVE,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                self.requestFeedback();
                            }
                        }
                )
                .addButton(
                        mContext.getString(R.string.app_rate_prompt_feedback_no),
                        -1,
                        -1,
                        CFAlertDialog.CFAlertActionStyle.DEFAULT,
                        CFAlertDialog.CFAlertActionAlignment.JUSTIFIED,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }
                )
                .show();
    }

    /**
     * The flag is stored before FeedbackDialog opens, so it stays set even if the user leaves that
     * dialog without sending anything.
     */
    private void requestFeedback() {
        SharedPreferencesManager.getInstance().put(
                SharedPreferencesManager.Key.HAS_PROVIDED_APP_FEEDBACK_KEY,
                true
        );
        (new FeedbackDialog(mContext)).show();
    }
}
