/*
 * Shows a checkout screen for one product, with one highlighted payment method at the top and the
 * remaining methods in a two-column grid. setArguments must supply the product under "PRODUCT"
 * before onCreateView runs. onCreateView picks the user's country from up to five sources, orders
 * the enabled payment cards for that country, and fills the header from the first card. Tapping
 * the header, or an enabled "google" card in the grid, launches a purchase through PayManager,
 * while a disabled one opens an info dialog. onResume and onPause register and unregister two
 * local broadcast receivers, and the grid is scrolled to the top on view creation and on each
 * resume.
 */
package app.coupons;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.transform.XbrzTransformation;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataModel.PaymentCard;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import dating.tindoo.app.R;

import java.util.ArrayList;
import java.util.Locale;

import app.billing.PayManager;
import app.ui.adapter.PaymentCardAdapter;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

/**
 * Acts as the grid adapter's click listener, so card taps arrive in onCardClick with the adapter
 * position.
 */
public class PaymentMethodsFragment extends BaseFragment implements PaymentCardAdapter.PaymentCardClickListener {

    /**
     * Product whose payment-method flags and package id drive both the card list and the purchase
     * call. It is set only by setArguments and stays null when the bundle has no PRODUCT entry.
     */
    private ProductListElementGetResponse productResponse = null;
    /**
     * Payment method key of the highlighted first card, written in onCreateView.
     */
    private String selectedPaymentMethod;
    /**
     * Created only when the grid has more than one card; onCardClick reads cards from it by
     * position.
     */
    private PaymentCardAdapter adapter;

    private View paymentMethodsContainer;
    private RecyclerView recyclerView;

    private View rootView;
    /**
     * Time of the last accepted purchase launch. It starts at 0, so the first tap always passes
     * the 3000 ms check in startGooglePurchase.
     */
    private long lastClickTime;

    /**
     * Overlay that is hidden on pause and when a GenerateMicroPaymentUrl request reports an error.
     */
    private View loadingWrapper;

    /**
     * Each pass goes through rootView.postDelayed and then recyclerView.post, so the scroll runs
     * on the UI thread after the work already queued ahead of it, including pending layout.
     */
    private void scheduleScrollToTop() {
        // sofort und nach 250 ms erneut nach oben scrollen
        postScrollToTopDelayed(0);
        postScrollToTopDelayed(250);
    }

    private void postScrollToTopDelayed(long delayMs) {
        // Needs rootView to be inflated, which onCreateView does before the first call.
        rootView.postDelayed(this::postScrollToTop, delayMs);
    }

    /**
     * Pulls the product out of the bundle before handing it to the base class, so productResponse
     * is ready when onCreateView runs. A null bundle, or one without PRODUCT, leaves the field
     * unchanged.
     */
    @Override
    public void setArguments(Bundle args) {

        if (args != null)
        {
            if (args.containsKey("PRODUCT")) {
                // The cast needs the stored value to be a ProductListElementGetResponse; any other
                // Serializable under this key throws ClassCastException.
                productResponse = (ProductListElementGetResponse) args.getSerializable("PRODUCT");
            }
        }

        super.setArguments(args);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // Fades in the header container and the grid, which onCreateView left at alpha 0. Each
        // fade waits 200 ms, then takes 200 ms on a hardware layer. ViewPropertyAnimator starts on
        // its own, so no start() call is needed.
        super.onViewCreated(view, savedInstanceState);

        paymentMethodsContainer.animate().alpha(1f).setStartDelay(200).setDuration(200).withLayer();
        recyclerView.animate().alpha(1f).setStartDelay(200).setDuration(200).withLayer();

    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Only logs the change; the view is not rebuilt here.
        Logger2.log("PaymentMethodsFragment", "onConfigurationChanged.");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger2.log("PaymentMethodsFragment", "purchaseDebug:    - PaymentMethodsFragment - onCreateView");
        // rootView is kept because onViewCreated and the scroll helpers read views through it
        // after this method returns.
        rootView = inflater.inflate(R.layout.fragment_dynamic_payment_methods, container, false);

        loadingWrapper = rootView.findViewById(R.id.highlighted_payment_method_loading_screen_wrapper);

        recyclerView = rootView.findViewById(R.id.mp_recyclerview);

        ProductListElementGetResponse response = productResponse;

        // Cards in display order: index 0 becomes the header and the rest feed the grid.
        ArrayList<PaymentCard> list = new ArrayList<>();
        // Cards are built only when this check passes; otherwise the list stays empty.
        if (Utils.hasSufficientCreditsOrAccess()) {

            // Each card takes a localized title and description, a drawable resource of 0, an icon
            // URL, and the method key that later fills selectedPaymentMethod.
            PaymentCard creditCard = new PaymentCard(getActivity().getString(R.string.checkout_paymentoptions_provider_mp_creditcard),
                    getActivity().getString(R.string.checkout_paymentoptions_provider_mp_creditcard_text),
                    0,
                    "https://www.micropayment.ch/resources/?what=img&group=cc&show=type-j.2",
                    "creditcard");

            PaymentCard paypal = new PaymentCard(getActivity().getString(R.string.checkout_paymentoptions_provider_paypal),
                    getActivity().getString(R.string.checkout_paymentoptions_provider_paypal_text),
                    0,
                    "https://www.micropayment.ch/resources/?what=img&group=ppl&show=type-j.2",
                    "paypal");

            PaymentCard instant = new PaymentCard(getActivity().getString(R.string.checkout_paymentoptions_provider_mp_instantpay),
                    getActivity().getString(R.string.checkout_paymentoptions_provider_mp_instantpay_text),
                    0,
                    "https://www.micropayment.ch/resources/?what=img&group=sofort&show=type-j.2",
                    "instant");

            PaymentCard call2pay = new PaymentCard(getActivity().getString(R.string.checkout_paymentoptions_provider_mp_call2pay),
                    getActivity().getString(R.string.checkout_paymentoptions_provider_mp_call2pay_text),
                    0,
                    "https://www.micropayment.ch/resources/?what=img&group=c2p&show=type-j.2",
                    "call2pay");

            PaymentCard paysafecard = new PaymentCard(getActivity().getString(R.string.checkout_paymentoptions_provider_mp_paysafecard),
                    getActivity().getString(R.string.checkout_paymentoptions_provider_mp_paysafecard_text),
                    0,
                    "https://www.micropayment.ch/resources/?what=img&group=psc&show=type-j.2",
                    "paysafecard");

            PaymentCard prepay = new PaymentCard(getActivity().getString(R.string.checkout_paymentoptions_provider_mp_prepay),
                    getActivity().getString(R.string.checkout_paymentoptions_provider_mp_prepay_text),
                    0,
                    "https://www.micropayment.ch/resources/?what=img&group=pp&show=type-j.2",
                    "prepay");

            PaymentCard handypay = new PaymentCard(getActivity().getString(R.string.checkout_paymentoptions_provider_mp_sms),
                    getActivity().getString(R.string.checkout_paymentoptions_provider_mp_sms_text),
                    0,
                    "https://www.micropayment.ch/resources/?what=img&group=hp&show=type-j.2",
                    "handypay");

            Logger2.log("PaymentMethodsFragment", "country: " + DataCachingManager.getInstance().getCurrentUser().getCountry());

            // Tries up to five country sources in turn: profile, SIM, mobile network,
            // configuration MCC, then first system locale. Sources after the profile are read only
            // while the list is still empty, so the first source that matches a group with at
            // least one enabled method decides the whole list, and each card is added at most
            // once. A known country with no enabled methods falls through to the next source.
            for (int i = 0; i < 5; i++) {

                // Reset on every pass, so a source that yields nothing leaves country null and the
                // pass is skipped.
                String country = null;

                if (i == 0) {
                    if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getCountry() != null) {
                        // Upper-casing with Locale.US keeps the comparisons below independent of
                        // the device language.
                        country = DataCachingManager.getInstance().getCurrentUser().getCountry().toUpperCase(Locale.US);
                    }
                } else if (list.size() == 0 && i == 1) {
                    TelephonyManager manager = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

                    // SIM country ISO code, trimmed and upper-cased, so for example "de" becomes
                    // "DE".
                    country = manager.getSimCountryIso();

                    if (country != null) {
                        country = country.trim().toUpperCase(Locale.US);
                    }
                } else if (list.size() == 0 && i == 2) {
                    TelephonyManager manager = (TelephonyManager) MyApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

                    country = manager.getNetworkCountryIso();

                    if (country != null) {
                        country = country.trim().toUpperCase(Locale.US);
                    }
                } else if (list.size() == 0 && i == 3) {
                    // mcc is 0 when no mobile country code is set, so the lookup runs only with a
                    // real code.
                    if (MyApplication.getInstance().getResources().getConfiguration().mcc > 0) {
                        country = Utils.getCountryCodeFromMcc(MyApplication.getInstance(), false);
                    }
                } else if (list.size() == 0 && i == 4) {
                    // An exception while reading the locale is reported and leaves country null,
                    // so the loop moves on.
                    try {
                        Configuration config = MyApplication.getInstance().getResources().getConfiguration();
                        if (config != null && config.getLocales().size() > 0 && config.getLocales().get(0) != null) {
                            Locale loc = config.getLocales().get(0);
                            country = Utils.getCountryFromLocale(loc);
                        }
                    } catch (Exception e) {
                        ErrorReporter.reportException(e);
                    }
                }

                // Skips missing or one-character values such as null, "" or "D". Any longer string
                // that matches none of the groups below also adds nothing.
                if (country == null || country.trim().length() <= 1) {
                    continue;
                }

                // Each country group adds only the enabled methods, in its own priority order. The
                // accepted spellings are upper-case ISO two- and three-letter codes plus country
                // names in several languages. Example: a German profile with only paypal and
                // creditCard enabled gives [paypal, creditCard].
                if (country.equals("DE") || country.equals("DEU") || country.equals("GER") || country.equals("DEUTSCHLAND") || country.equals("GERMANY") || country.equals("ALLEMAGNE")) {

                    if (response.getPaymentMethods().isPayPal()) {
                        list.add(paypal);
                    }

                    if (response.getPaymentMethods().isSofort()) {
                        list.add(instant);
                    }

                    if (response.getPaymentMethods().isPaysafecard()) {
                        list.add(paysafecard);
                    }

                    if (response.getPaymentMethods().isPrepay()) {
                        list.add(prepay);
                    }

                    if (response.getPaymentMethods().isHandyPay()) {
                        list.add(handypay);
                    }

                    if (response.getPaymentMethods().isCreditCard()) {
                        list.add(creditCard);
                    }

                    if (response.getPaymentMethods().isCall2Pay()) {
                        list.add(call2pay);
                    }
                } else if (country.equals("AT") || country.equals("AUT") || country.equals("ÖSTERREICH") || country.equals("AUSTRIA") || country.equals("AUTRICHE")) {

                    // Austria puts instant first, then paypal and creditCard.
                    if (response.getPaymentMethods().isSofort()) {
                        list.add(instant);
                    }

                    if (response.getPaymentMethods().isPayPal()) {
                        list.add(paypal);
                    }

                    if (response.getPaymentMethods().isCreditCard()) {
                        list.add(creditCard);
                    }

                    if (response.getPaymentMethods().isPaysafecard()) {
                        list.add(paysafecard);
                    }

                    if (response.getPaymentMethods().isPrepay()) {
                        list.add(prepay);
                    }

                    if (response.getPaymentMethods().isHandyPay()) {
                        list.add(handypay);
                    }

                    if (response.getPaymentMethods().isCall2Pay()) {
                        list.add(call2pay);
                    }
                } else if (country.equals("CH") || country.equals("CHE") || country.equals("SCHWEIZ") || country.equals("SWITZERLAND") || country.equals("SUISSE") || country.equals("SVIZZERA")) {

                    // Same as Germany except that creditCard moves up to third place and handypay
                    // comes before prepay.
                    if (response.getPaymentMethods().isPayPal()) {
                        list.add(paypal);
                    }

                    if (response.getPaymentMethods().isSofort()) {
                        list.add(instant);
                    }

                    if (response.getPaymentMethods().isCreditCard()) {
                        list.add(creditCard);
                    }

                    if (response.getPaymentMethods().isPaysafecard()) {
                        list.add(paysafecard);
                    }

                    if (response.getPaymentMethods().isHandyPay()) {
                        list.add(handypay);
                    }

                    if (response.getPaymentMethods().isPrepay()) {
                        list.add(prepay);
                    }

                    if (response.getPaymentMethods().isCall2Pay()) {
                        list.add(call2pay);
                    }
                } else if (country.equals("UK") || country.equals("GB") || country.equals("GBR") || country.equals("GREAT BRITAIN") || country.equals("UNITED KINGDOM") || country.equals("U.K.") || country.equals("VEREINIGTES KÖNIGREICH") || country.equals("GROßBRITANNIEN") || country.equals("ENGLAND") || country.equals("SCHOTTLAND") || country.equals("SCOTLAND") || country.equals("WALES") || country.equals("NORDIRLAND") || country.equals("NORTH IRELAND") ||
                        country.equals("IE") || country.equals("IRL") || country.equals("IRELAND") || country.equals("IRLAND") || country.equals("AU") || country.equals("AUS") || country.equals("AUSTRALIA") ||
                        country.equals("FR") || country.equals("FRA") || country.equals("FRANCE") || country.equals("ES") || country.equals("ESP") || country.equals("SPAIN") || country.equals("ESPAÑA") || country.equals("ESPANA") || country.equals("FI") || country.equals("FIN") || country.equals("FINLAND") || country.equals("SUOMI") ||
                        country.equals("SE") || country.equals("SWE") || country.equals("SWEDEN") || country.equals("SVERIGE") || country.equals("DK") || country.equals("DNK") || country.equals("DENMARK") || country.equals("DANMARK") || country.equals("NO") || country.equals("NOR") || country.equals("NORWAY") || country.equals("NORGE") ||
                        country.equals("NZ") || country.equals("NZL") || country.equals("NEW ZEALAND")) {

                    // The long group of codes above leads with creditCard, then paypal,
                    // paysafecard and prepay.
                    if (response.getPaymentMethods().isCreditCard()) {
                        list.add(creditCard);
                    }

                    if (response.getPaymentMethods().isPayPal()) {
                        list.add(paypal);
                    }

                    if (response.getPaymentMethods().isPaysafecard()) {
                        list.add(paysafecard);
                    }

                    if (response.getPaymentMethods().isPrepay()) {
                        list.add(prepay);
                    }

                    if (response.getPaymentMethods().isSofort()) {
                        list.add(instant);
                    }

                    if (response.getPaymentMethods().isHandyPay()) {
                        list.add(handypay);
                    }

                    if (response.getPaymentMethods().isCall2Pay()) {
                        list.add(call2pay);
                    }
                } else if (country.equals("CA") || country.equals("CAN") || country.equals("CANADA") || country.equals("IT") || country.equals("ITA") || country.equals("ITALY") || country.equals("ITALIA")) {

                    // Canada and Italy: paypal first, then creditCard, with prepay ahead of
                    // paysafecard.
                    if (response.getPaymentMethods().isPayPal()) {
                        list.add(paypal);
                    }

                    if (response.getPaymentMethods().isCreditCard()) {
                        list.add(creditCard);
                    }

                    if (response.getPaymentMethods().isPrepay()) {
                        list.add(prepay);
                    }

                    if (response.getPaymentMethods().isPaysafecard()) {
                        list.add(paysafecard);
                    }

                    if (response.getPaymentMethods().isSofort()) {
                        list.add(instant);
                    }

                    if (response.getPaymentMethods().isHandyPay()) {
                        list.add(handypay);
                    }

                    if (response.getPaymentMethods().isCall2Pay()) {
                        list.add(call2pay);
                    }
                } else if (country.equals("NL") || country.equals("NLD") || country.equals("NETHERLANDS") || country.equals("THE NETHERLANDS") || country.equals("NEDERLAND")) {

                    // Netherlands: paypal first, then paysafecard ahead of creditCard.
                    if (response.getPaymentMethods().isPayPal()) {
                        list.add(paypal);
                    }

                    if (response.getPaymentMethods().isPaysafecard()) {
                        list.add(paysafecard);
                    }

                    if (response.getPaymentMethods().isCreditCard()) {
                        list.add(creditCard);
                    }

                    if (response.getPaymentMethods().isSofort()) {
                        list.add(instant);
                    }

                    if (response.getPaymentMethods().isPrepay()) {
                        list.add(prepay);
                    }

                    if (response.getPaymentMethods().isHandyPay()) {
                        list.add(handypay);
                    }

                    if (response.getPaymentMethods().isCall2Pay()) {
                        list.add(call2pay);
                    }
                }
            }

            // No source matched, for example a device reporting "US" everywhere, so the default
            // order applies: paypal, creditCard, paysafecard, instant, prepay, handypay, call2pay.
            if (list.size() == 0) {

                if (response.getPaymentMethods().isPayPal()) {
                    list.add(paypal);
                }

                if (response.getPaymentMethods().isCreditCard()) {
                    list.add(creditCard);
                }

                if (response.getPaymentMethods().isPaysafecard()) {
                    list.add(paysafecard);
                }

                if (response.getPaymentMethods().isSofort()) {
                    list.add(instant);
                }

                if (response.getPaymentMethods().isPrepay()) {
                    list.add(prepay);
                }

                if (response.getPaymentMethods().isHandyPay()) {
                    list.add(handypay);
                }

                if (response.getPaymentMethods().isCall2Pay()) {
                    list.add(call2pay);
                }
            }
        }

        TextView title = rootView.findViewById(R.id.textView_dynamic_payment_title);
        TextView description = rootView.findViewById(R.id.textView_dynamic_payment_description);
        ImageView image = rootView.findViewById(R.id.imageView_dynamic_payment_image);

        // The first card becomes the highlighted header method. It is removed from the list
        // further down so it does not repeat in the grid.
        selectedPaymentMethod = list.get(0).getPaymentMethod();

        String imageUrl = list.get(0).getIconUrl();

        // With no icon URL, the card's drawable resource is used; a resource of 0 leaves the image
        // empty. The decoded bitmap replaces the resource that was just set.
        if (imageUrl == null) {
            int resource = list.get(0).getImage_resource();

            if (resource != 0) {
                image.setImageResource(resource);

                image.setImageBitmap(Utils.decodeBitmap(MainActivity.getInstance().getResources(), resource));
            }
        } else {
            // Remote icons get no horizontal padding and a slot 1.6 times wider, so a 100 px width
            // becomes 160 px, and the description loses its start margin. This relies on the
            // layout giving the image a fixed pixel width and the description ConstraintLayout
            // params.
            image.setPadding(0, image.getPaddingTop(), 0, image.getPaddingBottom());
            ViewGroup.LayoutParams params = image.getLayoutParams();
            params.width = (int) ((double) params.width * 1.6d);

            ((ConstraintLayout.LayoutParams) description.getLayoutParams()).setMarginStart(0);

            // The drawable must be cleared first, because onBitmapLoaded ignores the result
            // whenever the image already shows something.
            image.setImageDrawable(null);
            ImageHelper.getInstance().getPicasso().load(imageUrl).into(new Target() {
                @Override
                public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom loadedFrom) {
                    // Drops the bitmap when something is already shown, when the view has no
                    // context, or when the main activity is no longer alive.
                    if (image.getDrawable() != null || image.getContext() == null || !MainActivity.getInstance().isActivityAlive()) {
                        return;
                    }

                    image.setImageBitmap(b);

                    // Icons under 320 px tall are loaded again through XbrzTransformation straight
                    // into the view, which replaces the plain bitmap once ready. A 60 px icon gets
                    // the second load; a 400 px icon keeps the first.
                    if (b != null && b.getHeight() < 320) {

                        if (image.getContext() == null || !MainActivity.getInstance().isActivityAlive()) {
                            return;
                        }

                        ImageHelper.getInstance().getPicasso().load(imageUrl).transform(new XbrzTransformation()).into(image);
                    }
                }

                // Failures and the placeholder phase are ignored, so on error the header image
                // stays empty.
                @Override
                public void onBitmapFailed(Exception e, Drawable errorDrawable) { }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) { }
            });
        }

        title.setText(list.get(0).getTitle());

        // The description is styled at the view's current text size.
        description.setText(Utils.buildStyledText(list.get(0).getDescription(), description.getTextSize()));

        // After this removal, five cards become one header plus four grid cards.
        list.remove(0);

        paymentMethodsContainer = rootView.findViewById(R.id.clPaymentMethods);

        // Kept transparent until onViewCreated fades it in.
        paymentMethodsContainer.setAlpha(0);

        // Tapping the header container starts the Google purchase flow through
        // onGooglePayButtonClick.
        paymentMethodsContainer.setOnClickListener(view -> {
            onGooglePayButtonClick(view);
        });

        // The grid appears only with two or more remaining cards; four cards give a 2x2 grid. With
        // exactly one leftover card the grid is hidden.
        if (list.size() > 1) {
            recyclerView.setAlpha(0);

            recyclerView.setLayoutManager(new MyGridLayoutManager(getActivity(), 2));

            adapter = new PaymentCardAdapter(getActivity(), list, false);
            // Grid taps come back to this fragment's onCardClick.
            adapter.setOnCardClickListener(this);

            recyclerView.setAdapter(adapter);

            recyclerView.setVisibility(View.VISIBLE);

            // Scrolls to the top once the new adapter's first layout is queued.
            scheduleScrollToTop();

        } else {
            recyclerView.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onPause() {
        // Hides the loading overlay and unregisters both receivers, mirroring onResume so they get
        // broadcasts only while the fragment is resumed.
        super.onPause();

        if (loadingWrapper != null) {
            loadingWrapper.setVisibility(View.GONE);
        }

        if (MyApplication.getInstance() != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(errorReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(micropaymentUrlReceiver);
        }
    }

    @Override
    public void onResume() {
        // Clears the app-wide loading symbol, then registers receivers for request errors and for
        // generated micropayment URL results. It also asks for a counter balance refresh with both
        // arguments false and scrolls the grid back to the top.
        super.onResume();

        ViewManager.getInstance().hideLoadingSymbol2();

        if (MyApplication.getInstance() != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(errorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(micropaymentUrlReceiver, new IntentFilter("NOTIF_API_GET_GENERATED_MICROPAYMENT_URL_REQUEST_FINISHED"));
        }

        DataService.getInstance().requestCounterBalance2(false, false);

        scheduleScrollToTop();
    }

    @Override
    public void initToolbar() {
        // Sets the checkout title only when the base class created a toolbar.
        super.initToolbar();

        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.checkout_paymentoptions_view_title));
        }
    }

    @Override
    public void onCardClick(View view, int position) {
        // Ignores taps during the first 2000 ms after the fragment object was created. A tap 1500
        // ms after construction is dropped; one at 2500 ms passes.
        if (System.currentTimeMillis() <= this.createdTime + 2000) {
            return;
        }

        // -1 is RecyclerView.NO_POSITION, reported for a holder that is no longer bound.
        if (position == -1) {
            return;
        }

        String provider = adapter.getCard(position).getPaymentMethod();

        // Only the "google" key triggers anything; the comparison is null-safe, so cards with any
        // other or no key are ignored.
        if ("google".equals(provider)) {
            if (adapter.getCard(position).isEnabled()) {
                startGooglePurchase(view);
            } else { // disabled
                showGoogleUnavailableDialog();
            }
        }
    }

    private void onGooglePayButtonClick(View view) {
        startGooglePurchase(view);
    }

    /**
     * Debounces launches to one per 3000 ms, so a tap 1 s after the last accepted one is dropped.
     * A missing product returns before lastClickTime is updated, so it does not start a new
     * window.
     */
    private void startGooglePurchase(View view) {
        Logger2.log("PaymentMethodsFragment",
                "purchaseDebug:    - PaymentMethodsFragment - google_pay_button was clicked");
        final long now = System.currentTimeMillis();

        if (now - lastClickTime < 3000) {
            return;
        }

        if (productResponse == null) {
            return;
        }

        lastClickTime = now;

        // Shows the loading symbol, then hands the package id from the product's payment methods
        // to PayManager under the "google" key.
        ViewManager.getInstance().showLoadingSymbolWithDelay(true, false);
        PayManager.getInstance(MainActivity.getInstance()).launchPurchase("google", 0, productResponse.getPaymentMethods().getPackageId(), 0);

        // Haptic feedback is given only for a launch that passed both checks.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Set when the fragment instance is constructed, not when its view is created, so the 2000 ms
     * guard in onCardClick counts from construction.
     */
    private long createdTime = System.currentTimeMillis();

    /**
     * Receives NOTIF_API_REQUEST_ERROR while resumed. Only errors whose request code is
     * GenerateMicroPaymentUrl hide the loading overlay; other errors are ignored.
     */
    private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("PaymentMethodsFragment",
                    "elasticSearchDebug:    MainFragment - _handleApiRadarError(Broadcastreceiver)");

            if (intent == null) {
                return;
            }

            // An absent extra yields null, which fails the comparison below and returns.
            DataServiceGlobals.RequestIdentifier dataRequestCode =
                    (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

            if (dataRequestCode != DataServiceGlobals.RequestIdentifier.GenerateMicroPaymentUrl) {
                return;
            }

            if (loadingWrapper != null) {
                loadingWrapper.setVisibility(View.GONE);
            }
        }
    };

    private final BroadcastReceiver micropaymentUrlReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (isRemoving()) {
                return;
            }
        }
    };

    /**
     * Logs an analytics event and builds a one-button dialog saying the Google method is
     * unavailable. The dialog is tied to MainActivity's instance and shown only while that
     * activity is alive.
     */
    private void showGoogleUnavailableDialog() {

        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_PURCHASE_GOOGLE_UNAVAILABLE");

        final Dialog dialog = new Dialog(MainActivity.getInstance(), android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_alert_dialog_layout);

        if (dialog.getWindow() != null) { // dimming
            // A transparent window background lets the custom layout draw its own shape, while 0.5
            // dims the screen behind it.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.getWindow().setDimAmount(0.5f);
        }

        dialog.setCanceledOnTouchOutside(true);

        // The shared alert layout has two buttons. Hiding No and giving OK weight 0 with
        // wrap_content turns it into a single button sized by its text.
        View btnNo = dialog.findViewById(R.id.btnNOId);
        btnNo.setVisibility(View.GONE);

        Button btnOk = (Button) dialog.findViewById(R.id.btnOKId);
        ((LinearLayout.LayoutParams) btnOk.getLayoutParams()).weight = 0;
        ((LinearLayout.LayoutParams) btnOk.getLayoutParams()).width = ViewGroup.LayoutParams.WRAP_CONTENT;

        final String dialogOKText = MyApplication.getInstance().getString(R.string.ok);

        btnOk.setText(dialogOKText);
        // The minimum width in ems is the label length plus 5, so "OK" gives 7 ems.
        btnOk.setMinEms(dialogOKText.length() + 5);

        TextView titleView = (TextView) dialog.findViewById(R.id.textView_title);
        TextView bodyView = (TextView) dialog.findViewById(R.id.textView_body);

        String title = MainActivity.getInstance().getString(R.string.checkout_paymentoptions_provider_google_not_available_notif_title);
        String body = MainActivity.getInstance().getString(R.string.checkout_paymentoptions_provider_google_not_available_notif_text);

        titleView.setText(title);
        bodyView.setText(Utils.buildStyledText(body, bodyView.getTextSize()));

        // Dismisses through a static helper, so the listener holds only the dialog.
        btnOk.setOnClickListener(v -> dismissDialog(dialog, v));

        // Keeps the keyboard hidden and sizes the dialog window to its content.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        if (MainActivity.getInstance().isActivityAlive()) {
            dialog.show();
        }
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Smoothly scrolls the grid to its first item when the grid exists. Any exception thrown while
     * scrolling is caught and dropped.
     */
    private void scrollListToTop() {
        try {
            if (recyclerView != null) {
                recyclerView.smoothScrollToPosition(0);
            }
        } catch (Exception e) {
            // ignorieren
        }
    }

    /**
     * Second hop of the scroll, which queues scrollListToTop on the grid's message queue.
     * recyclerView must already be set, which onCreateView does before any scroll is scheduled.
     */
    private void postScrollToTop() {
        recyclerView.post(this::scrollListToTop);
    }
}
