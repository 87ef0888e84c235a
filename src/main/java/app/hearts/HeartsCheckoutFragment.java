/*
 * Runs the checkout screen for buying hearts. It shows a horizontal, snapping slider of heart
 * packages (packageAdapter) and a choice of payment methods, either as a row of cards or as a
 * label that opens a bottom sheet. onCreate restores the last payment method and starts a
 * one-minute timer that regenerates filtered products. onCreateView wires the views, and
 * onViewCreated builds the payment cards and sets firstPaymentMethod and defaultPaymentMethod.
 * onResume registers local broadcast receivers and calls refreshCheckoutUi, which creates the
 * package adapter keyed by the chosen method. Choosing another method goes through
 * handlePaymentProviderChange, which rekeys the packages and updates the static
 * currentPaymentMethod and the stored last method. Choosing a package hands it to DataService as a
 * payment process.
 */
package app.hearts;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.CatlopProduct;
import com.example.myapp.DataServices.DataModel.CatlopProductList;
import com.example.myapp.DataServices.DataModel.PaymentCard;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.HandlerManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.Hearts.Overlays.SliderLayoutManager;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyLinearLayoutManager;
import com.example.myapp.UserInterface.Shared.MyScrollView;
import com.example.myapp.UserInterface.Shared.RemainView;
import com.example.myapp.UserInterface.Shared.SnapOnScrollListener;
import com.example.myapp.constants.Identifiers;

import app.ui.adapter.HeartCardsAdapter;
import app.ui.adapter.PaymentCardAdapter;
import app.ui.adapter.PaymentMethodAdapter;
import app.ui.PropertiesBottomSheet;
import dating.tindoo.app.R;
import app.notifications.MyNotificationManager;
import text.StringUtils;
import app.util.Logger2;
import app.util.Utils;

import java.util.ArrayList;

/**
 * UI für den Kauf von Herzen.
 */
public class HeartsCheckoutFragment extends BaseFragment implements
    HeartCardsAdapter.PackageClickListener,
    PaymentCardAdapter.PaymentCardClickListener,
    View.OnClickListener, PaymentMethodAdapter.TextPickListener {

    // Codici e flag di stato
    public static boolean isPaymentPageShown = false;
    public static boolean isHeartsPageShown = false;
    /**
     * Lowercase provider key of the method in use. It is static, so it outlives a single fragment
     * instance, and onCreate only reads the stored value while it is still null. It is written by
     * refreshCheckoutUi, handlePaymentProviderChange and onValueChosen, and buildPaymentCards
     * reads it to find the card to keep selected.
     */
    public static String currentPaymentMethod = null;

    /**
     * Root of the inflated layout; updateRemainHearts checks it for null and
     * scrollSliderToPosition uses its width to compute scroll distances.
     */
    private View rootView;

    private View descriptionContainer;
    private RemainView remainHeartsView;
    private TextView remainHeartsText;
    private ViewGroup packageContainer;
    private TextView packageTitle;
    private View packageTitleDivider;
    private ViewGroup cardViewPackageContainer;
    private TextView paymentMethodsTitle;
    private RecyclerView productRecyclerView;
    private LinearSnapHelper snapHelper;
    /**
     * Main-thread handler created in onCreate. Nulling it in onDestroy makes the next run of
     * generateProductsRunnable return without posting itself again.
     */
    private Handler handler;

    private MyScrollView scrollView;

    // Ultima altezza del titolo del box pacchetti
    private int lastContainerHeight = -1;

    private boolean isSelectionPending = false;
    private RecyclerView paymentMethodRecyclerView;
    private View paymentMethodsCard;
    /**
     * Passed to SliderLayoutManager.scrollToCenter. It is true only until the first posted
     * featured-package scroll has run, and onDestroyView also clears it.
     */
    private boolean isFirstScrollToFeatured = true;
    /**
     * Never reset, so scrollToSelectedPaymentMethod does its work at most once per fragment
     * instance.
     */
    private boolean hasScrolledToFeatured = false;
    private ImageView backgroundImage2;
    /**
     * Bottom sheet for the method selector, created on the first tap and reused afterwards.
     */
    private PropertiesBottomSheet fragmentNavigator;
    private Group methodSelectorGroup;
    private TextView methodSelectorText;

    /**
     * Package slider adapter, created once by refreshCheckoutUi. Its product key decides which
     * provider's packages it lists.
     */
    private HeartCardsAdapter packageAdapter;
    /**
     * Payment card adapter. buildPaymentCards creates it on its first call with at least one card
     * and reuses it after that.
     */
    private PaymentCardAdapter paymentMethodAdapter;

    /**
     * Read in onCreateView. When true, a label with an icon opens a bottom sheet to pick the
     * method; when false, the methods appear as a horizontal card row.
     */
    private boolean isAlternateLayout;

    // Primo metodo e metodo predefinito usati per selezione iniziale
    private String firstPaymentMethod;
    /**
     * Set only when a "google" card was built, otherwise it stays null after the reset in
     * onCreateView. refreshCheckoutUi uses it as the package key when
     * Utils.hasSufficientCreditsOrAccess() is false.
     */
    private String defaultPaymentMethod;
    private TextView crossPlatformNote;

    /**
     * Starts at construction time, so package and card taps in the first 1500 ms are ignored. Only
     * onPackageSelected updates it. onClick compares against it with shorter windows of 300, 500
     * and 600 ms.
     */
    private long lastClickTime = System.currentTimeMillis();

    /**
     * Aggiorna il saldo quando arriva una risposta API
     */
    private final BroadcastReceiver creditBalanceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateRemainHearts(true);
        }
    };

    /**
     * Quando un acquisto viene validato
     */
    private final BroadcastReceiver purchaseValidationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can arrive while the fragment is being removed or the activity is gone;
            // touching views then could fail, so it is dropped.
            if (!MainActivity.getInstance().isActivityAlive() || isDetached() || isRemoving()) {
                return;
            }
            // refreshCheckoutUi runs first so the adapters and scroll position are settled before
            // visibility is recomputed for the possibly changed credit state.
            refreshCheckoutUi();
            updatePaymentViewsVisibility();
            updateRemainHearts(false);
        }
    };
    /**
     * BroadcastReceiver quando una lista di prodotti è stata ottenuta
     * NOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS
     */
    private final BroadcastReceiver productInfoReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onReceive(Context context, Intent intent) {
            if (packageAdapter != null) {
                packageAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * BroadcastReceiver per la generazione delle liste di prodotti filtrati
     * NOTIF_CACHED_FILTERED_PRODUCTS_CHANGED
     */
    private final BroadcastReceiver filteredProductsReceiver = new BroadcastReceiver() {
        @Override
        @SuppressLint("NotifyDataSetChanged")
        public void onReceive(Context context, Intent intent) {
            if (packageAdapter == null) {
                return;
            }

            try {
                // Aggiorna tutte le card prodotto
                if (productRecyclerView.getLayoutManager() != null && productRecyclerView.getLayoutManager().isAttachedToWindow() &&
                    !productRecyclerView.isInLayout() && !productRecyclerView.isComputingLayout() &&
                    !productRecyclerView.getLayoutManager().isSmoothScrolling()) {
                    packageAdapter.notifyDataSetChanged();

                    // Offsets are recomputed so SpacingItemDecoration can apply its first and last
                    // spacing to the new item count. The one-pixel scroll then runs the scroll
                    // listeners once more over the rebound items.
                    productRecyclerView.invalidateItemDecorations();
                    productRecyclerView.smoothScrollBy(1, 0);
                }
            } catch (Throwable throwable) {
                // Errors are reported and swallowed, so one failed update does not stop later
                // broadcasts.
                ErrorReporter.report(throwable);
            }
        }
    };
    /**
     * Periodisch vom Handler ausgeführt, (re-)generiert die Liste von gefilterten Produkten.
     */
    private final Runnable generateProductsRunnable = new Runnable() {
        @Override
        public void run() {
            if (handler == null || !MainActivity.getInstance().isActivityAlive() || isDetached() || isRemoving()) {
                return;
            }
            // Generiere Produkt-Liste nur wenn unser Adapter da ist.
            if (packageAdapter != null && ApiClient.getInstance().getProductList() != null) {
                ApiClient.getInstance().getProductList().generateFilteredProducts();
            }
            handler.postDelayed(this, 1000 * 60);
        }
    };

    @Override
    public void initToolbar() {
        super.initToolbar();
        if (toolbar != null) {
            toolbar.setTitle("");
        }
    }

    /**
     * Scrollt das Payment-Methoden-Recycler zur aktuell ausgewählten / empfohlenen Methode.
     */
    private void scrollToSelectedPaymentMethod() {
        if (hasScrolledToFeatured || paymentMethodAdapter == null || paymentMethodRecyclerView == null || isAlternateLayout) {
            return;
        }
        if (Utils.hasSufficientCreditsOrAccess()) {
            // Finde die ausgewählte Methode, ohne die erste zu berücksichtigen
            int position = -1;
            for (int i = 0; i < paymentMethodAdapter.getItemCount(); i++) {
                if (i == 0) {
                    continue;
                }
                if (paymentMethodAdapter.getCard(i).isChosen()) {
                    position = i;
                    break;
                }
            }
            if (position != -1) {
                if (paymentMethodRecyclerView.getLayoutManager() instanceof MyLinearLayoutManager) {
                    ((MyLinearLayoutManager) paymentMethodRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_textsize_subheader) * 2);
                } else {
                    paymentMethodRecyclerView.scrollToPosition(position);
                }
            }
        } else {
            paymentMethodRecyclerView.scrollToPosition(0);
        }
        hasScrolledToFeatured = true;
    }

    /**
     * Aktualisiert alle Bereiche der UI, die von gefilterten Produkt-Listen abhängen.
     */
    private void refreshCheckoutUi() {
        boolean packageAdapterAlreadySet = false;
        if (Utils.hasSufficientCreditsOrAccess()) {
            Logger2.log("CreditsOperationsFragment", "_updateCreditsPackages isOnSale? " + CatlopProductList.HAS_PRODUCT_IN_SALE);
            float dimensionPixelSize = getResources().getDimension(R.dimen.universal_margin_padding_medium_small);
        } else {
            // Without credits, the note under the packages is adjusted. With a sale, its top
            // padding is removed. Without a sale, in the card layout only, it is moved down by the
            // medium-large margin.
            if (CatlopProductList.HAS_PRODUCT_IN_SALE) {
                crossPlatformNote.setPadding(crossPlatformNote.getPaddingLeft(), 0, crossPlatformNote.getPaddingRight(), crossPlatformNote.getPaddingBottom());
            } else if (!isAlternateLayout) {
                crossPlatformNote.setTranslationY(productRecyclerView.getResources().getDimension(R.dimen.universal_margin_padding_medium_large));
            }
            // Margine superiore a 0
            ((ConstraintLayout.LayoutParams) crossPlatformNote.getLayoutParams()).topMargin = 0;
        }

        if (packageAdapter == null) {
            // The key comes from buildPaymentCards, which runs earlier in onViewCreated. If it
            // found no cards, the key is null; a later successful buildPaymentCards then assigns
            // it through handlePaymentProviderChange. The chosen key is stored even when it is
            // null.
            final String productKey;
            if (Utils.hasSufficientCreditsOrAccess()) {
                productKey = firstPaymentMethod;
            } else {
                productKey = defaultPaymentMethod;
            }
            packageAdapter = new HeartCardsAdapter(productKey, this);
            currentPaymentMethod = productKey;
            SharedPreferencesManager.getInstance().setLastPaymentMethod(currentPaymentMethod);
        } else {
            // On later calls only the list's refresh flag is cleared. The rebind itself happens in
            // scrollToFeaturedPackage2, because the adapter is normally already attached by then.
            if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().needsToRefreshCards()) {
                ApiClient.getInstance().getProductList().setNeedsToRefreshCards(false);
            }
        }
        updatePaymentMethodLabel(currentPaymentMethod);

        // The adapter is attached only once per view. An immediate jump to the featured package
        // happens only when the scroll behaviour is not defaultCode. With defaultCode,
        // scrollToFeaturedPackage2 smooth-scrolls there instead.
        if (productRecyclerView.getAdapter() == null) {
            productRecyclerView.setAdapter(packageAdapter);
            if (BasicRegistrationInformation.getInstance().getCheckoutScrollBehavior(2) != AnalyticsService.EventCodes.defaultCode) {
                productRecyclerView.scrollToPosition(packageAdapter.findFeaturedIndex());
            }
        } else {
            packageAdapterAlreadySet = true;
        }

        scrollToSelectedPaymentMethod();

        // A notify is requested only when the adapter was already attached, since a freshly
        // attached adapter binds its items anyway.
        scrollToFeaturedPackage2(packageAdapterAlreadySet);
    }

    /**
     * Animiert einen Fade-In der Produktliste.
     */
    private void fadeInProductList() {
        if (productRecyclerView != null) {
            productRecyclerView.animate().alpha(1).setDuration(100).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                }

                @Override
                public void onAnimationCancel(@NonNull Animator animation) {
                    onAnimationEnd(animation);
                }

                @Override
                public void onAnimationRepeat(@NonNull Animator animation) {
                }
            }).start();
        }
    }

    /**
     * Enthält die Logik, die nötig ist, wenn der Benutzer eine neue Payment-Methode auswählt.
     *
     * @param position Item-Position in der Liste.
     */
    private void handlePaymentItemSelected(int position) {
        PaymentCard card = paymentMethodAdapter.getCard(position);
        handlePaymentProviderChange(card.getPaymentMethod(), position);
    }

    /**
     * Ändert die Payment-Methode in den verschiedenen UI-Teilen, app.chat.B. wenn der Benutzer auf eine Methode tippt.
     *
     * @param paymentProvider Anbieter in kleinen Buchstaben.
     * @param position        Optional; kann -1 sein, dann wird nach paymentProvider ausgewählt.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void handlePaymentProviderChange(String paymentProvider, int position) {
        if (paymentMethodAdapter == null) {
            return;
        }

        // Scroll mode for scrollSliderToPosition. secondCode makes it center the featured package
        // of the newly keyed list.
        long delay = AnalyticsService.EventCodes.secondCode;
        boolean payMethodChanged = false;
        if (packageAdapter != null) {
            Logger2.log("CreditsOperationsFragment", "PaymentDebug - handleSelectedPaymentProviderChange() - packageAdapter != null");
            // A null provider counts as a change. For example, with key "paypal", the provider
            // "google" rekeys the adapter, while "paypal" leaves it and only the card flags below
            // are touched.
            if (paymentProvider == null || !StringUtils.areEqual(paymentProvider, packageAdapter.getProductKey())) {
                // Without a loaded product list nothing is rekeyed, and payMethodChanged stays
                // false, so the slider is neither hidden nor scrolled.
                if (ApiClient.getInstance().getProductList() != null) {
                    Logger2.log("CreditsOperationsFragment", "PaymentDebug - handleSelectedPaymentProviderChange() - payMethodChanged == true");
                    payMethodChanged = true;
                    packageAdapter.setProductKey(paymentProvider);
                    currentPaymentMethod = paymentProvider;
                    updatePaymentMethodLabel(paymentProvider);
                    SharedPreferencesManager.getInstance().setLastPaymentMethod(currentPaymentMethod);
                }
            } else {
                Logger2.log("CreditsOperationsFragment", "PaymentDebug - handleSelectedPaymentProviderChange() - payMethodChanged == false");
            }
        } else {
            Logger2.log("CreditsOperationsFragment", "PaymentDebug - handleSelectedPaymentProviderChange() - packageAdapter == null");
        }

        // Scrolle Slider-Layout
        if (payMethodChanged && productRecyclerView != null) {
            productRecyclerView.stopScroll();

            if (delay != AnalyticsService.EventCodes.secondCode && productRecyclerView.getLayoutManager() instanceof SliderLayoutManager) {
                SliderLayoutManager lm = (SliderLayoutManager) productRecyclerView.getLayoutManager();
                // Vor dem Scrollen zentrieren.
                lm.recenter();
                productRecyclerView.post(lm::recenter);
            }
            // The slider is hidden so the jump to the new list's featured card is not seen. The
            // zero-delay post runs the scroll after the current message finishes, and
            // fadeInProductList brings the view back.
            productRecyclerView.setAlpha(0);
            productRecyclerView.postDelayed(() -> scrollSliderToPosition(delay), 0L);
        }

        boolean prepareOptions = false;
        for (int i = 0; i < paymentMethodAdapter.getItemCount(); i++) {
            if (paymentMethodAdapter.getItemCount() > i) {
                // With an index, exactly that card becomes chosen and all others are cleared; for
                // example, index 2 chooses card 2. With index -1, matching is by provider key
                // instead. With index -1 and a null provider, no flag changes.
                if (position >= 0) {
                    if (i == position) {
                        if (!paymentMethodAdapter.getCard(i).isChosen()) {
                            paymentMethodAdapter.getCard(i).setChosen(true);
                            prepareOptions = true;
                        }
                    } else if (paymentMethodAdapter.getCard(i).isChosen()) {
                        paymentMethodAdapter.getCard(i).setChosen(false);
                        prepareOptions = true;
                    }
                } else {
                    if (paymentProvider != null) {
                        if (paymentProvider.equals(paymentMethodAdapter.getCard(i).getPaymentMethod())) {
                            if (!paymentMethodAdapter.getCard(i).isChosen()) {
                                paymentMethodAdapter.getCard(i).setChosen(true);
                                prepareOptions = true;
                            }
                        } else if (paymentMethodAdapter.getCard(i).isChosen()) {
                            paymentMethodAdapter.getCard(i).setChosen(false);
                            prepareOptions = true;
                        }
                    }
                }
            }
        }
        // prepareOptions is true only if some flag actually flipped. In that case the row is
        // rebound after 150 ms and the fade-in runs from there; otherwise the slider fades in
        // right away.
        if (prepareOptions) {
            new Handler(Looper.getMainLooper()).postDelayed(this::refreshPaymentMethodList, 150);
        } else {
            fadeInProductList();
        }
    }

    /**
     * Scrollt den Slider nach einem Wechsel der Zahlungsmethode.
     *
     * @param delay Scroll-Modus (EventCodes).
     */
    private void scrollSliderToPosition(long delay) {
        if (productRecyclerView.getAdapter() == null || productRecyclerView.getAdapter().getItemCount() <= 0 ||
            productRecyclerView.isInLayout() || !(productRecyclerView.getLayoutManager() instanceof SliderLayoutManager) ||
            productRecyclerView.isComputingLayout() || !productRecyclerView.getLayoutManager().isAttachedToWindow() ||
            productRecyclerView.getLayoutManager().isSmoothScrolling() || !MainActivity.getInstance().isActivityAlive() ||
            isDetached() || isRemoving()) {
            return;
        }
        try {
            // Slider zentrieren.
            ((SliderLayoutManager) productRecyclerView.getLayoutManager()).recenter();

            // Bei secondCode auf die hervorgehobene Card scrollen
            if (delay == AnalyticsService.EventCodes.secondCode) {
                int position = packageAdapter.findFeaturedIndex();
                if (position == 0) {
                    productRecyclerView.scrollToPosition(position);
                    productRecyclerView.smoothScrollBy(1, 0);
                } else {
                    ((SliderLayoutManager) productRecyclerView.getLayoutManager()).scrollToCenter(position, false);
                }
            } else {
                // Otherwise it scrolls back toward the start based on the first visible index.
                // Index 0 gets a one-pixel nudge left, and index 1 a smooth scroll to 0. A higher
                // index moves left by index times two thirds of the root width, with the offset
                // truncated before the multiplication; for example, a width of 1080 and index 3
                // give 720 * 3 = 2160 pixels left.
                int index = ((SliderLayoutManager) productRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                if (index == 0) {
                    productRecyclerView.smoothScrollBy(-1, 0);
                } else if (index <= 1) {
                    productRecyclerView.smoothScrollToPosition(0);
                } else {
                    float offset = (rootView.getWidth() / 1.5f);
                    productRecyclerView.smoothScrollBy(-((int) offset * index), 0);
                }
            }
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    /**
     * Aktualisiert die Payment-Methoden-Liste.
     */
    private void refreshPaymentMethodList() {
        if (paymentMethodRecyclerView != null && !paymentMethodRecyclerView.isComputingLayout() &&
            !paymentMethodRecyclerView.isInLayout() && paymentMethodRecyclerView.getLayoutManager() != null &&
            paymentMethodRecyclerView.getLayoutManager().isAttachedToWindow() &&
            !paymentMethodRecyclerView.getLayoutManager().isSmoothScrolling() && paymentMethodAdapter != null &&
            MainActivity.getInstance().isActivityAlive() && !isDetached() && !isRemoving()) {
            paymentMethodAdapter.notifyDataSetChanged();
        }
        fadeInProductList();
    }

    /**
     * Wird aufgerufen, wenn der Slider auf eine neue Position einrastet.
     *
     * @param position Die eingerastete Position.
     */
    private void onSliderPositionChanged(int position) {
        if (packageAdapter != null) {
            packageAdapter.setSpanCount(position);
        }
        productRecyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Scrollt zum gewünschten Pakete.
     *
     * @param notifyDataSetChanged Der Produktadapter vor dem Scrollen zu aktualisieren.
     */
    @SuppressLint("NotifyDataSetChanged")
    private void scrollToFeaturedPackage2(boolean notifyDataSetChanged) {
        Logger2.log("CreditsOperationsFragment", "recyclerDebug/PaymentDebug: scrollToFeaturedPackage(notifyDataSetChanged = "
                             + notifyDataSetChanged + ") - isFirstScrollToFeaturedPackage? " + isFirstScrollToFeatured);

        if (notifyDataSetChanged) {
            packageAdapter.notifyDataSetChanged();
        }
        // The behaviour is read before the activity check and is captured for the posted scroll.
        final long delay = BasicRegistrationInformation.getInstance().getCheckoutScrollBehavior(2);
        if (getActivity() == null || getActivity().isFinishing()) {
            return;
        }

        if (productRecyclerView != null) {
            productRecyclerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // When the behaviour is not defaultCode, the slider recenters and then centers
                    // the featured package, and index 0 gets a jump plus a one-pixel nudge. Any
                    // other layout manager just jumps. With defaultCode, it smooth-scrolls to the
                    // featured package instead.
                    if (delay != AnalyticsService.EventCodes.defaultCode) {
                        if (productRecyclerView.getLayoutManager() instanceof SliderLayoutManager) {
                            ((SliderLayoutManager) productRecyclerView.getLayoutManager()).recenter();

                            int position = packageAdapter.findFeaturedIndex();
                            if (position == 0) {
                                productRecyclerView.scrollToPosition(position);
                                productRecyclerView.smoothScrollBy(1, 0);
                            } else {
                                ((SliderLayoutManager) productRecyclerView.getLayoutManager()).scrollToCenter(position, isFirstScrollToFeatured);
                            }
                        } else {
                            productRecyclerView.scrollToPosition(packageAdapter.findFeaturedIndex());
                        }
                    } else {
                        productRecyclerView.smoothScrollToPosition(packageAdapter.findFeaturedIndex());
                    }
                    isFirstScrollToFeatured = false;
                }
            }, 100L);
        }
    }

    /**
     * Aktualisiert die Visibility-Status dynamischer Views, die im UI enthalten sind.
     */
    private void updatePaymentViewsVisibility() {
        int mediumSpacing = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.main_fragment_cards_margin_general);

        if (Utils.hasSufficientCreditsOrAccess()) {
            if (isAlternateLayout) {
                methodSelectorGroup.setVisibility(View.VISIBLE);
                // The label's click listener exists only while the label is visible, so onClick
                // cannot receive selector taps in the other states.
                methodSelectorText.setOnClickListener(this);
                paymentMethodsCard.setVisibility(View.GONE);

                backgroundImage2.setImageResource(R.color.checkout_step_cards_background_color);
                if (cardViewPackageContainer instanceof CardView) {
                    ((CardView) cardViewPackageContainer).setCardBackgroundColor(Color.TRANSPARENT);
                    cardViewPackageContainer.setOutlineProvider(null);
                    ((CardView) cardViewPackageContainer).setCardElevation(0);
                }

                packageTitle.setVisibility(View.GONE);
                packageTitleDivider.setVisibility(View.GONE);

                descriptionContainer.setVisibility(View.VISIBLE);
            } else {
                methodSelectorGroup.setVisibility(View.GONE);
                methodSelectorText.setOnClickListener(null);

                paymentMethodsCard.setVisibility(View.VISIBLE);
                backgroundImage2.setImageResource(R.color.checkout_step_cards_background_color);
                if (cardViewPackageContainer instanceof CardView) {
                    ((CardView) cardViewPackageContainer).setCardBackgroundColor(Color.TRANSPARENT);
                    cardViewPackageContainer.setOutlineProvider(null);
                    ((CardView) cardViewPackageContainer).setCardElevation(0);
                }

                packageTitle.setVisibility(View.GONE);
                packageTitleDivider.setVisibility(View.GONE);

                descriptionContainer.setVisibility(View.GONE);
            }

            crossPlatformNote.setVisibility(View.GONE);
            remainHeartsView.setVisibility(View.GONE);
        } else {
            remainHeartsView.setVisibility(View.GONE);
            descriptionContainer.setVisibility(View.VISIBLE);
            crossPlatformNote.setVisibility(View.VISIBLE);
            methodSelectorGroup.setVisibility(View.GONE);
            methodSelectorText.setOnClickListener(null);
            paymentMethodsCard.setVisibility(View.GONE);
        }

        if (productRecyclerView != null) {
            // Horizontal padding of half the screen width minus 160 dp on each side centers one
            // 160 dp slider item, the width given to SliderLayoutManager in onCreateView. For
            // example, 1080 px minus 480 px (160 dp at density 3) leaves 300 px per side.
            int leftPadding = (Utils.getScreenSize(MainActivity.getInstance()).x - Utils.dpToPx(160.0F)) / 2;
            productRecyclerView.setPadding(leftPadding, productRecyclerView.getPaddingTop(), leftPadding, productRecyclerView.getPaddingBottom());

        }
        if (isAlternateLayout) {
            ((FrameLayout.LayoutParams) cardViewPackageContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
        } else {
            ((FrameLayout.LayoutParams) cardViewPackageContainer.getLayoutParams()).setMargins(0, 0, 0, 0);
        }
    }

    /**
     * Builds one card per provider whose product list is non-null, non-empty and has a first
     * product with an id above 0. Cards keep a fixed order, and the "google" card is always added
     * last. It then picks the selected card and sets firstPaymentMethod, defaultPaymentMethod and
     * the card adapter. It returns true when at least one card was built. When no card was built
     * it returns false, optionally after scheduling retries.
     */
    private boolean buildPaymentCards(boolean duplicateProductListRequestIfEmpty) {

        ArrayList<PaymentCard> paymentCards = new ArrayList<>();

        ArrayList<PaymentCard> standardMethodsCard = null;
        PaymentCard google = null;

        // PayPal card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getPaypalProducts() != null &&
            !ApiClient.getInstance().getProductList().getPaypalProducts().isEmpty() && ApiClient.getInstance().getProductList().getPaypalProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getPaypalProducts().get(0).getProductId() > 0) {
            PaymentCard card = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_paypal), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_paypal_text), R.drawable.ic_paypal, "https://www.micropayment.ch/resources/?what=img&group=ppl&show=type-j.2", "paypal");
            // The card's sale flag is the entry stored under its provider key in the filtered
            // products map.
            card.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("paypal"));
            paymentCards.add(card);

            // Only the card whose key equals currentPaymentMethod is collected. Because each key
            // is checked once, standardMethodsCard holds at most one card.
            if ("paypal".equals(currentPaymentMethod)) {
                standardMethodsCard = new ArrayList<>();
                standardMethodsCard.add(card);
            }
        }

        // Card payment card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getCreditcardProducts() != null &&
            !ApiClient.getInstance().getProductList().getCreditcardProducts().isEmpty() && ApiClient.getInstance().getProductList().getCreditcardProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getCreditcardProducts().get(0).getProductId() > 0) {
            PaymentCard card = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_creditcard), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_creditcard_text), R.drawable.ic_creditcard, "https://www.micropayment.ch/resources/?what=img&group=cc&show=type-j.2", "creditcard");
            card.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("creditcard"));
            paymentCards.add(card);

            if ("creditcard".equals(currentPaymentMethod)) {
                if (standardMethodsCard == null) {
                    standardMethodsCard = new ArrayList<>();
                }
                standardMethodsCard.add(card);
            }
        }

        // Sofort card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getSofortProducts() != null &&
            !ApiClient.getInstance().getProductList().getSofortProducts().isEmpty() && ApiClient.getInstance().getProductList().getSofortProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getSofortProducts().get(0).getProductId() > 0) {
            PaymentCard card = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_instantpay), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_instantpay_text), R.drawable.ic_sofort, "https://www.micropayment.ch/resources/?what=img&group=sofort&show=type-j.2", "sofort");
            card.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("sofort"));
            paymentCards.add(card);

            if ("sofort".equals(currentPaymentMethod)) {
                if (standardMethodsCard == null) {
                    standardMethodsCard = new ArrayList<>();
                }
                standardMethodsCard.add(card);
            }
        }

        // Paysafecard card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getPaysafecardProducts() != null &&
            !ApiClient.getInstance().getProductList().getPaysafecardProducts().isEmpty() && ApiClient.getInstance().getProductList().getPaysafecardProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getPaysafecardProducts().get(0).getProductId() > 0) {
            PaymentCard card = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_paysafecard), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_paysafecard_text), R.drawable.ic_paysafecard, "https://www.micropayment.ch/resources/?what=img&group=psc&show=type-j.2", "paysafecard");
            card.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("paysafecard"));
            paymentCards.add(card);

            if ("paysafecard".equals(currentPaymentMethod)) {
                if (standardMethodsCard == null) {
                    standardMethodsCard = new ArrayList<>();
                }
                standardMethodsCard.add(card);
            }
        }

        // Prepay card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getPrepayProducts() != null &&
            !ApiClient.getInstance().getProductList().getPrepayProducts().isEmpty() && ApiClient.getInstance().getProductList().getPrepayProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getPrepayProducts().get(0).getProductId() > 0) {
            PaymentCard card = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_prepay), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_prepay_text), R.drawable.ic_prepay, "https://www.micropayment.ch/resources/?what=img&group=pp&show=type-j.2", "prepay");
            card.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("prepay"));
            paymentCards.add(card);

            if ("prepay".equals(currentPaymentMethod)) {
                if (standardMethodsCard == null) {
                    standardMethodsCard = new ArrayList<>();
                }
                standardMethodsCard.add(card);
            }
        }

        // call2pay card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getCall2payProducts() != null &&
            !ApiClient.getInstance().getProductList().getCall2payProducts().isEmpty() && ApiClient.getInstance().getProductList().getCall2payProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getCall2payProducts().get(0).getProductId() > 0) {
            PaymentCard card = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_call2pay), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_call2pay_text), R.drawable.ic_call2pay, "https://www.micropayment.ch/resources/?what=img&group=c2p&show=type-j.2", "call2pay");
            card.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("call2pay"));
            paymentCards.add(card);

            if ("call2pay".equals(currentPaymentMethod)) {
                if (standardMethodsCard == null) {
                    standardMethodsCard = new ArrayList<>();
                }
                standardMethodsCard.add(card);
            }
        }

        // Handypay card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getHandypayProducts() != null &&
            !ApiClient.getInstance().getProductList().getHandypayProducts().isEmpty() && ApiClient.getInstance().getProductList().getHandypayProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getHandypayProducts().get(0).getProductId() > 0) {
            PaymentCard card = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_handypay), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_mp_handypay_text), R.drawable.ic_handypay, "https://www.micropayment.ch/resources/?what=img&group=hp&show=type-j.2", "handypay");
            card.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("handypay"));
            paymentCards.add(card);

            if ("handypay".equals(currentPaymentMethod)) {
                if (standardMethodsCard == null) {
                    standardMethodsCard = new ArrayList<>();
                }
                standardMethodsCard.add(card);
            }
        }

        // Google card
        if (ApiClient.getInstance().getProductList() != null && ApiClient.getInstance().getProductList().getGoogleProducts() != null &&
            !ApiClient.getInstance().getProductList().getGoogleProducts().isEmpty() && ApiClient.getInstance().getProductList().getGoogleProducts().get(0) != null &&
            ApiClient.getInstance().getProductList().getGoogleProducts().get(0).getProductId() > 0) {
            // This card gets no image URL and an extra true flag. It is kept aside and appended
            // after every other card.
            google = new PaymentCard(MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_google), MyApplication.getInstance().getString(R.string.checkout_paymentoptions_provider_google_text), R.drawable.icon_play_store, null, "google", true);
            google.setHasSaleProduct(DataCachingManager.getInstance().getFilteredProducts().get("google"));

            if ("google".equals(currentPaymentMethod)) {
                if (standardMethodsCard == null) {
                    standardMethodsCard = new ArrayList<>();
                }
                standardMethodsCard.add(google);
            }
        }

        if (google != null) {
            paymentCards.add(google);
        }

        if (!paymentCards.isEmpty()) {
            // Standardauswahl: gespeicherte Methode behalten, außer bei Angeboten ohne Angebotsprodukt dieser Methode
            boolean keepStandardMethod = false;
            // The stored method is kept only with credits. Without a sale it is always kept; with
            // a sale it is kept only if its own filtered products contain a sale product under the
            // matching sale type.
            if (standardMethodsCard != null && Utils.hasSufficientCreditsOrAccess()) {
                if (!CatlopProductList.HAS_PRODUCT_IN_SALE) {
                    keepStandardMethod = true;
                } else {
                    String standardMethod = standardMethodsCard.get(0).getPaymentMethod();
                    ArrayList<CatlopProduct> methodProducts = (ArrayList<CatlopProduct>) DataCachingManager.getInstance().getFilteredProducts().get(standardMethod);
                    if (methodProducts != null) {
                        boolean isMpMethod = !"google".equals(standardMethod) && !"samsung".equals(standardMethod);
                        // The && operators bind before ||, so the test reads as (non-store method
                        // and HAS_MP_IN_SALE) or (store method and a google sale without an MP
                        // sale). For example, during an MP sale a stored "paypal" is checked for
                        // sale products, while a stored "google" fails the test and is dropped.
                        if (isMpMethod && CatlopProductList.HAS_MP_IN_SALE || !isMpMethod
                            && CatlopProductList.HAS_GOOGLE_PRODUCT_IN_SALE && !CatlopProductList.HAS_MP_IN_SALE) {
                            for (int i = 0; i < methodProducts.size(); i++) {
                                if (methodProducts.get(i).isSaleProduct()) {
                                    keepStandardMethod = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            if (keepStandardMethod) {
                standardMethodsCard.get(0).setChosen(true);
                firstPaymentMethod = standardMethodsCard.get(0).getPaymentMethod();
            } else if (CatlopProductList.HAS_MP_IN_SALE) {
                // Picks the first card with a sale product that is not a store method. For
                // example, [paypal without sale, creditcard with sale, google with sale] gives
                // index 1. If nothing matches, index 0 is chosen.
                int index = 0;
                for (int i = 0; i < paymentCards.size(); i++) {
                    if (paymentCards.get(i).hasSaleProduct() &&
                        (!"google".equals(paymentCards.get(i).getPaymentMethod()) &&
                         !"samsung".equals(paymentCards.get(i).getPaymentMethod()) &&
                         !"huawei".equals(paymentCards.get(i).getPaymentMethod()))) {
                        index = i;
                        break;
                    }
                }

                // Wähle die Karte, deren Produkt im Angebot ist
                paymentCards.get(index).setChosen(true);
                firstPaymentMethod = paymentCards.get(index).getPaymentMethod();
            } else {
                paymentCards.get(0).setChosen(true);
                firstPaymentMethod = paymentCards.get(0).getPaymentMethod();
            }

            if (google != null) {
                defaultPaymentMethod = google.getPaymentMethod();
            }
            Logger2.log("CreditsOperationsFragment", "firstPaymentMethodWhenShowMP: " + firstPaymentMethod + " defaultPaymentMethod: " + defaultPaymentMethod);

            // An adapter from an earlier call is reused and only re-attached, together with the
            // listener and fixed width.
            if (paymentMethodAdapter == null) {
                paymentMethodAdapter = new PaymentCardAdapter(getActivity(), paymentCards, true);
            }
            paymentMethodAdapter.setOnCardClickListener(this);
            paymentMethodAdapter.setFixedWidth(true);
            paymentMethodRecyclerView.setAdapter(paymentMethodAdapter);
            ((ViewGroup) paymentMethodRecyclerView.getParent()).requestLayout();

            // A package adapter created before any card existed has no key yet, so it takes the
            // method chosen here.
            final String builtKey = Utils.hasSufficientCreditsOrAccess() ? firstPaymentMethod : defaultPaymentMethod;
            if (packageAdapter != null && packageAdapter.getProductKey() == null && builtKey != null) {
                handlePaymentProviderChange(builtKey, -1);
            }

        } else {
            ErrorReporter.reportWithMessage(new Throwable("product cards are empty in checkout!"), "product cards are empty in checkout!");
            // Only the first call may schedule a retry, and the retries pass false so they cannot
            // schedule more. After 1000 ms it rebuilds once; if that still finds nothing, it asks
            // ApiClient to reload products and rebuilds once more in the callback.
            if (duplicateProductListRequestIfEmpty) {
                // Liste leer, später erneut versuchen
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        boolean success = buildPaymentCards(false);
                        if (!success) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    buildPaymentCards(false);
                                }
                            };
                            ApiClient.getInstance().loadProducts(false, runnable);
                        }
                    }
                }, 1000);
            }
            return false;
        }

        return true;
    }

    /**
     * Aktualisiere das Label des Methoden-Selektors.
     *
     * @param paymentMethod Anbieter in _Kleinbuchstaben_.
     */
    private void updatePaymentMethodLabel(String paymentMethod) {
        if (isAlternateLayout) {
            int iconRes = 0;
            if (paymentMethod != null) {
                switch (paymentMethod) {
                    case "google":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_google);
                        iconRes = R.drawable.icon_play_store;
                        break;
                    case "paypal":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_paypal);
                        iconRes = R.drawable.ic_selector_paypal;
                        break;
                    case "prepay":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_mp_prepay);
                        iconRes = R.drawable.ic_selector_prepay;
                        break;
                    case "sofort":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_mp_instantpay);
                        iconRes = R.drawable.ic_selector_sofort;
                        break;
                    case "creditcard":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_mp_creditcard);
                        iconRes = R.drawable.ic_selector_creditcard;
                        break;
                    case "call2pay":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_mp_call2pay);
                        iconRes = R.drawable.ic_selector_call2pay;
                        break;
                    case "handypay":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_mp_handypay);
                        iconRes = R.drawable.ic_selector_handypay;
                        break;
                    case "paysafecard":
                        methodSelectorText.setText(R.string.checkout_paymentoptions_provider_mp_paysafecard);
                        iconRes = R.drawable.ic_selector_paysafecard;
                        break;
                    default:
                        break;
                }
            }

            if (iconRes != 0) {
                final Drawable drawable = ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), iconRes, MainActivity.getInstance().getTheme());
                if (drawable != null) {
                    int dimen = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_button_height_minus_margin) / 2;
                    drawable.setBounds(0, 0, dimen, dimen);
                    methodSelectorText.setCompoundDrawablesRelative(drawable, null, null, null);
                }
            }
        }
    }

    /**
     * Setzt Padding und Verschiebung der Paketliste, abhängig davon, ob Angebote vorhanden sind.
     *
     * @param containerHeight Gibt die Höhe des Titles an.
     * @param delay           ms bis zum erneuten Layout; negativ, um es auszulassen.
     */
    private void updatePackageLayout(int containerHeight, long delay) {
        if (!Utils.hasSufficientCreditsOrAccess()) {
            return;
        }
        float bonusOffset = 0;
        int bottomPadding = 0;

        if (CatlopProductList.HAS_PRODUCT_IN_SALE) {
            bonusOffset = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest);
            bottomPadding = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small);
        } else {
            bottomPadding = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_x_large);
        }

        Logger2.log("CreditsOperationsFragment", "updateRvPackagesLayout. spacing: " + bottomPadding + " translationY: "
                             + bonusOffset + " lineCount: " + packageTitle.getLineCount() + " height: " + containerHeight + " textSize: " +
                             packageTitle.getTextSize() + " paddingTop: " + packageTitle.getPaddingTop());

        productRecyclerView.setPadding(productRecyclerView.getPaddingLeft(), productRecyclerView.getPaddingTop(),
            productRecyclerView.getPaddingRight(), bottomPadding);
        productRecyclerView.setTranslationY(bonusOffset);

        if (containerHeight != lastContainerHeight) {
            lastContainerHeight = containerHeight;

            if (delay >= 0) {
                productRecyclerView.postDelayed(new Runnable() {
                    @Override
                    @SuppressLint("NotifyDataSetChanged")
                    public void run() {
                        productRecyclerView.requestLayout();
                        if (packageAdapter != null) {
                            packageAdapter.notifyDataSetChanged();
                        }
                    }
                }, delay);
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void updateRemainHearts(boolean success) {
        if (rootView == null || remainHeartsText == null) {
            return;
        }
        // Holt die aktuelle Anzahl an Herzen.
        String creditBalance = String.valueOf(DataService.getInstance().getPendingIndex());
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onCardClick(View view, int position) {
        if (System.currentTimeMillis() > lastClickTime + 1500 && position != -1) {
            handlePaymentItemSelected(position);
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    @Override
    public void onPackageSelected(int position) {
        Logger2.log("CreditsOperationsFragment", "recyclerDebug: onPackageItemClicked(" + position + ")");

        // Klicks innerhalb von 1500 ms nach dem letzten ignorieren.
        if (System.currentTimeMillis() - lastClickTime > 1500) {
            lastClickTime = System.currentTimeMillis();

            // The click time is updated even when no payment starts. A product whose provider has
            // no store items starts nothing, but still gives haptic feedback.
            CatlopProduct productWrapper = packageAdapter.getProductAt(position);
            if (productWrapper != null && MainActivity.getInstance().hasStoreItems(productWrapper.getProvider())) {

                // Nur wenn Store-Items existieren
                startPaymentProcess(productWrapper);
            }
            productRecyclerView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /** PaymentMethodAdapter.TextPickListener */
    @Override
    public void onValueChosen(String value) {
        if (value == null || value.equals(currentPaymentMethod)) {
            return;
        }

        currentPaymentMethod = value;
        // Passiamo -1 come index perché la selezione è fatta via bottom sheet
        handlePaymentProviderChange(value, -1);
        SharedPreferencesManager.getInstance().setLastPaymentMethod(currentPaymentMethod);
    }

    /**
     * Startet einen Payment-Aufruf zum angegebenen Produkt.
     */
    public void startPaymentProcess(CatlopProduct product) {
        if (product != null) {
            String usedProductId = null;
            if ("google".equals(product.getProvider()) || "samsung".equals(product.getProvider())) {
                MainActivity.getInstance().showPopup(product.getProduct(), 0);
                usedProductId = product.getProduct();
            }

            CatlopPaymentProcess paymentProcess = new CatlopPaymentProcess(product);
            DataService.getInstance().requestOpenPaymentProcess(paymentProcess, false, usedProductId, true);
        }
    }

    @Override
    public void onClick(View view) {
        // Utilizza PropertiesBottomSheet come overlay
        if (view.getId() == R.id.hearts_fragment_method_selector_tv) {
            if (fragmentNavigator == null) {
                fragmentNavigator = new PropertiesBottomSheet();
            }
            fragmentNavigator.showOptionSheet(29, this);
        } else if (view.getId() == R.id.hearts_fragment_hearts_btn_back) {
            // Schutz gegen Klicks kurz nach dem letzten Paket-Klick
            if (System.currentTimeMillis() - lastClickTime > 300) {
                ViewManager.getInstance().goBackOnce();
            }
        } else if (view.getId() == R.id.hearts_fragment_hearts_promoaction_title) {
            onPromoClick();
        } else if (view.getId() == R.id.hearts_fragment_hearts_promoaction_color_button) {
            if (System.currentTimeMillis() - lastClickTime > 500) {
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_RedeemCoupon, null);
            }
        }  else if (view.getId() == R.id.hearts_fragment_hearts_to_history_overview_button) {
            if (System.currentTimeMillis() - lastClickTime > 600) {
                openCreditHistory();
            }
        }
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Wird bei Klick auf den Rabatt-Button aufgerufen
     */
    public void onPromoClick() {
    }

    /**
     * Wird geöffnet, wenn der Historie-Button geklickt wird
     */
    public void openCreditHistory() {
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_CreditDetailsHistory, null);
    }

    /**
     * Erstellt alle notwendigen Einstellungen und Objekte
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Event "View Add to Cart"
        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_VIEW_ADD_TO_CART");

        MainActivity.getInstance().showPopup(null, 4);

        if (currentPaymentMethod == null) {
            currentPaymentMethod = SharedPreferencesManager.getInstance().getLastPaymentMethod();
        }

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(generateProductsRunnable, 1000 * 60);
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isAlternateLayout = BasicRegistrationInformation.getInstance().isPaymentMethodSelectorEnabled();

        // Cleared so buildPaymentCards decides both values afresh for this view.
        firstPaymentMethod = null;
        defaultPaymentMethod = null;

        rootView = inflater.inflate(R.layout.fragment_hearts_front_new_design, container, false);

        crossPlatformNote = rootView.findViewById(R.id.hearts_fragment_cross_platform_note);
        // With credits the note is hidden; without credits it shows the styled checkout list text.
        if (Utils.hasSufficientCreditsOrAccess()) {
            crossPlatformNote.setVisibility(View.GONE);
        } else {
            String text = getResources().getString(R.string.checkout_list_text);
            crossPlatformNote.setText(Utils.buildStyledText(text, crossPlatformNote.getTextSize()));
        }

        descriptionContainer = rootView.findViewById(R.id.description_container);

        remainHeartsView = rootView.findViewById(R.id.hearts_fragment_remrain_hearts_view);
        remainHeartsText = remainHeartsView.findViewById(R.id.remain_value_text_view);
        backgroundImage2 = rootView.findViewById(R.id.hearts_fragment_background);

        methodSelectorGroup = rootView.findViewById(R.id.hearts_fragment_method_selector_group);
        methodSelectorText = rootView.findViewById(R.id.hearts_fragment_method_selector_tv);
        methodSelectorText.setCompoundDrawables(null, null, null, null);
        methodSelectorText.setText("");

        paymentMethodsCard = rootView.findViewById(R.id.hearts_fragment_payment_methods_card);
        paymentMethodsTitle = paymentMethodsCard.findViewById(R.id.textView_payment_methods_title);

        packageContainer = rootView.findViewById(R.id.hearts_fragment_buy_hearts_container);
        cardViewPackageContainer = packageContainer.findViewById(R.id.cardView_package_container);
        packageTitleDivider = packageContainer.findViewById(R.id.textView_package_container_title_div);
        packageTitle = packageContainer.findViewById(R.id.textView_package_container_title);

        DataService dataService = DataService.getInstance();

        // The history button gets a click listener only when a current user is cached.
        if (DataCachingManager.getInstance().getCurrentUser() != null) {
            View historyButton = rootView.findViewById(R.id.hearts_fragment_hearts_to_history_overview_button);
            historyButton.setOnClickListener(this);
        }

        int pending = dataService.getPendingIndex();

        rootView.findViewById(R.id.hearts_fragment_hearts_promoaction_color_button).setOnClickListener(this);
        rootView.findViewById(R.id.hearts_fragment_hearts_btn_back).setOnClickListener(this);

        productRecyclerView = rootView.findViewById(R.id.recyclerview_hearts_container);
        // Without an item animator, the frequent full rebinds do not animate.
        productRecyclerView.setItemViewCacheSize(10);
        productRecyclerView.setItemAnimator(null);

        // Half the margin dimension, applied by SpacingItemDecoration only before the first item
        // and after the last.
        int spacing = (int) (getResources().getDimension(R.dimen.lov_dimens_color_btn_margin_left) * 0.5f);
        productRecyclerView.addItemDecoration(new SpacingItemDecoration(spacing, 0));

        // The slider uses an item width of 160 dp, which matches the side padding set in
        // updatePaymentViewsVisibility.
        SliderLayoutManager slider = new SliderLayoutManager(MainActivity.getInstance(), RecyclerView.HORIZONTAL, false, true, 250.0F, 3, Utils.dpToPx(160.0F));
        productRecyclerView.setLayoutManager(slider);

        paymentMethodRecyclerView = rootView.findViewById(R.id.recyclerView_payment_methods);
        MyLinearLayoutManager payLayout = new MyLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
        payLayout.setAutoMeasureEnabled(true);
        paymentMethodRecyclerView.setLayoutManager(payLayout);

        scrollView = rootView.findViewById(R.id.hearts_fragment_sv);
        scrollView.setIndicators(R.id.fragment_hearts_scroll_indicator_top, R.id.fragment_hearts_scroll_indicator_bottom);

        // Runs before any adapter exists, since it only depends on the credit state and the layout
        // mode.
        updatePaymentViewsVisibility();

        snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(productRecyclerView);
        SnapOnScrollListener snapOnScrollListener = new SnapOnScrollListener(snapHelper, SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL, this::onSliderPositionChanged);
        productRecyclerView.addOnScrollListener(snapOnScrollListener);

        // Only the card layout tracks the title height. The first call records the unmeasured
        // height without a relayout, and later layout changes post one after 50 ms when the height
        // differs.
        if (!isAlternateLayout) {
            updatePackageLayout(packageTitle.getHeight(), -1L);
            packageTitle.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    updatePackageLayout(bottom - top, 50);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler = null;
    }

    @Override
    public void onDestroyView() {
        // A recreated view then never gets the first-scroll flag for scrollToCenter.
        super.onDestroyView();
        isFirstScrollToFeatured = false;
    }

    @Override
    public void onPause() {
        // Kauf-Validierungs-Receiver deregistrieren
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(purchaseValidationReceiver);

        // NOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(productInfoReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(filteredProductsReceiver);

        scrollView.detachListeners();

        // Handler anhalten
        HandlerManager.getInstance().cancelPrimaryHandler();

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Guthaben anzeigen
        if (remainHeartsText != null) {
            remainHeartsText.setText(String.valueOf(DataService.getInstance().getPendingIndex()));
        }
        updateRemainHearts(true);

        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(creditBalanceReceiver, new IntentFilter("API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED"));
        // Kauf-Validierungs-Receiver registrieren
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(purchaseValidationReceiver, new IntentFilter("NOTIF_API_InAppPurchase_Validation_Finished"));

        // NOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(productInfoReceiver, new IntentFilter("NOTIF_PAYMENT_RECEIVED_PRODUCT_INFOS"));
        // LocalBroadcastManager.getInstance uses the application context, so this is the same
        // manager that onPause unregisters from.
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).registerReceiver(filteredProductsReceiver, new IntentFilter("NOTIF_CACHED_FILTERED_PRODUCTS_CHANGED"));

        View promoTitle = rootView.findViewById(R.id.hearts_fragment_hearts_promoaction_title);
        // The promo title is clickable only when the app has run once and the feature flag is on;
        // otherwise it is hidden.
        if (MyApplication.getInstance().hasRunOnce && BasicRegistrationInformation.getInstance().isFyberButtonEnabled()) {
            promoTitle.setOnClickListener(this);
        } else {
            promoTitle.setVisibility(View.GONE);
        }

        scrollView.attachListeners();

        if (productRecyclerView != null) {
            if (productRecyclerView.getLayoutManager() instanceof SliderLayoutManager) {
                SliderLayoutManager layoutManager = (SliderLayoutManager) productRecyclerView.getLayoutManager();
                // Posted so the recenter runs after the slider has laid out.
                productRecyclerView.postDelayed(layoutManager::recenter, 1L);
            }
        }

        refreshCheckoutUi();

        if (ApiClient.getInstance().getProductList() != null) {
            ApiClient.getInstance().getProductList().generateFilteredProducts();
        }

        updatePaymentViewsVisibility();

        MainActivity.getInstance().scheduleStaleRequestCheck(true);

        // Google-Produktinformationen neu abfragen
        DataService.getInstance().requestGoogleProducts(false, false);
    }

    @Override
    public void onStop() {
        // Receiver deregistrieren
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(creditBalanceReceiver);

        Logger2.log("CreditsOperationsFragment", "marketingPushNotifDebug:    onStop() - isRemoving() == " + isRemoving());
        if (isRemoving()) {
            MyNotificationManager.showPendingMarketingMessages();
        }
        super.onStop();
    }

    @Override
    @SuppressLint("NotifyDataSetChanged")
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Google-Produktinfos holen
        DataService.getInstance().requestGoogleProducts(true, false);

        // Fehler melden, falls die Produktliste fehlt oder leer ist
        if (ApiClient.getInstance().getProductList() != null) {
            if (ApiClient.getInstance().getProductList() != null && (ApiClient.getInstance().getProductList().getPaypalProducts() == null || ApiClient.getInstance().getProductList().getPaypalProducts().isEmpty())) {
                ErrorReporter.reportWithMessage(new Throwable("pp product list is empty in checkout!"), "pp product list is empty in checkout!");
            }
        } else {
            ErrorReporter.reportWithMessage(new Throwable("product list null in checkout!"), "product list null in checkout!");
        }

        // Zahlungsmethoden-Cards erstellen
        buildPaymentCards(true);
    }

    /**
     * Diese Klasse ändert den Abstand zwischen einzelnen ViewHolder-Elementen
     */
    private static class SpacingItemDecoration extends RecyclerView.ItemDecoration {

        private final int sideSpacing;
        private final int topSpacing;

        public SpacingItemDecoration(int sideSpacing, int topSpacing) {
            this.sideSpacing = sideSpacing;
            this.topSpacing = topSpacing;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, RecyclerView parent, RecyclerView.State state) {
            outRect.top = topSpacing;

            // Abstand rechts für letztes Element
            if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
                outRect.right = sideSpacing;
                outRect.left = 0;
            }
            // Abstand links für erstes Element
            if (parent.getChildAdapterPosition(view) == 0) {
                outRect.left = sideSpacing;
                outRect.right = 0;
            }
        }
    }
}
