/*
 * Shows the subscription store: a header carousel, a mobile/web plan selector, yearly and monthly
 * price buttons and a subscribe button, all backed by the shared IAPManager. onCreate registers
 * the activity with IAPManager, sets the default selection to the mobile yearly SKU and calls
 * initUI. initUI hides the content behind a spinner and either fetches subscription SKU details
 * through populateStore or shows the store error. Every selection change runs through
 * selectSubscription, which reads only from the availableProducts map filled by that query, so
 * prices can appear only after the query succeeds. The subscribe listener hands selectedDetails,
 * set by the last successful selectSubscription, to IAPManager's purchase flow.
 */
package com.brivovio.BrivovioAndroid;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.facebook.CallbackManager;
import com.brivovio.BrivovioAndroid.billing.BillingConstants;
import com.brivovio.BrivovioAndroid.billing.IAPManager;
import com.brivovio.BrivovioAndroid.models.User;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sevenheaven.segmentcontrol.SegmentControl;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageClickListener;
import com.synnapps.carouselview.ImageListener;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorefrontActivity extends AppCompatActivity {

    private CallbackManager callbackManager;
    private IAPManager iap;
    private User user;
    private ConstraintLayout contentStack;
    private ProgressBar spinner;
    private SegmentControl selectorPlan;
    /**
     * Order matters: segment index 0 means "mobile" and 1 means "web", and both the segment click
     * handler and the indexOf lookup in selectSubscription rely on that.
     */
    private final List<String> PLAN_TYPES = new ArrayList<>(Arrays.asList("mobile", "web"));
    /**
     * Keyed by SKU string and filled from the details query; a SKU that comes back twice
     * overwrites its earlier entry.
     */
    private Map<String, SkuDetails> availableProducts;
    /**
     * Holds "mobile" or "web" and decides which SKU pair the yearly and monthly buttons choose
     * from.
     */
    private String selectedPlanType;
    /**
     * Starts at the mobile yearly SKU and changes only when selectSubscription finishes without an
     * exception.
     */
    private String selectedProductSku;
    /**
     * Passed to the purchase flow; stays null until some selection has been priced successfully.
     */
    private SkuDetails selectedDetails;
    private TextView txtYearlyTotalPrice;
    private TextView txtYearlyMonthlyPrice;
    private TextView txtMonthlyTotalPrice;
    private ImageButton btnYearly;
    private ImageButton btnMonthly;
    private Button btnSubscribe;
    private TextView txtTitle;
    private TextView txtSubscriptionLegal;
    /**
     * Indexed by carousel page position, which is why initUI sets the page count to this array's
     * length.
     */
    private final int[] headerImgs = new int[]{
            R.drawable.storefront_header1,
            R.drawable.storefront_header2,
            R.drawable.storefront_header3
    };
    private TextView txtTermsPrivacy;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storefront);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // set up external registry
        this.callbackManager = CallbackManager.Factory.create();

        // set up our in-app billing manager
        this.iap = IAPManager.getInstance();
        // Paired with deregisterActivityUI in onDestroy.
        this.iap.registerActivityUI(this);

        // set up our state
        this.availableProducts = new HashMap<>();
        // The user is read once here; onResume and updateLegalSubtext read its trial flag again
        // each time they run.
        this.user = BrivovioApplication.getInstance().getUser_2();
        this.selectedPlanType = "mobile";
        this.selectedProductSku = "suby1_0";
        this.initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshes purchases on every return to the screen, but only while the billing connection
        // reports OK; otherwise the refresh is skipped without notice.
        if (this.iap != null && this.iap.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK)
            this.iap.queryPurchases();

        // Re-read on every resume, so a change to the user's trial flag shows the next time the
        // screen becomes visible.
        this.txtTitle.setText( this.user.getUsedTrial()
                ? R.string.storefront_title_trial_unavailable
                : R.string.storefront_title_trial_available);
        this.btnSubscribe.setText( this.user.getUsedTrial()
                ? R.string.storefront_btn_subscribe_trial_unavailable
                : R.string.storefront_btn_subscribe_trial_available);

    }

    @Override
    protected void onDestroy()
    {
        // Undoes the registerActivityUI call from onCreate before the activity is torn down.
        this.iap.deregisterActivityUI();

        super.onDestroy();
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    private void initUI() {

        // pull up our header carousel
        CarouselView headerCarousel = (CarouselView) this.findViewById(R.id.storefront_img_header);
        // Using the array length keeps every position handed to the image listener inside
        // headerImgs.
        headerCarousel.setPageCount(this.headerImgs.length);
        headerCarousel.setImageListener(new ImageListener()
        {
            @Override
            public void setImageForPosition(int position, ImageView imageView)
            {
                // you can then place the appropriate image from the array
                // you passed to the carousel view
                imageView.setImageResource(headerImgs[position]);
            }
        });
        // give our header images an interaction that leads to the premium page -- the first image does nothing.
        headerCarousel.setImageClickListener( new ImageClickListener()
        {
            @Override
            public void onClick(int position)
            {
                if( position == 1 || position == 2 )
                    startActivity(
                        new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://store.example/premium/")));
            }
        });

        // locate our important assets
        this.contentStack = (ConstraintLayout) this.findViewById(R.id.storefront_container);
        this.spinner = (ProgressBar) this.findViewById(R.id.storefront_spinner);
        this.selectorPlan = (SegmentControl) this.findViewById(R.id.storefront_selector_plan);
        this.txtYearlyTotalPrice = (TextView) this.findViewById(R.id.storefront_yearly_total_price);
        this.txtYearlyMonthlyPrice = (TextView) this.findViewById(R.id.storefront_yearly_monthly_price);
        this.txtMonthlyTotalPrice = (TextView) this.findViewById(R.id.storefront_monthly_total_price);
        this.btnYearly = (ImageButton) this.findViewById(R.id.storefront_btn_yearly);
        this.btnMonthly = (ImageButton) this.findViewById(R.id.storefront_btn_monthly);
        this.btnSubscribe = (Button) this.findViewById(R.id.storefront_btn_subscribe);
        this.txtTitle = (TextView) this.findViewById(R.id.storefront_title);
        this.txtSubscriptionLegal = (TextView) this.findViewById(R.id.storefront_txt_subscription_legal);
        this.txtTermsPrivacy = (TextView) this.findViewById(R.id.storefront_txt_pp_tos);

        // Content stays hidden until SKU details arrive; populateStore reveals it, while
        // showStoreError only hides the spinner.
        this.contentStack.setVisibility(View.INVISIBLE);
        this.spinner.setVisibility(View.VISIBLE);
        this.spinner.animate();

        // work off the registered list of products from IAPManager
        if (iap.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
            this.populateStore();
        }
        else
        {
            this.showStoreError();
        }

        // listen for mobile vs desktop plan selector selections
        this.selectorPlan.setOnSegmentControlClickListener(new SegmentControl.OnSegmentControlClickListener() {
            @Override
            public void onSegmentControlClick(int index) {
                // Switching plan type always lands on that plan's yearly SKU, whichever duration
                // was chosen before.
                selectedPlanType = PLAN_TYPES.get(index);
                String newPlan = (index == 0 ? "suby1_0" : "androidsubdesky1_0");
                selectSubscription(newPlan);
            }
        });

        // listen for UI events related to yearly versus monthly plan selection
        this.btnYearly.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Both duration buttons keep the current plan type and change only the duration.
                String newPlan = selectedPlanType.equals("mobile") ? "suby1_0" : "androidsubdesky1_0";
                selectSubscription(newPlan);
            }
        });
        this.btnMonthly.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String newPlan = selectedPlanType.equals("mobile") ? "subm1_0" : "androidsubdeskm1_0";
                selectSubscription(newPlan);
            }
        });
        // subscribe is a field initializer, so it already exists when initUI runs from onCreate.
        this.btnSubscribe.setOnClickListener(this.subscribe);


        // display our terms of service / privacy policy
        Spanned tos = Html.fromHtml(getString(R.string.storefront_tos_pp));
        this.txtTermsPrivacy.setText(tos);
        this.txtTermsPrivacy.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void populateStore() {
        
        // work with all the stored SKUs
        List<String> skuList = BillingConstants.getSkuList(BillingClient.SkuType.SUBS);

        this.iap.querySkuDetailsAsync(
                BillingClient.SkuType.SUBS,
                skuList,
                new SkuDetailsResponseListener()
        {
            @Override
            public void onSkuDetailsResponse(BillingResult responseCode, List<SkuDetails> skuDetailsList)
            {
                // A failed query hides the spinner and content and shows the unavailable toast.
                if (responseCode.getResponseCode() != BillingClient.BillingResponseCode.OK)
                {
                    showStoreError();
                    return;
                }

                // if we received detailed product information back properly..
                if(skuDetailsList != null && skuDetailsList.size() > 0)
                {
                    for(SkuDetails skuDetails : skuDetailsList)
                        availableProducts.put(skuDetails.getSku(), skuDetails);

                    // Reveals the store only when at least one product was stored.
                    if (availableProducts.size() > 0) {
                        spinner.setVisibility(View.INVISIBLE);
                        contentStack.setVisibility(View.VISIBLE);
                        // Prices the remembered selection, which starts as the mobile yearly plan.
                        // Run after the reveal, so a failure here hides the store again.
                        selectSubscription(selectedProductSku);
                    }
                    else
                    {
                        showStoreError();
                    }
                }
                else showStoreError();
            }
        });
    }

    /**
     * Fills the legal text resource with the shown price string and the unit word "year" or
     * "month", choosing the trial or no-trial variant from the user's flag.
     */
    private void updateLegalSubtext(String price, String newTimeUnit)
    {
        int resId = R.string.storefront_legal_subtext_trial_available;
        if(this.user.getUsedTrial())
            resId = R.string.storefront_legal_subtext_trial_unavailable;

        String newText = getResources().getString(resId, price, newTimeUnit);
        this.txtSubscriptionLegal.setText(newText);
    }

    /**
     * Reprices the screen for a SKU: maps it to plan type and duration through BillingConstants,
     * shows both prices of that plan, highlights the duration button, rewrites the legal line and
     * only then stores the SKU and its details. Any exception on the way, such as a SKU missing
     * from availableProducts, goes to showStoreError and leaves the previous selection values as
     * they were.
     */
    private void selectSubscription(String sku)
    {
        try
        {
            // determine the plan option based on the type of SKU
            String newPlan = BillingConstants.getSubscriptionPlanType(sku);
            this.selectorPlan.setSelectedIndex(this.PLAN_TYPES.indexOf(newPlan));

            // fetch the yearly rates for the selected plan and display them accordingly
            String newYearlySKU = ( newPlan.equals("mobile") ? "suby1_0" : "androidsubdesky1_0" );
            // The yearly SKU of the plan is read whatever duration was picked, since both prices
            // are always on screen.
            SkuDetails yearlySkuDetails = this.availableProducts.get(newYearlySKU);
            this.txtYearlyTotalPrice.setText(yearlySkuDetails.getPrice());
            // Micros move six places left and divide by 12, rounded half up to two places:
            // 29990000 micros gives 29.99, then 2.499 rounds to 2.50.
            BigDecimal yearlyMicros = new BigDecimal(yearlySkuDetails.getPriceAmountMicros());
            BigDecimal yearlyPrice = yearlyMicros.movePointLeft(6);
            BigDecimal newMonthlyPrice = yearlyPrice.divide(new BigDecimal(12), 2, RoundingMode.HALF_UP);
            NumberFormat formatter = NumberFormat.getInstance();
            Currency currency = Currency.getInstance(yearlySkuDetails.getPriceCurrencyCode());
            formatter.setCurrency(currency);
            // Fixes decimals at the currency's own count. For example, yen has 0, so the monthly
            // figure is shown whole, and 3.9 dollars show as 3.90.
            formatter.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            formatter.setMinimumFractionDigits(currency.getDefaultFractionDigits());
            String newMonthlyD = formatter.format(newMonthlyPrice);
            // Swaps the first run of digits, commas and periods in the store's yearly price string
            // for the monthly figure, keeping the currency symbol: "$29.99" becomes "$2.50".
            Matcher m = Pattern.compile("[0-9,.]+").matcher(yearlySkuDetails.getPrice());
            String monthlyTxt = m.replaceFirst(newMonthlyD);
            this.txtYearlyMonthlyPrice.setText(monthlyTxt);

            // fetch the monthly rate for the selected plan and display it accordingly
            String newMonthlySKU = ( newPlan.equals("mobile") ? "subm1_0" : "androidsubdeskm1_0" );
            SkuDetails monthlySkuDetails = this.availableProducts.get(newMonthlySKU);
            // The monthly price is shown as the store's own string, with no reformatting.
            this.txtMonthlyTotalPrice.setText(monthlySkuDetails.getPrice());

            // determine the duration of the subscription; highlight the plan in the UI
            String existingDuration = BillingConstants.getSubscriptionDuration(sku);
            if(existingDuration.equals("yearly")) {
                this.btnYearly.setImageResource(R.drawable.storefront_btn_yearly_active);
                this.btnMonthly.setImageResource(R.drawable.storefront_btn_monthly_inactive);
                // The legal line reuses the text already on screen, so it matches the store's
                // price format.
                this.updateLegalSubtext(this.txtYearlyTotalPrice.getText().toString(), "year");
            }
            else {
                this.btnMonthly.setImageResource(R.drawable.storefront_btn_monthly_active);
                this.btnYearly.setImageResource(R.drawable.storefront_btn_yearly_inactive);
                this.updateLegalSubtext(this.txtMonthlyTotalPrice.getText().toString(), "month");
            }

            // finally, set up the SKU details that users will be purchasing later on
            this.selectedProductSku = sku;
            this.selectedDetails = this.availableProducts.get(this.selectedProductSku);
        }

        catch( Exception e )
        {
            this.showStoreError();
        }
    }

    /**
     * Hides both spinner and content, leaving only the toast; nothing in this method shows the
     * content again.
     */
    private void showStoreError()
    {
        this.spinner.setVisibility(View.INVISIBLE);
        this.contentStack.setVisibility(View.INVISIBLE);
        Toast.makeText(
            StorefrontActivity.this,
            R.string.iab_unavailable,
            Toast.LENGTH_LONG).show();
    }

    /**
     * Checks in order: billing connection OK, then whether the user already subscribes. Only a
     * non-subscriber with a working connection reaches the purchase flow, which also receives the
     * username.
     */
    final View.OnClickListener subscribe = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if( iap == null || iap.getBillingClientResponseCode() != BillingClient.BillingResponseCode.OK ) {
                Toast.makeText(
                    StorefrontActivity.this,
                    R.string.iab_unavailable,
                    Toast.LENGTH_LONG).show();
            }
            else if(user.isSubscriber()) {
                Toast.makeText(
                    StorefrontActivity.this,
                    R.string.already_subscriber,
                    Toast.LENGTH_SHORT).show();
            }
            else {
                iap.initiatePurchaseFlow(selectedDetails, BillingClient.SkuType.SUBS, user.getUsername());
            }
        }
    };
}
