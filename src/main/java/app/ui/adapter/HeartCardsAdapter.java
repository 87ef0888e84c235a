/*
 * Shows a list of purchasable packages as cards in a RecyclerView, reading each product fresh from
 * the DataCachingManager cache under the current productKey rather than keeping a list of its own.
 * onCreateViewHolder builds a plain card or, for view type 10, a tilted card with a second nested
 * card for the bundled product. onBindViewHolder resolves the price lines from store details,
 * catalog data and user-currency conversion, then the discount text from Lokalise, then the media
 * decorations through bindMediaViews, and finally fades out the loading skeleton. Taps go to
 * PackageClickListener with the bound position. The key should be switched through setProductKey
 * so that the matching notify call is made.
 */
package app.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieListener;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataModel.CatlopProduct;
import com.example.myapp.DataServices.DataModel.CatlopProductList;
import com.example.myapp.DataServices.DataModel.DynamicText;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.CustomBackgroundConstraintLayout;
import com.example.myapp.Shared.CustomBackgroundTextView;
import com.example.myapp.Shared.ImageOperations.ShapeableLottieAnimationView;
import com.example.myapp.constants.Identifiers;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.ota.LokaliseOtaUpdateCallback;
import com.lokalise.sdk.ota.LokaliseOtaUpdateErrorType;

import app.billing.pricing.ReferrerInfo;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;

/**
 * getItemCount, getItemViewType, getProductAt and getProducts each query the cache on every call,
 * so a change in the cache shows up on the next bind or count without any copy being refreshed
 * here.
 */
@SuppressWarnings("unused")
public class HeartCardsAdapter extends RecyclerView.Adapter<HeartCardsAdapter.PackageViewHolder> {

	/**
	 * Stays -1 until setSpanCount is called. Its only reader is setProductKey, where a value above
	 * 1 allows a range-change notification instead of a full reset.
	 */
	private int spanCount = -1;
	/**
	 * Called directly from onPackageItemClicked with no null check, so it must be non-null once a
	 * card has a click handler.
	 */
	private final PackageClickListener clickListener;
	/**
	 * Recomputed from MainActivity for the current productKey each time a holder is created. It is
	 * handed to the holder constructor, which hides the skeleton at once when the catalog is
	 * already there.
	 */
	private boolean hasCatalog;
	/**
	 * Selects which list in the cache's filtered-products map is shown. A null or empty key yields
	 * no items.
	 */
	private String productKey;

	/**
	 * productKey may be null here. The adapter then reports zero items until setProductKey
	 * supplies a key that has a cached list.
	 */
	public HeartCardsAdapter(String productKey, PackageClickListener clickListener) {
		this.productKey = productKey;
		this.clickListener = clickListener;
	}

	/**
	 * The viewType comes from getItemViewType. Only type 10 builds the nested bundled layout;
	 * types 11 and 12, which also mean a bundle, get a plain card.
	 */
	@NonNull
	@Override
	public PackageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Refreshed for every holder, so holders created after the store items arrive start with
		// the skeleton hidden.
		hasCatalog = MainActivity.getInstance().hasStoreItems(productKey);
		PackageViewHolder holder;
		View itemView;
		Logger2.debug("HeartCardsAdapter", "onCreateViewHolder type " + viewType);
		if (viewType == 10) {
			// bundled product: a second package item is placed inside the card
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.lov_hearts_package_card, parent, false);

			// The spacer reserves room in the card for the nested item, and hiddenRoot is the
			// parent that receives it.
			ViewGroup spaceHolder = itemView.findViewById(R.id.bundled_card_spacing);
			ViewGroup hiddenRoot = itemView.findViewById(R.id.bundled_card);
			spaceHolder.setVisibility(View.VISIBLE);

			// Both horizontal paddings become the smallest universal margin, while top and bottom
			// padding keep their inflated values.
			itemView.setPadding(
					parent.getContext().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest),
					itemView.getPaddingTop(),
					parent.getContext().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest),
					itemView.getPaddingBottom()
			);
			// Moves the whole card up by its bottom padding; a bottom padding of 12 px gives a
			// translation of -12 px.
			itemView.setTranslationY(-itemView.getPaddingBottom());

			// The outer holder gets type 0, not 10, so its constructor applies the non-bundled
			// rules for the bottom decoration. The nested holder is the one created with type 10.
			holder = new HeartCardsAdapter.PackageViewHolder(itemView, hasCatalog, 0);
			// The outer card is tilted 5 degrees one way and the nested item 5 degrees the other
			// way.
			holder.rootContainer.setRotation(-5f);
			// The parent is passed only so the inflater can resolve layout attributes
			// (attachToRoot is false). The view is added afterwards with its own right-aligned,
			// vertically centered FrameLayout params.
			View newChildView = LayoutInflater.from(parent.getContext()).inflate(R.layout.lov_hearts_package_item, hiddenRoot, false);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
			newChildView.setLayoutParams(params);
			hiddenRoot.addView(newChildView);
			newChildView.setRotation(5f);

			// The cast requires the spacer to sit in a ConstraintLayout. The ratio is changed in
			// place before the view is first laid out; 1.425:1 means a spacer 285 px wide is 200
			// px tall.
			ConstraintLayout.LayoutParams params2 = (ConstraintLayout.LayoutParams) spaceHolder.getLayoutParams();
			params2.dimensionRatio = "1.425:1";
			// The upward shift is set again on every layout pass of the nested item, so it stays
			// in place after re-layouts. Setting a translation does not start another layout.
			newChildView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(    View v, int left, int top, int
						right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom    ) {
					v.setTranslationY(-MyApplication.getInstance().getResources().getDimension(R.dimen.lov_heart_special_width_quarter));
					Logger2.debug("HeartCardsAdapter", "onLayoutChange. bottom: " + bottom + " top: " + top + " left: " + left + " right: " + right);
				}
			});

			// Only type 10 outer holders ever have bundledHolder set. onBindViewHolder relies on
			// this when it checks for the bundled case.
			holder.bundledHolder = new HeartCardsAdapter.PackageViewHolder(newChildView, hasCatalog, viewType);
		} else {
			itemView = LayoutInflater.from(parent.getContext())
					.inflate(R.layout.lov_hearts_package_card, parent, false);
			holder = new HeartCardsAdapter.PackageViewHolder(itemView, hasCatalog, viewType);
		}

		return holder;
	}

	public void setSpanCount(int spanCount) {
		this.spanCount = spanCount;
	}

	/**
	 * A missing key, a missing map or a missing list all count as zero items.
	 */
	@Override
	public int getItemCount() {
		ArrayList<CatlopProduct> products = getProducts();
		return (products == null) ? 0 : products.size();
	}

	/**
	 * Defers to the base class; the adapter computes no ids of its own.
	 */
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}

	/**
	 * Codes: 1 is the first and 2 the last of several items, and 0 is any other item, including a
	 * lone one. Adding 10 marks a product that bundles another. With three items and a bundle at
	 * index 1, that item gets 10; a bundle at index 0 gives 11.
	 */
	@Override
	public int getItemViewType(int position) {
		int result = 0;
		ArrayList<CatlopProduct> products = getProducts();
		if (products != null) {
			// Assumes position is within the list. The list is read again here rather than taken
			// from the adapter's last known size.
			boolean hasBundle = products.get(position).bundlesProduct() != null;
			if (hasBundle) {
				Logger2.debug("HeartCardsAdapter", "getItemViewType found bundle.");
			}
			// Both checks require more than one item, so a single-item list gets only 0 or 10.
			if (products.size() > 1 && position == 0) {
				return (hasBundle) ? 11 : 1;
			} else if (products.size() > 1 && position == products.size() - 1) {
				return (hasBundle) ? 12 : 2;
			} else if (hasBundle) {
				return 10;
			}
		}

		return result;
	}

	/**
	 * The old size is measured under the old key before the switch. With spanCount 2 and four
	 * items before and after, only notifyItemRangeChanged(0, 4) is sent. Any size change, or a
	 * span count of 1 or -1, triggers a full refresh.
	 */
	@SuppressWarnings("SameParameterValue")
	@SuppressLint("NotifyDataSetChanged")
	public void setProductKey(String productKey) {
		int previousSize = getItemCount();
		this.productKey = productKey;
		if (spanCount > 1 && previousSize == getItemCount()) {
			notifyItemRangeChanged(0, previousSize);
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Returns the first featured index. A null list, an empty list and a list with no featured
	 * item all give 0, so callers cannot tell "no featured item" apart from "first item featured".
	 */
	public int findFeaturedIndex() {
		ArrayList<CatlopProduct> data = getProducts();
		if (data == null || data.isEmpty()) {
			return 0;
		}
		for (int i = 0; i < data.size(); i++) {
			if (data.get(i).isFeatured()) {
				return i;
			}
		}
		return 0;
	}

	public String getProductKey() {
		return productKey;
	}

	/**
	 * Returns null when the key, map or list is missing or empty, and when position is at or past
	 * the end. The upper bound is the only one checked, so position must not be negative.
	 */
	public CatlopProduct getProductAt(int position) {
		if (productKey == null || productKey.isEmpty() || DataCachingManager.getInstance().getFilteredProducts() == null) {
			return null;
		}
		ArrayList<CatlopProduct> products = DataCachingManager.getInstance().getFilteredProducts().get(productKey);
		if (products == null || products.isEmpty()) {
			return null;
		}
		return (position < products.size()) ? products.get(position) : null;
	}

	/**
	 * Performs the same lookup as getProductAt without the empty-list shortcut, so it can return
	 * an empty list as well as null.
	 */
	public ArrayList<CatlopProduct> getProducts() {
		return (productKey == null || productKey.isEmpty() || DataCachingManager.getInstance().getFilteredProducts() == null) ? null : DataCachingManager.getInstance().getFilteredProducts().get(productKey);
	}

	/**
	 * Works in stages: it hides texts on a rebind, schedules the nested card's layout, shows or
	 * keeps the skeleton, fills the price and discount texts, sets the featured colors and click
	 * handler, binds the media, sets the bottom decoration visibility, and at the end fades out
	 * the skeleton if the store data is ready.
	 */
	@Override
	public void onBindViewHolder(@NonNull HeartCardsAdapter.PackageViewHolder holder, final int position) {

		// The flag is set only on the first bind. On later binds of a recycled holder, the card is
		// made transparent and shown again 5 ms later, and the three price texts stay hidden until
		// the posted show calls further down run with the new content.
		if (holder.bound) {
			holder.itemView.setAlpha(0f);
			holder.itemView.postDelayed(() -> showItemView(holder), 5);
			holder.salePriceText.setVisibility(View.INVISIBLE);
			holder.saleDiscountText.setVisibility(View.INVISIBLE);
			holder.userPriceText.setVisibility(View.INVISIBLE);
		} else {
			holder.bound = true;
		}

		// Both conditions are needed together, because bundledHolder exists only on holders
		// created for type 10. Types 11 and 12 therefore never take the bundled path.
		final boolean isBundled = (getItemViewType(position) == 10 && holder.bundledHolder != null);

		if (isBundled) {
			// On a rebind, the nested card is hidden and shown the same way, and its root gets a
			// layout request 1000 ms later.
			if (holder.bundledHolder.bound) {
				holder.bundledHolder.itemView.setAlpha(0f);
				holder.bundledHolder.itemView.postDelayed(() -> showBundledItemView(holder), 5);
				holder.bundledHolder.salePriceText.setVisibility(View.INVISIBLE);
				holder.bundledHolder.saleDiscountText.setVisibility(View.INVISIBLE);
				holder.bundledHolder.userPriceText.setVisibility(View.INVISIBLE);

				holder.bundledHolder.rootContainer.postDelayed(() -> requestBundledPriceLayout(holder), 1000);
			} else {
				holder.bundledHolder.bound = true;
				// On the first bind, the nested item gets a layout request after a delay: 900 ms
				// on low-memory devices, 700 ms otherwise.
				long delay = (MyApplication.getInstance().isLowMemoryDevice()) ? 900 : 700;
				holder.bundledHolder.itemView.postDelayed(() -> requestBundledItemLayout(holder), delay);
			}
		}

		// Null when the cache has no list for the key or the position is past its end. Such a
		// holder only gets the skeleton or a hidden root.
		final CatlopProduct product = getProductAt(position);

		boolean hideSkeleton = false;
		// The skeleton may be removed only when the product exists and MainActivity already has
		// store items for the product's provider.
		if (product != null && MainActivity.getInstance().hasStoreItems(product.getProvider())) {
			hideSkeleton = true;
		} else {
			// A fresh fade-in is needed when the skeleton has no composition yet, is partly faded
			// or is not visible. A skeleton already fully shown just keeps playing at full
			// opacity.
			boolean initSkeleton = (holder.skeletonView.getComposition() == null || holder.skeletonView.getAlpha() != 1f || holder.skeletonView.getVisibility() != View.VISIBLE);
			holder.skeletonView.setAnimation(R.raw.loading_skeleton_fill_v1);
			if (initSkeleton) {
				holder.skeletonView.setAlpha(0f);
				holder.skeletonView.setVisibility(View.VISIBLE);
				holder.skeletonView.playAnimation();
				// animate() returns the same animator for this view each time, so clearing the
				// listener stops the fade-out listener set at the end of this method from hiding
				// the skeleton when this fade-in ends.
				holder.skeletonView.animate()
						.alpha(1f)
						.setDuration(200)
						.setListener(null)
						.start();
			} else {
				holder.skeletonView.setAlpha(1f);
				holder.skeletonView.setVisibility(View.VISIBLE);
				holder.skeletonView.playAnimation();
			}
		}

		// A product counts when its id is not -1, or when the ApiClient product list is loaded
		// even though the id is -1. Otherwise the card root is hidden.
		final boolean hasProduct = (product != null && (product.getProductId() != -1 || ApiClient.getInstance().getProductList() != null));
		if (hasProduct) {
			// The card's views are filled only when the contingent is positive and a price text
			// exists. Other products skip straight to the skeleton handling.
			if (product.getContingent() > 0 && product.getPriceText() != null && !product.getPriceText().isEmpty()) {
				final int bundledContingent = product.getBundledContingent();
				holder.rootContainer.setVisibility(View.VISIBLE);
				holder.valueText.setText(String.valueOf(product.getContingent()));
				boolean hasBundledDiscount = false;
				boolean hasSaleDiscount = false;
				boolean hasDecoContent = false;

				if (product.getPriceText() != null && !product.getPriceText().isEmpty()) {
					// This is the displayed price by default. It is replaced by the
					// store-formatted string only when the cached key equals "EUR".
					String googlePrice = product.getPriceFormattedString();
					// true while the shown price is in EUR, so the price in user currency may be added
					boolean googlePriceIsEur = true;
					String priceText = null;
					String msrPrice = null;
					ReferrerInfo productDetails = null;
					String discountText = null;
					String bundledMsrPrice = null;
					String bundledPriceInUserCurrencyText = null;
					boolean bundledDiscountShown = false;
					// Sale products can show a reference price (msrPrice) taken from the product
					// they replace, plus a discount text.
					if (product.isSaleProduct()) {
						if (product.replacesProduct() != null) {
							// Starts as the product's own msrp, treated as EUR. For the three
							// store providers named in the code, it is replaced by the replaced
							// product's store value and currency.
							double basePriceMsr = product.getMsrp();
							CatlopProduct basicProduct = (ApiClient.getInstance().getProductList() != null)
									? ApiClient.getInstance().getProductList().getProduct(product.replacesProduct(), product.getProvider())
									: null;
							if (basicProduct != null) {
								basicProduct.getContingent();
							}
							String provider = product.getProvider();
							ReferrerInfo replacedProductDetails = null;
							// Details for the replaced product come from MainActivity for store
							// providers, and are otherwise built from the catalog entry of the
							// replaced product.
							if ("google".equals(provider) || "samsung".equals(provider) || "huawei".equals(provider)) {
								replacedProductDetails = MainActivity.getInstance().getProductDetails(product.getProvider(), product.replacesProduct());
							} else if (basicProduct != null) {
								replacedProductDetails = new ReferrerInfo(basicProduct.getProvider(), basicProduct.getProduct(), basicProduct.getCurrency(), basicProduct.getPrice());
							}
							String msrpCurrency = "EUR";
							if (replacedProductDetails != null) {
								provider = product.getProvider();
								if (("google".equals(provider) || "samsung".equals(provider) || "huawei".equals(provider))) {
									productDetails = MainActivity.getInstance().getProductDetails(product.getProvider(), product.getProduct());
									basePriceMsr = replacedProductDetails.getClickSeconds();
									// getSource() is passed to Currency.getInstance below, which
									// throws IllegalArgumentException for anything that is not a
									// valid ISO 4217 code.
									msrpCurrency = replacedProductDetails.getSource();
									googlePriceIsEur = false;
								} else {
									// Outside the stores, an empty sku falls back to the product
									// id as text; sku "" with id 42 gives "42". An id of 0 leaves
									// the sku empty.
									String sku = product.getProduct();
									if ((sku == null || sku.isEmpty()) && product.getProductId() != 0) {
										sku = String.valueOf(product.getProductId());
									}
									CatlopProduct relatedCatProduct = ApiClient.getInstance().getProductList().getProduct(sku, product.getProvider());
									if (relatedCatProduct != null) {
										productDetails = new ReferrerInfo(relatedCatProduct.getProvider(), relatedCatProduct.getProduct(), relatedCatProduct.getCurrency(), relatedCatProduct.getPrice());
									}
								}
							}
							// The discount text is set only for a positive discount, through a
							// string resource that takes the discount number.
							if (product.getDiscount() > 0) {
								discountText = MyApplication.getInstance().getString(R.string.checkout_credit_pack_discount, product.getDiscount());
							}
							Logger2.debug("HeartCardsAdapter", "NEWPRICETEST discount: " + discountText);
							// Formatting uses the device locale with msrpCurrency as the currency;
							// 9.99 with "EUR" in a US English locale gives "€9.99". A base of 0
							// leaves msrPrice null, which hides the reference price.
							if (basePriceMsr > 0) {
								NumberFormat format = NumberFormat.getCurrencyInstance();
								format.setCurrency(Currency.getInstance(msrpCurrency));
								msrPrice = format.format(basePriceMsr);
							}
						}

						// The bundled reference price is always formatted as EUR. The
						// user-currency text starts from Utils' conversion of the bundled msrp.
						if (isBundled) {
							if (product.bundlesProduct() != null) {
								double bundledBasePriceMsr = product.getBundledMsrp();
								NumberFormat format = NumberFormat.getCurrencyInstance();
								format.setCurrency(Currency.getInstance("EUR"));
								bundledMsrPrice = format.format(bundledBasePriceMsr);
								bundledPriceInUserCurrencyText = Utils.getPriceInUserCurrency(BigDecimal.valueOf(product.getBundledMsrp()));

								String provider = product.getProvider();
								// For store providers with a non-empty cached key, the bundled
								// sku's store price replaces the converted text when the store
								// currency is not EUR. The same NumberFormat is reused with its
								// currency switched.
								if (DataService.getInstance().getCachedKey() != null && !DataService.getInstance().getCachedKey().isEmpty()
										&& ("google".equals(provider) || "samsung".equals(provider) || "huawei".equals(provider))) {
									String sku = product.bundlesProduct();
									ReferrerInfo googleProductDetails = MainActivity.getInstance().getProductDetails(product.getProvider(), sku);
									if (googleProductDetails != null && !"EUR".equals(googleProductDetails.getSource())) {
										format.setCurrency(Currency.getInstance(googleProductDetails.getSource()));
										bundledPriceInUserCurrencyText = format.format(googleProductDetails.getClickSeconds());
									}
									// Set for every store provider that reaches this point,
									// whether or not the store currency was EUR.
									googlePriceIsEur = false;
								}
							}

							holder.bundledHolder.valueText.setText(String.valueOf(bundledContingent));

							// An empty or null key leaves the nested discount text as it was.
							if (product.getBundledDiscountKey() != null && !product.getBundledDiscountKey().isEmpty()) {
								Logger2.debug("HeartCardsAdapter", "NEWPRICETEST bundledDiscountKey: " + product.getBundledDiscountKey());
								String bundledDiscount = Utils.getLokaliseString(product.getBundledDiscountKey());
								if (bundledDiscount != null) {
									holder.bundledHolder.saleDiscountText.setText(bundledDiscount);
									Logger2.debug("HeartCardsAdapter", "NEWPRICETEST discountDescription: " + bundledDiscount);
									bundledDiscountShown = true;
								} else {
									// When the translation is not available yet, a callback is
									// registered and an update is requested. The callback removes
									// itself on every outcome, so it fires at most once.
									Lokalise.addCallback(new LokaliseOtaUpdateCallback() {
										@Override
										public void onUpdated(long oldVersion, long newVersion) {
											Lokalise.removeCallback(this);
											String discountDescription = Utils.getLokaliseString(product.getBundledDiscountKey());
											// The text is written only if the holder still shows
											// this position and the cache still returns the same
											// product object, compared by identity, so a recycled
											// holder is not given another item's text.
											if (discountDescription != null && holder.getAdapterPosition() == position
													&& getProductAt(position) == product) {
												holder.bundledHolder.saleDiscountText.setText(discountDescription);
												holder.bundledHolder.saleDiscountText.setVisibility(View.VISIBLE);
											}
										}

										@Override
										public void onUpdateNotNeeded() {
											Lokalise.removeCallback(this);
										}

										@Override
										public void onUpdateFailed(@NonNull LokaliseOtaUpdateErrorType type) {
											Lokalise.removeCallback(this);
										}

										@Override
										public void onUpdateFailedNotEnoughSpace() {
											Lokalise.removeCallback(this);
										}
									});
									Lokalise.updateTranslations();
									MyApplication.sessionStartMillis = System.currentTimeMillis();
								}
								// Set whenever a bundled discount key exists, even while its text
								// is still waiting for the update.
								hasBundledDiscount = true;
							}
						}
					}
					// Runs for non-sale products and for sale products whose details were not
					// found above. Store providers get their price formatted from the store
					// details, and this priceText later takes precedence over googlePrice.
					if (productDetails == null && (
							"google".equals(product.getProvider()) || "samsung".equals(product.getProvider()) || "huawei".equals(product.getProvider()))
					) {
						productDetails = MainActivity.getInstance().getProductDetails(product.getProvider(), product.getProduct());
						googlePriceIsEur = false;
						if (productDetails != null && productDetails.getSource() != null) {
							NumberFormat format = NumberFormat.getCurrencyInstance();
							format.setCurrency(Currency.getInstance(productDetails.getSource()));
							priceText = format.format(productDetails.getClickSeconds());
							Logger2.debug("currencyDebug", "onBindViewHolder nonMPprice set: " + priceText);
						} else {
							Logger2.debug("currencyDebug", "onBindViewHolder productDetails null? " + (productDetails == null));
						}
					}
					// textualPrice is the approximate price in the user's currency. It is taken
					// from the store string when a cached key exists that is not "EUR", from the
					// msrp when that is positive, or otherwise from the plain price text.
					String textualPrice = null;
					if (product.getGooglePriceFormattedString() != null && !product.getGooglePriceFormattedString().isEmpty() && DataService.getInstance().getCachedKey() != null && !DataService.getInstance().getCachedKey().isEmpty()) {
						if (DataService.getInstance().getCachedKey().equals("EUR")) {
							googlePrice = product.getGooglePriceFormattedString();
							Logger2.debug("currencyDebug", "onBindViewHolder 1: " + googlePrice);
						} else {
							textualPrice = product.getGooglePriceFormattedString();
							Logger2.debug("currencyDebug", "onBindViewHolder 2: " + textualPrice);
						}
					} else if (product.getMsrp() > 0) {
						textualPrice = Utils.getPriceInUserCurrency(BigDecimal.valueOf(product.getMsrp()));
						Logger2.debug("currencyDebug", "onBindViewHolder 3: " + textualPrice + " basePrice: " + product.getPriceText());
					} else if (product.getPriceText() != null && !product.getPriceText().isEmpty()) {
						// Commas become dots before parsing, so "4,99" is read as 4.99. Text the
						// BigDecimal constructor cannot parse, such as "4.99 €", throws
						// NumberFormatException.
						String numericPriceText = product.getPriceText().replace(",", ".");
						BigDecimal price = new BigDecimal(numericPriceText);
						textualPrice = Utils.getPriceInUserCurrency(price);
						Logger2.debug("currencyDebug", "onBindViewHolder 4: " + textualPrice + " basePrice: " + product.getPriceText());
					}
					// Clears any vertical shift the price text kept from an earlier bind.
					holder.userPriceText.setTranslationY(0);
					// Free:
					if ("0.00".equals(product.getPriceText())) {
						holder.salePriceText.setText("");
						holder.userPriceText.setText(holder.userPriceText.getContext().getString(R.string.free));
						holder.basePriceText.setVisibility(View.GONE);
						holder.priceTopMargin.setVisibility(View.INVISIBLE);
					} else {
						// A store-formatted price wins over googlePrice. The reference price
						// appears beside it only when msrPrice was built and the product's own
						// msrp is positive.
						if (priceText != null) {
							if (msrPrice != null && product.getMsrp() > 0) {
								holder.salePriceText.setText(msrPrice);
								holder.userPriceText.setText(priceText);
							} else {
								holder.salePriceText.setText("");
								holder.userPriceText.setText(priceText);
							}
							holder.basePriceText.setVisibility(View.GONE);
							holder.priceTopMargin.setVisibility(View.INVISIBLE);
						} else {
							// The extra line appears only when the price is still in EUR, an
							// approximation exists that differs from the shown price, and the
							// product is not on sale. For example, "€4.99" with "$5.40" gives "~
							// $5.40  ".
							boolean showBaseCurrencyPrice = textualPrice != null && !textualPrice.isEmpty() && !textualPrice.equals(googlePrice);
							if (msrPrice != null && product.getMsrp() > 0) {
								holder.salePriceText.setText(msrPrice);
								holder.userPriceText.setText(googlePrice);
							} else {
								holder.salePriceText.setText("");
								holder.userPriceText.setText(googlePrice);
							}
							if (!googlePriceIsEur || !showBaseCurrencyPrice || product.isSaleProduct()) {
								holder.basePriceText.setVisibility(View.GONE);
								holder.priceTopMargin.setVisibility(View.INVISIBLE);
							} else {
								String basePriceText = "~ " + textualPrice + "  ";
								holder.basePriceText.setText(basePriceText);
								holder.basePriceText.setVisibility(View.VISIBLE);
								holder.priceTopMargin.setVisibility(View.VISIBLE);
							}
						}
					}

					// A discount key takes precedence over the discountText built for replaced
					// products.
					String discountKey = product.getDiscountKey();
					if (discountKey != null && !discountKey.isEmpty()) {
						// A discount of 0 is still passed as an argument; only a negative discount
						// passes null.
						Integer[] args = (product.getDiscount() >= 0)
								? new Integer[]{product.getDiscount()}
								: null;
						String discountDescription = Utils.getLokaliseTranslation(product.getDiscountKey(),
								true,
								args);

						if (discountDescription != null) {
							holder.saleDiscountText.setText(discountDescription);
						} else {
							Integer[] finalArgs = args;
							// As for the bundled text, the callback removes itself on every
							// outcome. It writes into this holder with no position check.
							Lokalise.addCallback(new LokaliseOtaUpdateCallback() {
								@Override
								public void onUpdated(long oldVersion, long newVersion) {
									Lokalise.removeCallback(this);
									String discountKeyCallback = Utils.getLokaliseTranslation(product.getDiscountKey(),
											true,
											finalArgs);

									if (discountKeyCallback != null) {
										holder.saleDiscountText.setText(discountKeyCallback);
										holder.saleDiscountText.setVisibility(View.VISIBLE);
									}
								}

								@Override
								public void onUpdateNotNeeded() {
									Lokalise.removeCallback(this);
								}

								@Override
								public void onUpdateFailed(@NonNull LokaliseOtaUpdateErrorType type) {
									Lokalise.removeCallback(this);
								}

								@Override
								public void onUpdateFailedNotEnoughSpace() {
									Lokalise.removeCallback(this);
								}
							});
							Lokalise.updateTranslations();
							MyApplication.sessionStartMillis = System.currentTimeMillis();
						}
						// Both flags are set even when the translation is still pending, so the
						// sale layout is prepared before the text arrives.
						hasSaleDiscount = true;
						hasDecoContent = true;
					} else if (discountText == null) {
						holder.saleDiscountText.setText("");
					} else {
						holder.saleDiscountText.setText(discountText);
						hasSaleDiscount = true;
						hasDecoContent = true;
					}

					// The show calls are posted, so they run after this bind returns. This undoes
					// the hiding done at the start of a rebind once the new text is set. The user
					// price is always shown again.
					if (hasSaleDiscount) {
						holder.salePriceText.post(() -> showSalePriceView(holder));
						holder.saleDiscountText.post(() -> showSaleDiscountView(holder));
					} else {
						holder.salePriceText.setVisibility(View.INVISIBLE);
						holder.saleDiscountText.setVisibility(View.INVISIBLE);
					}
					holder.userPriceText.post(() -> showUserPriceView(holder));

					// Sale products either take the styling from their DynamicText or return to
					// the stored defaults with the product's rotation. Other products always
					// return to the defaults, so a recycled holder does not keep a sale style.
					if (product.isSaleProduct()) {
						if (product.getDynamicTextPrice() != null) {
							product.getDynamicTextPrice().apply(holder.userPriceText);
						} else {
							holder.restoreDefaultText();
							holder.userPriceText.setRotation(product.getSalePriceRotation());
						}
						if (product.getDynamicTextDiscount() != null) {
							product.getDynamicTextDiscount().apply(holder.saleDiscountText);
						} else {
							holder.discountDynamic.restoreDefaults(holder.saleDiscountText);
							holder.saleDiscountText.setRotation(product.getSalePriceRotation());
						}
						// The nested card's main price is the EUR-formatted bundled msrp, and its
						// base-price line stays hidden.
						if (isBundled) {
							Logger2.debug("HeartCardsAdapter", "NEWPRICETEST. bundledPriceInUserCurrencyText: " + bundledPriceInUserCurrencyText
									+ " bundledMsrPrice: " + bundledMsrPrice + " discount: " + discountText);
							holder.bundledHolder.userPriceText.setText(bundledMsrPrice);
							if (bundledPriceInUserCurrencyText == null) {
								holder.bundledHolder.basePriceText.setVisibility(View.GONE);
								holder.bundledHolder.priceTopMargin.setVisibility(View.INVISIBLE);
							} else {
								holder.bundledHolder.basePriceText.setVisibility(View.GONE);
								holder.bundledHolder.priceTopMargin.setVisibility(View.INVISIBLE);
							}
							// The nested sale texts are shown only when a translated bundled
							// discount was found during this bind. A discount filled in later by
							// the callback makes only its own text visible.
							if (bundledDiscountShown) {
								holder.bundledHolder.salePriceText.post(() -> showBundledSalePriceView(holder));
								holder.bundledHolder.saleDiscountText.post(() -> showBundledSaleDiscountView(holder));
							} else {
								holder.bundledHolder.salePriceText.setVisibility(View.INVISIBLE);
								holder.bundledHolder.saleDiscountText.setVisibility(View.INVISIBLE);
							}
							holder.bundledHolder.userPriceText.post(() -> showBundledPriceView(holder));
							if (product.getBundledDynamicTextDiscount() != null) {
								product.getBundledDynamicTextDiscount().apply(holder.bundledHolder.saleDiscountText);
							} else {
								holder.bundledHolder.restoreDefaultText();
								holder.bundledHolder.saleDiscountText.setRotation(product.getSalePriceRotation());
							}
						}
					} else {
						holder.restoreDefaultText();
					}
				} else {
					holder.restoreDefaultText();
				}

				//featured product frame border color
				if (holder.rootContainer instanceof CustomBackgroundConstraintLayout) {
					final int bgColor;
					final int outerBorderColor;
					final int innerBorderColor;
					// A featured card uses one color for the background and both borders, and gets
					// the featured ripple.
					if (product.isFeatured()) {
						bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_gallery_item_toggle_avatar_add_btn_color);
						innerBorderColor = bgColor;
						outerBorderColor = bgColor;
						holder.clickTarget.setForeground(AppCompatResources.getDrawable(MyApplication.getInstance(), R.drawable.ripple_checkout_product_item_featured));
					} else {
						bgColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_accent_one);
						outerBorderColor = ContextCompat.getColor(MyApplication.getInstance(), R.color.elevation_default_color);
						innerBorderColor = Color.WHITE;
						holder.clickTarget.setForeground(AppCompatResources.getDrawable(MyApplication.getInstance(), R.drawable.ripple_checkout_product_item_not_featured));
					}

					// The third color is the inner border's RGB with alpha 15 from API 28 (P) on
					// and 45 below; a white inner border gives argb(15, 255, 255, 255) on newer
					// devices.
					final int basePriceAlpha = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? 15 : 45;
					int basePriceColor = Color.argb(basePriceAlpha, Color.red(innerBorderColor), Color.green(innerBorderColor), Color.blue(innerBorderColor));
					try {
						((CustomBackgroundConstraintLayout) holder.rootContainer).setColors(innerBorderColor, outerBorderColor, basePriceColor);

						holder.headerView.setBackgroundTintList(ColorStateList.valueOf(bgColor));

						// The position is captured at bind time and is what the listener later
						// receives. Any exception in this block is reported instead of being
						// thrown.
						holder.clickTarget.setOnClickListener(view -> onPackageItemClicked(position, view));
					} catch (Exception e) {
						ErrorReporter.report(e);
					}
				}

				String decoTopUrl = null;
				String decoBottomImageUrl = null;
				String mediaMiddleUrl = null;
				String backgroundImageUrl = null;
				// Only values that Utils accepts as HTTP URLs are passed on; anything else leaves
				// that slot null, which hides the matching view.
				if (Utils.isHttpUrl(product.getMediaTopUrl())) {
					decoTopUrl = product.getMediaTopUrl();
				}
				if (Utils.isHttpUrl(product.getMediaBottomUrl())) {
					decoBottomImageUrl = product.getMediaBottomUrl();
				}
				if (Utils.isHttpUrl(product.getMediaMiddleUrl())) {
					mediaMiddleUrl = product.getMediaMiddleUrl();
				}
				if (Utils.isHttpUrl(product.getMediaBackgroundUrl())) {
					backgroundImageUrl = product.getMediaBackgroundUrl();
				}
				// The result is true only when a bottom decoration was loaded, and that alone can
				// mark the card as having decoration.
				boolean startDecoVideoLooping = bindMediaViews(holder,
						decoTopUrl,
						decoBottomImageUrl,
						mediaMiddleUrl,
						backgroundImageUrl);
				if (!hasDecoContent
						&& startDecoVideoLooping) {
					hasDecoContent = true;
				}

				// The nested bottom decoration is shown when a bundled discount key exists or the
				// nested card loaded its own bottom decoration.
				boolean showBundledDeco = hasBundledDiscount;
				if (isBundled) {
					String decoBundledTopUrl = null;
					String bundledDecoBottomImageUrl = null;
					String mediaBundledMiddleUrl = null;
					String bundledBackgroundImageUrl = null;
					if (Utils.isHttpUrl(product.getBundledMediaTopUrl())) {
						decoBundledTopUrl = product.getBundledMediaTopUrl();
					}
					if (Utils.isHttpUrl(product.getBundledMediaBottomUrl())) {
						bundledDecoBottomImageUrl = product.getBundledMediaBottomUrl();
					}
					if (Utils.isHttpUrl(product.getBundledMediaMiddleUrl())) {
						mediaBundledMiddleUrl = product.getBundledMediaMiddleUrl();
					}
					if (Utils.isHttpUrl(product.getBundledMediaBackgroundUrl())) {
						bundledBackgroundImageUrl = product.getBundledMediaBackgroundUrl();
					}

					boolean startBundledDecoVideoLooping = bindMediaViews(holder.bundledHolder,
							decoBundledTopUrl,
							bundledDecoBottomImageUrl,
							mediaBundledMiddleUrl,
							bundledBackgroundImageUrl);
					if (!showBundledDeco && startBundledDecoVideoLooping) {
						showBundledDeco = true;
					}
				}

				// For a sale product with any decoration, the container is visible once the
				// skeleton is done. Before that it is INVISIBLE, keeping its space, when
				// HAS_BOTTOM_DECO_IN_SALE is set, and GONE otherwise. The anchor view is always
				// GONE.
				if (product.isSaleProduct() && (hasDecoContent || hasSaleDiscount || showBundledDeco)) {
					if (hideSkeleton) {
						holder.bottomDecoContainer.setVisibility(View.VISIBLE);
						if (holder.bottomAnchorView != null) {
							holder.bottomAnchorView.setVisibility(View.GONE);
						}
					} else if (CatlopProductList.HAS_BOTTOM_DECO_IN_SALE) {
						holder.bottomDecoContainer.setVisibility(View.INVISIBLE);
						if (holder.bottomAnchorView != null) {
							holder.bottomAnchorView.setVisibility(View.GONE);
						}
					} else {
						holder.bottomDecoContainer.setVisibility(View.GONE);
						if (holder.bottomAnchorView != null) {
							holder.bottomAnchorView.setVisibility(View.GONE);
						}
					}
					// The nested card follows the same rules, except that its decoration flag is
					// checked on its own.
					if (isBundled) {
						if (showBundledDeco) {
							if (hideSkeleton) {
								holder.bundledHolder.bottomDecoContainer.setVisibility(View.VISIBLE);
								if (holder.bundledHolder.bottomAnchorView != null) {
									holder.bundledHolder.bottomAnchorView.setVisibility(View.GONE);
								}
							} else if (CatlopProductList.HAS_BOTTOM_DECO_IN_SALE) {
								holder.bundledHolder.bottomDecoContainer.setVisibility(View.INVISIBLE);
								if (holder.bundledHolder.bottomAnchorView != null) {
									holder.bundledHolder.bottomAnchorView.setVisibility(View.GONE);
								}
							} else {
								holder.bundledHolder.bottomDecoContainer.setVisibility(View.GONE);
								if (holder.bundledHolder.bottomAnchorView != null) {
									holder.bundledHolder.bottomAnchorView.setVisibility(View.GONE);
								}
							}
						} else if (CatlopProductList.HAS_BOTTOM_DECO_IN_SALE) {
							holder.bundledHolder.bottomDecoContainer.setVisibility(View.INVISIBLE);
							if (holder.bundledHolder.bottomAnchorView != null) {
								holder.bundledHolder.bottomAnchorView.setVisibility(View.GONE);
							}
						} else {
							holder.bundledHolder.bottomDecoContainer.setVisibility(View.GONE);
							if (holder.bundledHolder.bottomAnchorView != null) {
								holder.bundledHolder.bottomAnchorView.setVisibility(View.GONE);
							}
						}
					}
				} else if (CatlopProductList.HAS_BOTTOM_DECO_IN_SALE) {
					holder.bottomDecoContainer.setVisibility(View.INVISIBLE);
					if (holder.bottomAnchorView != null) {
						holder.bottomAnchorView.setVisibility(View.GONE);
					}
				} else {
					holder.bottomDecoContainer.setVisibility(View.GONE);
					if (holder.bottomAnchorView != null) {
						holder.bottomAnchorView.setVisibility(View.GONE);
					}
				}
				// The badge is hidden on every bind of a valid product, as well as in the
				// constructor.
				if (holder.badgeView != null) {
					holder.badgeView.setVisibility(View.GONE);
				}
			}
		} else {
			holder.rootContainer.setVisibility(View.GONE);
		}

		// Runs for any holder whose product has store items ready, including one whose root was
		// hidden.
		if (hideSkeleton) {
			// A fully shown skeleton fades out after 200 ms over 200 ms. A partly faded or
			// never-loaded skeleton is cleared at once.
			if (holder.skeletonView.getAlpha() == 1f && holder.skeletonView.getComposition() != null) {
				holder.skeletonView.animate()
						.alpha(0f)
						.setStartDelay(200)
						.setDuration(200)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationStart(@NonNull Animator animation, boolean isReverse) {
								super.onAnimationStart(animation, isReverse);
							}

							@Override
							public void onAnimationEnd(@NonNull Animator animation) {
								super.onAnimationEnd(animation);
								// The clearing is posted only while the activity is alive, so an
								// animation that ends after the activity has gone touches nothing.
								if (MainActivity.getInstance().isActivityAlive()) {
									holder.skeletonView.post(new Runnable() {
										@Override
										public void run() {
											if (holder.skeletonView != null) {
												holder.skeletonView.setImageDrawable(null);
												holder.skeletonView.setVisibility(View.GONE);
											}
										}
									});
								}
							}
						}).start();
			} else {
				holder.skeletonView.setImageDrawable(null);
				holder.skeletonView.setVisibility(View.GONE);
			}
		}
	}

	// Loads Lottie animations (.json/.lottie) or images into the deco views; returns true if the bottom deco is shown
	private boolean bindMediaViews(@Nullable PackageViewHolder holder, String decoTopUrl, String decoBottomImageUrl, String middleUrl, String backgroundUrl) {
		// A null holder, such as a missing nested holder, counts as no decoration.
		if (holder == null) {
			return false;
		}

		Logger2.debug("HeartCardsAdapter", "DECO loadDecoImages. decoTopUrl: " + decoTopUrl + " decoBottomImageUrl: " + decoBottomImageUrl
				+ " decoMiddleUrl: " + middleUrl + " decoBackgroundUrl: " + backgroundUrl);
		boolean startDecoVideoLooping = false;
		// The extension check covers the end of the whole URL string, so "a.json?x=1" is not
		// treated as an animation and goes to the image check instead.
		if (decoTopUrl != null) {
			if (decoTopUrl.endsWith(".json")
					|| decoTopUrl.endsWith(".lottie")) {
				// Compositions are cached by URL, repeat forever, and trigger a layout request
				// once loaded, because the view's size is only known after the load.
				holder.decoView.setCacheComposition(true);
				holder.decoView.setAnimationFromUrl(decoTopUrl);
				holder.decoView.setRepeatCount(LottieDrawable.INFINITE);
				holder.decoView.addLottieOnCompositionLoadedListener(composition -> holder.itemView.requestLayout());
				holder.decoView.playAnimation();
				holder.decoView.setVisibility(View.VISIBLE);
			} else if (Utils.isImageUrl(decoTopUrl)) {
				// Images are decoded at most a quarter of the display width wide.
				int maximumImageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
				ImageHelper.getInstance().displayImageWithoutCallback(decoTopUrl, maximumImageWidth, true, true, false, holder.decoView, 0);
				holder.decoView.setVisibility(View.VISIBLE);
			} else {
				holder.decoView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.decoView.setVisibility(View.INVISIBLE);
		}
		// This is the only slot whose loading sets the return value, for an animation or an image
		// alike, even before the image has arrived.
		if (decoBottomImageUrl != null) {
			if (decoBottomImageUrl.endsWith(".json")
					|| decoBottomImageUrl.endsWith(".lottie")) {
				holder.salePriceDecoView.setCacheComposition(true);
				holder.salePriceDecoView.setAnimationFromUrl(decoBottomImageUrl);
				holder.salePriceDecoView.setRepeatCount(LottieDrawable.INFINITE);
				holder.salePriceDecoView.addLottieOnCompositionLoadedListener(composition -> holder.itemView.requestLayout());
				holder.salePriceDecoView.playAnimation();
				holder.salePriceDecoView.setVisibility(View.VISIBLE);
				startDecoVideoLooping = true;
			} else if (Utils.isImageUrl(decoBottomImageUrl)) {
				int maximumImageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
				// On a load error, the bundled fallback drawable is set; on either outcome, the
				// view three parents up is asked to lay out again so the card resizes.
				ImageHelper.getInstance().displayImageInImageView2(decoBottomImageUrl, maximumImageWidth, true, true,
						false, 0, holder.salePriceDecoView, R.drawable.xmas1800deal_price,
						null, null, new ImageHelper.ImageLoadListener() {
							@Override
							public void onError(Exception e) {
								if (holder.salePriceDecoView != null) {
									holder.salePriceDecoView.setImageResource(R.drawable.xmas1800deal_price);
									// Each level of the parent chain is checked, so a view
									// detached during the load is skipped without an exception.
									if (holder.salePriceDecoView.getParent() != null && holder.salePriceDecoView.getParent().getParent() != null && holder.salePriceDecoView.getParent().getParent().getParent() != null) {
										holder.salePriceDecoView.getParent().getParent().getParent().requestLayout();
									}
								}
							}

							@Override
							public void onSuccess() {
								if (holder.salePriceDecoView != null) {
									if (holder.salePriceDecoView.getParent() != null && holder.salePriceDecoView.getParent().getParent() != null && holder.salePriceDecoView.getParent().getParent().getParent() != null) {
										holder.salePriceDecoView.getParent().getParent().getParent().requestLayout();
									}
								}
							}
						}, null);
				holder.salePriceDecoView.setVisibility(View.VISIBLE);
				startDecoVideoLooping = true;
			} else {
				holder.salePriceDecoView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.salePriceDecoView.setVisibility(View.INVISIBLE);
		}

		// The middle slot follows the top slot's rules and does not affect the return value.
		if (middleUrl != null) {
			if (middleUrl.endsWith(".json")
					|| middleUrl.endsWith(".lottie")) {
				holder.middleDecoView.setCacheComposition(true);
				holder.middleDecoView.setAnimationFromUrl(middleUrl);
				holder.middleDecoView.setRepeatCount(LottieDrawable.INFINITE);
				holder.middleDecoView.addLottieOnCompositionLoadedListener(composition -> holder.itemView.requestLayout());
				holder.middleDecoView.playAnimation();
				holder.middleDecoView.setVisibility(View.VISIBLE);
			} else if (Utils.isImageUrl(middleUrl)) {
				int maximumImageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
				ImageHelper.getInstance().displayImageWithoutCallback(middleUrl, maximumImageWidth, true, true, false, holder.middleDecoView, 0);
				holder.middleDecoView.setVisibility(View.VISIBLE);
			} else {
				holder.middleDecoView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.middleDecoView.setVisibility(View.INVISIBLE);
		}
		// The background allows images up to half the display width, twice the width cap of the
		// other slots.
		if (backgroundUrl != null) {
			if (backgroundUrl.endsWith(".json")
					|| backgroundUrl.endsWith(".lottie")) {
				holder.backgroundView.setCacheComposition(true);
				holder.backgroundView.setAnimationFromUrl(backgroundUrl);
				holder.backgroundView.setRepeatCount(LottieDrawable.INFINITE);
				holder.backgroundView.addLottieOnCompositionLoadedListener(composition -> holder.itemView.requestLayout());
				holder.backgroundView.playAnimation();
				holder.backgroundView.setVisibility(View.VISIBLE);
			} else if (Utils.isImageUrl(backgroundUrl)) {
				int maximumImageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);
				ImageHelper.getInstance().displayImageWithoutCallback(backgroundUrl, maximumImageWidth, true, true, false, holder.backgroundView, 0);
				holder.backgroundView.setVisibility(View.VISIBLE);
			} else {
				holder.backgroundView.setVisibility(View.INVISIBLE);
			}
		} else {
			holder.backgroundView.setVisibility(View.INVISIBLE);
		}
		return startDecoVideoLooping;
	}

	/**
	 * This and the helpers below are posted or delayed, so they read the holder's views when they
	 * run, not when they were scheduled.
	 */
	@SuppressWarnings("SameParameterValue")
	private static void showItemView(PackageViewHolder holder) {
		holder.itemView.setAlpha(1f);
	}

	private static void showBundledItemView(PackageViewHolder holder) {
		holder.bundledHolder.itemView.setAlpha(1f);
	}

	/**
	 * The view argument is not used; the listener receives the position captured at bind time.
	 */
	private void onPackageItemClicked(int position, View view) {
		Logger2.debug("HeartCardsAdapter", "recyclerDebug: onPackageItemClicked 3");
		clickListener.onPackageSelected(position);
	}

	/**
	 * Scheduled 1000 ms after a rebind of a nested card.
	 */
	private static void requestBundledPriceLayout(PackageViewHolder holder) {
		holder.bundledHolder.rootContainer.requestLayout();
	}

	/**
	 * Scheduled 700 or 900 ms after the first bind of a nested card.
	 */
	private static void requestBundledItemLayout(PackageViewHolder holder) {
		holder.bundledHolder.itemView.requestLayout();
	}

	@SuppressWarnings("SameParameterValue")
	private static void showSalePriceView(PackageViewHolder holder) {
		holder.salePriceText.setVisibility(View.VISIBLE);
	}

	@SuppressWarnings("SameParameterValue")
	private static void showSaleDiscountView(PackageViewHolder holder) {
		holder.saleDiscountText.setVisibility(View.VISIBLE);
	}

	private static void showUserPriceView(PackageViewHolder holder) {
		holder.userPriceText.setVisibility(View.VISIBLE);
	}

	private static void showBundledSalePriceView(PackageViewHolder holder) {
		holder.bundledHolder.salePriceText.setVisibility(View.VISIBLE);
	}

	private static void showBundledSaleDiscountView(PackageViewHolder holder) {
		holder.bundledHolder.saleDiscountText.setVisibility(View.VISIBLE);
	}

	private static void showBundledPriceView(PackageViewHolder holder) {
		holder.bundledHolder.userPriceText.setVisibility(View.VISIBLE);
	}

	/**
	 * One class serves both the outer card and the nested bundled item, since both are found
	 * through the same view ids.
	 */
	public static class PackageViewHolder extends RecyclerView.ViewHolder {

		private final TextView valueText;
		private final TextView userPriceText;
		private final TextView basePriceText;
		private final TextView salePriceText;
		private final TextView saleDiscountText;
		private final View priceTopMargin;
		private final LottieAnimationView skeletonView;
		private final View bottomDecoContainer;
		private final View bottomAnchorView;
		private final View decoContainer;
		private final LottieAnimationView decoView;
		private final LottieAnimationView salePriceDecoView;
		private final LottieAnimationView middleDecoView;
		private final ShapeableLottieAnimationView backgroundView;
		private final View rootContainer;
		private final View clickTarget;
		private final View headerView;
		private final CustomBackgroundTextView badgeView;

		/**
		 * Set only on outer holders of type 10. It is a full holder, so binding code can use its
		 * text and decoration views as it does for the outer card.
		 */
		private PackageViewHolder bundledHolder;

		/**
		 * These snapshots are taken once in the constructor, and restoreDefaultText returns the
		 * text views to them after a sale style was applied.
		 */
		private DynamicText saleTextDynamic;
		private DynamicText discountDynamic;
		private DynamicText userPriceDynamic;
		/**
		 * False until the first bind. onBindViewHolder uses it to tell a recycled holder from a
		 * new one.
		 */
		private boolean bound;

		public PackageViewHolder(@NonNull View itemView, boolean hasCatalog, int viewHolderType) {
			super(itemView);
			clickTarget = itemView.findViewById(R.id.hearts_package_click_dummy);
			valueText = itemView.findViewById(R.id.hearts_package_value_text_view);
			valueText.setVisibility(View.VISIBLE);
			valueText.setText("");
			userPriceText = itemView.findViewById(R.id.hearts_package_price_user_currency_textview);
			userPriceText.setText("");
			basePriceText = itemView.findViewById(R.id.hearts_package_price_base_currency_textview);
			salePriceText = itemView.findViewById(R.id.sale_price_textview);
			saleDiscountText = itemView.findViewById(R.id.sale_discount_textview);
			priceTopMargin = itemView.findViewById(R.id.hearts_package_price_top_margin);
			// Starts fully opaque. When the catalog was already there at creation, it is cleared
			// and removed before the first bind.
			skeletonView = itemView.findViewById(R.id.hearts_skeleton);
			skeletonView.setAlpha(1f);
			if (hasCatalog) {
				skeletonView.setImageDrawable(null);
				skeletonView.setVisibility(View.GONE);
			}
			bottomDecoContainer = itemView.findViewById(R.id.buy_hearts_bottom_deco_container);
			bottomAnchorView = itemView.findViewById(R.id.hearts_package_root_container_bottom_anchor);
			decoContainer = itemView.findViewById(R.id.buy_hearts_deco_container);
			decoView = itemView.findViewById(R.id.buy_hearts_deco);
			salePriceDecoView = itemView.findViewById(R.id.sale_price_deco);
			middleDecoView = itemView.findViewById(R.id.buy_hearts_middle_deco);
			backgroundView = itemView.findViewById(R.id.buy_hearts_background);

			// Errors from loading any of the four Lottie views are reported through ErrorReporter.
			LottieListener<Throwable> failureListener = ErrorReporter::report;
			decoView.setFailureListener(failureListener);
			salePriceDecoView.setFailureListener(failureListener);
			middleDecoView.setFailureListener(failureListener);
			backgroundView.setFailureListener(failureListener);

			// The taller half-width top padding is used when a sale exists and the user has enough
			// credits, or when a store sale exists and they do not. Those cards keep space for the
			// middle and background views (INVISIBLE), while all other cards drop them (GONE).
			boolean hasSufficientCreditsOrAccess = Utils.hasSufficientCreditsOrAccess();
			if ((CatlopProductList.HAS_PRODUCT_IN_SALE && hasSufficientCreditsOrAccess) ||
					(CatlopProductList.HAS_GOOGLE_PRODUCT_IN_SALE && !hasSufficientCreditsOrAccess)) {
				int topMargin = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_heart_special_width_half);
				itemView.setPadding(
						itemView.getPaddingLeft(),
						topMargin,
						itemView.getPaddingRight(),
						itemView.getPaddingBottom()
				);
				middleDecoView.setVisibility(View.INVISIBLE);
				backgroundView.setVisibility(View.INVISIBLE);
			} else {
				itemView.setPadding(
						itemView.getPaddingLeft(),
						MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small),
						itemView.getPaddingRight(),
						itemView.getPaddingBottom()
				);
				middleDecoView.setVisibility(View.GONE);
				backgroundView.setVisibility(View.GONE);
			}

			// Without the bottom-decoration flag, only nested items (type 10) keep the bottom
			// decoration space. Other cards remove it, along with the top decoration and its
			// parent. Otherwise everything starts INVISIBLE until the bind decides.
			if (!CatlopProductList.HAS_BOTTOM_DECO_IN_SALE
					&& viewHolderType != 10) {
				bottomDecoContainer.setVisibility(View.GONE);
				if (bottomAnchorView != null) {
					bottomAnchorView.setVisibility(View.GONE);
				}
				((View) decoView.getParent()).setVisibility(View.GONE);
				decoView.setVisibility(View.GONE);
			} else {
				bottomDecoContainer.setVisibility(View.INVISIBLE);
				if (bottomAnchorView != null) {
					bottomAnchorView.setVisibility(View.GONE);
				}
				decoView.setVisibility(View.INVISIBLE);
			}
			// The listener is added once per holder and runs on each layout of the decoration
			// container.
			decoContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
				@Override
				public void onLayoutChange(    View v, int left, int top, int
						right, int bottom, int oldLeft, int oldTop,
						int oldRight, int oldBottom    ) {
					// (bottom - top) / 2 is half the container's height, used here as an upward
					// shift. Top 40 and bottom 120 give a translation of -40 px. Translating does
					// not trigger a new layout.
					decoContainer.setTranslationY(-((bottom - top) / 2f));
				}
			});
			rootContainer = itemView.findViewById(R.id.hearts_package_root_container);
			// setFocusedByDefault exists only from API 26 (O), hence the version check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				rootContainer.setFocusedByDefault(false);
			}
			// When the user has enough credits and no sale exists, the root's top margin is set to
			// the quarter dimension, changed in place before the first layout.
			if (Utils.hasSufficientCreditsOrAccess() && !CatlopProductList.HAS_PRODUCT_IN_SALE) {
				((ConstraintLayout.LayoutParams) rootContainer.getLayoutParams()).topMargin
						= MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_heart_special_width_quarter);
			}
			headerView = itemView.findViewById(R.id.hearts_package_header);
			// The badge may be absent from the layout, which is why every use of it checks for
			// null.
			badgeView = itemView.findViewById(R.id.buy_hearts_badge);
			if (badgeView != null) {
				badgeView.setVisibility(View.GONE);
			}
			// The sale texts are emptied before their DynamicText snapshots are taken.
			salePriceText.setText("");
			saleDiscountText.setText("");
			if (saleTextDynamic == null) {
				saleTextDynamic = new DynamicText();
				saleTextDynamic.storeDefaults(salePriceText);
			}
			if (discountDynamic == null) {
				discountDynamic = new DynamicText();
				discountDynamic.storeDefaults(saleDiscountText);
			}
			if (userPriceDynamic == null) {
				userPriceDynamic = new DynamicText();
				userPriceDynamic.storeDefaults(userPriceText);
			}
			if (saleTextDynamic == null) {
				saleTextDynamic = new DynamicText();
				saleTextDynamic.storeDefaults(salePriceText);
			}
			if (discountDynamic == null) {
				discountDynamic = new DynamicText();
				discountDynamic.storeDefaults(saleDiscountText);
			}
			if (userPriceDynamic == null) {
				userPriceDynamic = new DynamicText();
				userPriceDynamic.storeDefaults(userPriceText);
			}
		}

		/**
		 * Each text view returns to the snapshot taken in the constructor. The null checks matter
		 * only if a snapshot was never created.
		 */
		public void restoreDefaultText() {
			if (saleTextDynamic != null) {
				saleTextDynamic.restoreDefaults(salePriceText);
			}
			if (discountDynamic != null) {
				discountDynamic.restoreDefaults(saleDiscountText);
			}
			if (userPriceDynamic != null) {
				userPriceDynamic.restoreDefaults(userPriceText);
			}
		}
	}

	/**
	 * The position passed in is the one captured when the card was last bound.
	 */
	public interface PackageClickListener {
		void onPackageSelected(int position);
	}
}
