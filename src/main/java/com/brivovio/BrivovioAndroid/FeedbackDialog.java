/*
 * Opens the user's choice of email app with a support message filled in from string resources. The
 * current username, device name and OS version are substituted into the body template, and the
 * recipient and subject come from resources.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brivovio.BrivovioAndroid.models.Device;

public class FeedbackDialog {
    private Context mContext;

    public FeedbackDialog(Context context) {
        this.mContext = context;
    }

    public void show() {
        BrivovioApplication app = BrivovioApplication.getInstance();
        String body = mContext.getResources().getString(R.string.contactus_email_body);
        // replaceFirst takes a regex, hence the escaped braces, and reads $ and \ in the replacement,
        // hence the quoted username. Only the first occurrence of each placeholder is replaced.
        body = body.replaceFirst("\\{\\{ username \\}\\}", java.util.regex.Matcher.quoteReplacement(app.getUser_2().getUsername()));
        body = body.replaceFirst("\\{\\{ device \\}\\}", Device.getName());
        body = body.replaceFirst("\\{\\{ os \\}\\}", Device.getOS());

        Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare mailto: URI offers only apps that handle mailto links. The
        // recipient is passed in EXTRA_EMAIL rather than in the URI.
        mailIntent.setData(Uri.parse("mailto:"));
        mailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mContext.getResources().getString(R.string.support_email)});
        mailIntent.putExtra(Intent.EXTRA_SUBJECT, mContext.getResources().getString(R.string.contactus_email_subject));
        mailIntent.putExtra(Intent.EXTRA_TEXT, body);

        mContext.startActivity(
                Intent.createChooser(
                        mailIntent,
                        mContext.getResources().getString(R.string.contactus_email_intent_title)
                )
        );
    }
}
