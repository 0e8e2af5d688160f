/*
 * Displays a transcription's sheet-music page from the server in a JavaScript-enabled WebView,
 * sending the current user's auth token. onCreate reads the InstrumentTranscription extra and
 * builds the page URL from the server root and the transcription's transcribedSheetMusicHID. It
 * sends an Authorization header on the first load and on any later navigation to the root's
 * scheme, host and port. The lifecycle methods pass pause and resume on to the WebView and destroy
 * it at the end. The edit menu item opens StorefrontActivity or shows a notice dialog, depending
 * on subscription status.
 */
package com.brivovio.BrivovioAndroid;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.brivovio.BrivovioAndroid.models.InstrumentTranscription;
import com.brivovio.BrivovioAndroid.models.User;

import java.util.HashMap;
import java.util.Map;

public class TranscribedMIDIActivity extends AppCompatActivity {

    private WebView webView;
    private InstrumentTranscription it;
    private static final String URL = "transcribedmidi";
    private static final String AUTHORIZATION_HEADER_KEY = "Authorization";
    private static final String AUTHORIZATION_TYPE = "Token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // pull UI from layout
        this.setContentView(R.layout.activity_transcribed_midi);

        // pull input from previous activity
        Intent intent = this.getIntent();
        this.it = (InstrumentTranscription)intent.getSerializableExtra(InstrumentTranscription.SERIALIZE_KEY);

        // build the url
        final String root = this.getString(R.string.server_root);
        // Produces root + "transcribedmidi/" + HID + "/", so the root resource is expected to end
        // in a slash for the path to join correctly.
        final String specificURL = String.format("%s%s/%s/", root, URL, this.it.transcribedSheetMusicHID);
        this.webView = (WebView) this.findViewById(R.id.transcribed_midi_web);
        this.webView.getSettings().setJavaScriptEnabled(true);

        // Built once and reused for every server navigation; the token is read at creation and not
        // refreshed while the page stays open.
        final Map<String, String> httpHeaders = new HashMap<String, String>();
        httpHeaders.put(AUTHORIZATION_HEADER_KEY,
                String.format("%s %s", AUTHORIZATION_TYPE, BrivovioApplication.getInstance().getUser_2().getAuthToken()));

        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only URLs matching the server root carry the token header; any other link loads
                // without it.
                if (isServerUrl(url, root))
                    view.loadUrl(url, httpHeaders);
                else
                    view.loadUrl(url);
                // Returning true after loading keeps navigation inside this WebView.
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                // Same default handling as TermsActivity: the load is cancelled on a certificate
                // error.
                super.onReceivedSslError(view, handler, error);
            }
        });

        // load the specified URL on a web view
        this.webView.loadUrl(specificURL, httpHeaders);
    }

    /**
     * Compares scheme and host ignoring case, and port exactly. Uri.getPort gives -1 when no port
     * is written, so a root with no port and a URL naming the default port, such as :443, do not
     * match.
     */
    private static boolean isServerUrl(String url, String root) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(root);
        return target.getScheme() != null
                && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null
                && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }

    @Override
    public void onPause() {

        // Pauses the WebView before the activity's own pause; onResume resumes it after.
        this.webView.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        this.webView.onResume();
    }

    @Override
    protected void onDestroy() {

        // release the web view's resources
        this.webView.destroy();
        // Cleared after destroy so the destroyed WebView is not used again.
        this.webView = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // pull menu from layout
        this.getMenuInflater().inflate(R.menu.menu_transcribed_midi, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        // decide what to do with different menu items pressed
        int id = menuItem.getItemId();
        if (id == R.id.transcribed_midi_edit) {
            User u = BrivovioApplication.getInstance().getUser_2();
            // Opens the store when the user isn't a subscriber, or subscribes with a type other
            // than "web"; a subscriber whose type is null or "web" gets the dialog.
            if( !u.isSubscriber() || !( u.subscriptionType() == null || u.subscriptionType().equals("web") ) ) {
                Intent intent = new Intent(this, StorefrontActivity.class);
                startActivity(intent);
            }
            else {
                final Dialog dialog = new Dialog(this);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setContentView(R.layout.dialog_okay);

                // Full width, and only as tall as its content.
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView txtMsg = (TextView) dialog.findViewById(R.id.micsetup_tutorial_msg);
                Button btnOkay = (Button) dialog.findViewById(R.id.micsetup_tutorial_okay);

                txtTitle.setText(this.getString(R.string.transcribed_midi_download_dialog_title));
                txtMsg.setText(this.getString(R.string.transcribed_midi_download_dialog_message));
                btnOkay.setText(this.getString(R.string.transcribed_midi_download_dialog_okay));

                btnOkay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.show();
            }
            // The edit item counts as handled on both branches.
            return true;
        }
        // Every other item goes to the default handling.
        return super.onOptionsItemSelected(menuItem);
    }
}
