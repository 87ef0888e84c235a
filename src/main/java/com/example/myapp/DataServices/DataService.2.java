package com.example.myapp.DataServices;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.AnalyticsTracker;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.FlirtSocketClient;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.MyRestClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CurrencyExchangeRateResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataModel.CatlopProduct;
import com.example.myapp.DataServices.DataModel.CatlopProductList;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.MediaUploadTypeIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.VoteIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.DataServices.RequestDataContainer.MediaUploadItem;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.NavigationManager;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.networking.ResponseCallback;

import dating.tindoo.app.R;

import app.billing.PayManager;
import request.CurrencyExchangeRateRequest;
import request.UserProfileOptions;
import sessions.SessionManager;
import strings.StringUtils;
import app.util.Decryptor;
import app.util.ImageHelper;
import util.Logger;
import app.util.Utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ScheduledExecutorService;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DataService implements IFlirtSocketEventHandler {
	// Socket
	private ISocketClient socketClient;
	/**
	 * Static, so every DataService instance shares these pending entries. Each callback below
	 * removes its entry on both success and error, passing the same parameter object it started
	 * the request with.
	 */
	private static final HashMap<DataServiceGlobals.RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();
	public long lastDisconnectTime;

	// ==================================================

	// Main Bundle
	protected Context context;
	private MyApiClientInterface apiClient;
	private SessionManager session;

	private final ScheduledExecutorService scheduler;

	/**
	 * Stays at Integer.MAX_VALUE until the first successful profile update replaces it.
	 */
	private int analyticsScore = Integer.MAX_VALUE;

	// set while a currency exchange rate request is running
	private boolean busy;

	private String countryIso3;
	private String apiKey;

	private CounterLikeNewResponse counterLikeNew;
	private CouponCodeResponse couponCodeResponse;

	private boolean awaitingResponse = false;
	private boolean paused = false;
	private boolean enabled = false;

	private final ArrayList<String> googleProductIds = new ArrayList<>();

	private String cachedText;

	private BigDecimal currencyExchangeRate;

	private float progress = 0.0F;									//# for the progress dialog

	private int activeUploadCount = 0;

	private int pendingIndex = -1;
	private int pendingOffset = -1;

	private CasinoGetStatusResponse casinoStatus = null;
	private CasinoPostStartPlayResponse casinoStartPlay = null;

	private void runSendRegistrationRequest(RegistrationRequestDto dto, DataServiceGlobals.RequestIdentifier requestIdentifier, boolean force) {
		sendRegistrationRequest(dto, requestIdentifier, force);
	}

	private void runRequestSettings(boolean force) {
		requestSettings(force);
	}

	/**
	 * Identical to runRequestSettings; only the name differs.
	 */
	private void runRequestSettingsRetry(boolean force) {
		requestSettings(force);
	}

	private void runUpdateSettings(SettingsUpdateRequestDto dto, boolean force) {
		updateSettings(dto, force);
	}

	/**
	 * Identical to runUpdateSettings; only the name differs.
	 */
	private void runUpdateSettingsRetry(SettingsUpdateRequestDto dto, boolean force) {
		updateSettings(dto, force);
	}

	public void requestGoogleProducts(boolean isExceptionFix, boolean isExternal) {
		// Returns silently when Play services are missing, the activity is gone or finishing, or
		// no user is loaded.
		if (!MyApplication.getInstance().isGmsAvailable())
			return;

		if (MainActivity.getInstance() == null || MainActivity.getInstance().isFinishing())
			return;

		if (DataCachingManager.getInstance().getCurrentUser() == null) {
			return;
		}

		// Ids are collected only while the list is empty. Later calls reuse the ids already
		// collected.
		if (googleProductIds.size() <= 0) {
			CatlopProductList productList = ApiClient.getInstance().getCatlopProductList();
			if (productList != null) {
				ArrayList<CatlopProduct> products = productList.getGoogleProducts();
				// Only the first product is validated. If it has no positive id or contingent, the
				// whole list is skipped, even when later items are usable.
				if (products == null || products.isEmpty() || products.get(0) == null || products.get(0).getProductId() <= 0 || products.get(0).getContingent() <= 0) {
					ErrorReporter.logMessage("CATLOP product list empty or invalid");
				} else {
					for (CatlopProduct googleProduct : products) {
						// Skips null products and empty product names. The contains check keeps
						// each product id in the list once.
						if (googleProduct == null || !StringUtils.isNotEmpty(googleProduct.getProduct()))
							continue;
						if (!googleProductIds.contains(googleProduct.getProduct()))
							googleProductIds.add(googleProduct.getProduct());
					}
				}
			} else {
				ErrorReporter.logMessage("CATLOP product list null");
			}
		}

		if (googleProductIds.size() > 0) {
			// Decrypted on first use and then reused for the life of this instance.
			if (cachedText == null)
				cachedText = Decryptor.decrypt("YrjErlNWvudLJkr8GktkNAUDb71bhaLrrPpYomcg2NFTWfzEomkAKX+NGYtwMbHyO5fLyGM0lYN2XpY8VXbODE6WZTFzqMiZ7cdh1dhpdZcJ9YNZHcgC92TzRwpCNUrhkFLZ3Qvo7WHzwHK/CyZwGbH6V48YcxUjvAlJKVLxMDxr6XzcAuESUQMGLlTgP7gOAFOGfsbkMhjForYF4TJga4PAaHRZOVEgupTeaMVQKFttSnyMvvxg7eVraq7dM1/ek9AVSOrHUI1MyywSHPUmvkiHGnHvzMgGi54M52ZIQsVdDX8bdsCCQVgbVZuwwBT+H+8xWI/ZeLOkn+xpvT/tFo5rJzjATKOMZS86M7bnqfgiTKUiuh/61tHjGEueeuSjaEVtYXjZCiw0PXLQOUiDcJa24b7Sqb6zTm9wlMszJgZgiv1pFp2WuhTgOfvMk8N98Kyik54jjS9HPKc3yJQuAwmyiqMTADZ4MgqtN4HfrIkWxWEupaT6JriVKTxv8/0+RihU6IWXDSkZh5kGoNVS9O6CI1xqajorpRHcAtujAfg5ciH0kyT7CIH7Xyf+AsFS");

			PayManager.getInstance(MainActivity.getInstance()).initBilling("google", MainActivity.getInstance(), googleProductIds, DataCachingManager.getInstance().getCurrentUserSlug(), cachedText, isExceptionFix, isExternal, 0, false);
		}
	}

	/**
	 * Deletes the corresponding Firebase token on the server
	 *
	 * @param fcmToken - the token to unregister; falls back to the session's or the cached token
	 * @param logout - logs the user out once the request is done
	 * @param deleteProfile - continues the profile deletion once the request is done
	 */
	public void unregisterFcmToken(String fcmToken, final boolean logout, final boolean deleteProfile) {
		Logger.log("DataServices",
				"FirebaseDebug:    unregisterFcmToken");

		// Runs before the guards below, so the splash screen shows even if no request is sent.
		if (deleteProfile)
			NavigationManager.getInstance().showSplashScreen();

		// The token falls back in order: argument, then the session's token, then the cached name.
		if (fcmToken == null && session != null && session.getFcmToken() != null) {
			fcmToken = session.getFcmToken();
		}
		else if (fcmToken == null && DeviceConstants.cachedName != null) {
			fcmToken = DeviceConstants.cachedName;
		}

		// If any guard fails, neither logout nor profile deletion is continued from here.
		if (session != null && session.getAuthToken() != null && canSendRequests() && !paused) {
			Logger.log("DataServices",
					"FirebaseDebug:    unregisterFcmToken - requests are possible");

			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.UnregisterFcmToken;

			// With no token at all, deletion or logout continues straight away without a server
			// call.
			if (fcmToken == null) {
				if (deleteProfile)
					deleteSelfProfile(false);
				else if (logout)
					MainActivity.getInstance().logoutUser(false);
			}
			else if (tryStartRequest(requestIdentifier, fcmToken)) {
				// fcmToken is reassigned above and so is not effectively final. This final copy is
				// what the anonymous callback captures.
				final String postRequestFcmToken = fcmToken;
				apiClient.unregisterDeviceNotification(fcmToken, new ResponseCallback<EmptyResponse>() {
					@Override
					protected void onServiceResult(EmptyResponse result) {
						super.onServiceResult(result);

						removePendingRequest(requestIdentifier, postRequestFcmToken);

						Logger.log("DataServices",
								"FirebaseDebug:    unregisterFcmToken - server-request finished");
						// Deletion takes precedence over logout. The same continuation runs on
						// error, so neither depends on the server's answer.
						if (deleteProfile)
							deleteSelfProfile(false);
						else if (logout)
							MainActivity.getInstance().logoutUser(false);
						broadcastRequestFinished(requestIdentifier, "NOTIF_Unregister_Device_Finished", null, null);
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);

						removePendingRequest(requestIdentifier, postRequestFcmToken);

						Logger.log("DataServices",
								"FirebaseDebug:    unregisterFcmToken - server-request failed - ex = "
										+ ex.toString());
						if (deleteProfile)
							deleteSelfProfile(false);
						else if (logout)
							MainActivity.getInstance().logoutUser(false);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						Logger.log("DataServices",
								"FirebaseDebug:    unregisterFcmToken - server-request started");
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	/**
	 * With skipRequest, only the locally cached token state is cleared, and no logout is triggered
	 * here. Otherwise the session's token, or the cached name, is unregistered with logout set.
	 */
	public void unregisterFcmTokenOnLogout(boolean skipRequest) {
		String fcmToken = null;
		if (!skipRequest) {
			SessionManager currentSession = session;
			if (currentSession != null) {
				fcmToken = currentSession.getFcmToken();
			}
			unregisterFcmToken(fcmToken == null ? DeviceConstants.cachedName : fcmToken, true, false);
		} else {
			DeviceConstants.cachedName = null;
			DeviceConstants.fcmTokenRegistered = false;
		}
	}

	public SessionManager getSession() {
		return session;
	}

	public String getApiKey() {
		return apiKey;
	}

	public CasinoGetStatusResponse getCasinoStatus() {
		return casinoStatus;
	}

	public CasinoPostStartPlayResponse getCasinoStartPlay() {
		return casinoStartPlay;
	}

	public void markConversationMessagesAsRead(final String slug, int first, int last) {
		// Null or empty slugs are ignored.
		if (session.getAuthToken() != null && canSendRequests() && !paused && slug != null && !slug.isEmpty()) {
			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.ChatMessageMarkAsRead;
			if (tryStartRequest(requestIdentifier, slug)) {
				apiClient.postConversationMessagesMarkAsRead(slug, first, last, new ResponseCallback<EmptyResponse>() {
					@Override
					protected void onServiceResult(EmptyResponse result) {
						super.onServiceResult(result);
						Logger.log("DataServices",
								"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onServiceResult");
						removePendingRequest(requestIdentifier, slug);
						Logger.log("DataServices",
								"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onServiceResult - result != null");
						// The like counter is refreshed after marking messages read. The broadcast
						// goes out only if the conversation is cached.
						requestCounterLikeNew();
						DataCachingManager.getInstance().markConversationAsRead(slug);
						if (DataCachingManager.getInstance().isConversationCached(slug)) {
							Logger.log("DataServices",
									"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
											+ ") - onServiceResult - firing BroadCast");
							broadcastRequestFinished(requestIdentifier, "NOTIF_API_POST_MARK_AS_READ_CHAT_CONVERSATION_MESSAGES_REQUEST_FINISHED", slug, null);
						}
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						Logger.log("DataServices",
								"ChatErrorDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onError - exception = " + ex.getMessage() + " ; cause = " + ex.getCause());
						removePendingRequest(requestIdentifier, slug);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						Logger.log("DataServices",
								"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onStart");
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	/**
	 * Both methods are synchronized on this instance, so the nested call re-enters the lock.
	 */
	public synchronized void requestProfileDetails(String slug, boolean triggerVisitEvent) {
		requestProfileDetailsWithNotification(slug, triggerVisitEvent, null);
	}

	public synchronized void updateCurrencyExchangeRate() {
		// The update runs only while a currency code is cached but no symbol yet. It also needs no
		// rate request in flight and a current user with a country.
		if (this.session.getAuthToken() != null && canSendRequests() && !paused && getCachedUserCurrencyCode() != null
				&& getCachedCurrencySymbol() == null && !busy && DataCachingManager.getInstance().getCurrentUser() != null
				&& StringUtils.hasText(DataCachingManager.getInstance().getCurrentUser().getCountry())) {
			Locale locale = Utils.getUserLocale();
			try {
				Logger.log("DataServices",
						"currencyDebug:    updateCurrencyExchangeRate() - userLocale: " + locale
								+ " cachedUserCurrencyCode: " + getCachedUserCurrencyCode());
				try {
					// getISO3Country throws MissingResourceException when the locale's country has
					// no three-letter code. That exception leads to the profile-country fallback.
					countryIso3 = locale.getISO3Country().toUpperCase(Locale.US);
				} catch (Throwable ex) {
					// fall back to the profile's country; "UK" is not an ISO code
					locale = new Locale("", DataCachingManager.getInstance().getCurrentUser().getCountry().replace("UK", "GB"));
					countryIso3 = locale.getISO3Country().toUpperCase(Locale.US);
				}
				// Currency.getInstance throws IllegalArgumentException for a locale whose country
				// has no currency. The outer catch reports it together with the profile country.
				final Currency currency = Currency.getInstance(locale);
				final String baseCurrency = MainActivity.getInstance().getApplicationContext().getString(R.string.base_currency_code);
				final String targetCurrency = getCachedUserCurrencyCode() == null ? currency.getCurrencyCode() : getCachedUserCurrencyCode();
				// When the user's currency is the base currency, no request is sent. The code and
				// symbol are cached directly, and no exchange rate is stored.
				if (!targetCurrency.equals(MainActivity.getInstance().getString(R.string.base_currency_code))) {
					final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.CURRENCY_EXCHANGE_RATE;
					final CurrencyExchangeRateRequest request = new CurrencyExchangeRateRequest();
					request.setSourceCurrency(baseCurrency);
					request.setTargetCurrency(targetCurrency);
					if (tryStartRequest(requestIdentifier, request)) {
						// busy is set only once the request has actually started. It is cleared on
						// both result and error, but not in onStart.
						busy = true;
						apiClient.requestCurrencyExchangeRateForCurrencyExternal(baseCurrency, targetCurrency,
								new ResponseCallback<CurrencyExchangeRateResponse>() {
							@Override
							protected void onServiceResult(CurrencyExchangeRateResponse result) {
								super.onServiceResult(result);
								removePendingRequest(requestIdentifier, request);
								busy = false;
								if (result != null) {
									Logger.log("DataServices",
											"currencyDebug:    updateCurrencyExchangeRate() - onServiceResult() - result: source = "
													+ result.getSourceCurrency() + " ; target = "
													+ result.getTargetCurrency() + " ; rate = " + result.getRate());
									// The result is used only if it echoes the requested source
									// and target currencies and carries a positive rate. Otherwise
									// it is dropped, but the request is still reported as finished
									// below.
									if (DataCachingManager.getInstance().getCurrentUser() != null && result.getSourceCurrency() != null
											&& result.getSourceCurrency().equals(baseCurrency)
											&& result.getTargetCurrency().equals(targetCurrency) && result.getRate() > 0.0) {
										setCachedUserCurrencyCode(targetCurrency);
										// Here the symbol comes from the default locale, while the
										// base-currency branch below uses the user's locale.
										setCachedCurrencySymbol(currency.getSymbol());
										// BigDecimal.valueOf goes through Double.toString, so a
										// rate of 1.1 is stored as 1.1 rather than its long binary
										// expansion.
										setCachedExchangeRate(BigDecimal.valueOf(result.getRate()));
										SharedPreferencesManager.getInstance().onCurrencyExchangeRateUpdated();
									}
								} else {
									Logger.log("DataServices",
											"currencyDebug:    updateCurrencyExchangeRate() - onServiceResult() - result null!");
								}
								notifyRequestFinished(requestIdentifier);
							}

							@Override
							protected void onError(Exception ex) {
								super.onError(ex);
								removePendingRequest(requestIdentifier, request);
								busy = false;
								Logger.log("DataServices",
										"currencyDebug:    updateCurrencyExchangeRate() - onError: "
												+ (ex != null ? ex.getMessage() : null));
								notifyRequestError(requestIdentifier, ex);
							}

							@Override
							protected void onStart() {
								super.onStart();
								Logger.log("DataServices", "currencyDebug:    updateCurrencyExchangeRate() - onStart");
								notifyRequestStarted(requestIdentifier);
							}
						});
					}
				} else {
					setCachedUserCurrencyCode(MainActivity.getInstance().getString(R.string.base_currency_code));
					setCachedCurrencySymbol(currency.getSymbol(locale));
				}
			} catch (Throwable ex) {
				ErrorReporter.reportException(ex, "profile country: " + DataCachingManager.getInstance().getCurrentUser().getCountry());
			}
		}
	}

	public synchronized void requestProfileDetailsWithNotification(String slug, boolean triggerVisitEvent, final String sourceNotification) {
		Logger.log("DataServices", "profilesDebug:    requestProfileDetails() - triggerVisitEvent = " + triggerVisitEvent + " - slug = " + slug);
		if (session.getAuthToken() != null && canSendRequests() && !paused) {
			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.UserProfileDetails;
			final UserProfileOptions options = new UserProfileOptions();
			options.setSlug(slug);
			options.setTriggerVisitEvent(triggerVisitEvent);
			if (tryStartRequest(requestIdentifier, options)) {
				apiClient.requestUserProfile(session.getAuthToken(), options, new ResponseCallback<UserProfile>() {
					@Override
					protected void onServiceResult(UserProfile profile) {
						super.onServiceResult(profile);
						removePendingRequest(requestIdentifier, options);
						Logger.log("DataServices", "profilesDebug:    requestProfileDetails() - onServiceResult()");
						// A null profile ends the request without any finish broadcast.
						if (profile != null) {
							// The support bot's slogan is replaced with the local string before
							// caching.
							if ("tindoo-help".equals(profile.getSlug())) {
								profile.setSlogan(MyApplication.getInstance().getResources().getString(R.string.support_bot_bio));
							}
							boolean notify;
							// Other users are cached and broadcast only if caching reports a
							// change. The current user's own profile always broadcasts and is not
							// stored by this path.
							if (!DataCachingManager.getInstance().isCurrentUser(profile.getSlug())) {
								notify = DataCachingManager.getInstance().cacheUserProfile(profile);
								if (sourceNotification != null && !sourceNotification.isEmpty()) {
									// Keeps the liked list consistent with the server's vote after
									// a like or unlike. LIKE or MATCH adds the profile, and
									// LIKE_ME or NO_VOTE removes it.
									if (sourceNotification.equals("NOTIF_API_POST_LIKE_REQUEST_FINISHED")
											&& (profile.getVoteIdentifier() == VoteIdentifier.LIKE
											|| profile.getVoteIdentifier() == VoteIdentifier.MATCH)) {
										DataCachingManager.getInstance().addLikedProfile(profile);
									} else if (sourceNotification.equals("NOTIF_API_DELETE_LIKE_REQUEST_FINISHED")
											&& (profile.getVoteIdentifier() == VoteIdentifier.LIKE_ME
											|| profile.getVoteIdentifier() == VoteIdentifier.NO_VOTE)) {
										DataCachingManager.getInstance().removeLikedProfile(profile.getSlug());
									}
								}
								// The support profile is set once, from the first matching profile
								// that arrives.
								if (DataCachingManager.getInstance().getSupportProfile() == null && DataCachingManager.isSupportSlug(profile.getSlug())) {
									DataCachingManager.getInstance().setSupportProfile(profile);
								}
							} else {
								notify = true;
							}
							if (notify) {
								broadcastRequestFinished(requestIdentifier, "NOTIF_API_GET_USER_PROFILE_DETAILS_REQUEST_FINISHED", profile.getSlug(), null);
							}
						}
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						removePendingRequest(requestIdentifier, options);
						Logger.log("DataServices", "profilesDebug:    requestProfileDetails() - onError() Exception: " + ex);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						Logger.log("DataServices", "profilesDebug:    requestProfileDetails() - onStart()");
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	public void updateUserProfile(final UserProfileUpdateRequestDto request) {
		if (session.getAuthToken() != null && canSendRequests() && !paused) {
			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.UpdateUserProfile;
			if (tryStartRequest(requestIdentifier, request)) {
				apiClient.putChangedUserProfile(request, new ResponseCallback<UserProfile>() {
					@Override
					protected void onServiceResult(UserProfile profile) {
						super.onServiceResult(profile);
						removePendingRequest(requestIdentifier, request);
						// Only a response for the current user's own profile is applied. Any other
						// profile is ignored, and no finish broadcast is sent.
						if (profile != null && profile.getSlug() != null && !profile.getSlug().isEmpty()
								&& DataCachingManager.getInstance().getCurrentUser() != null
								&& DataCachingManager.getInstance().isCurrentUser(profile.getSlug())) {
							// the birthday changed in either direction
							if (profile.getBirthday() != null
									&& !profile.getBirthday().equals(DataCachingManager.getInstance().getCurrentUser().getBirthday())
									|| DataCachingManager.getInstance().getCurrentUser().getBirthday() != null
									&& !DataCachingManager.getInstance().getCurrentUser().getBirthday().equals(profile.getBirthday())) {
								SharedPreferencesManager.getInstance().setBirthdayChangedAt(System.currentTimeMillis(), false);
							}
							DataCachingManager.getInstance().setCurrentUser(profile);
							DataCachingManager.getInstance().setNeedsProfileRefresh(true);
							DataCachingManager.getInstance().setNeedsSettingsRefresh(true);
							// Tracking receives the score from before this update. On the first
							// update in a session that score is still Integer.MAX_VALUE.
							AnalyticsTracker.getInstance().trackProfileUpdate(profile, DataService.this.analyticsScore);
							// The score is recomputed from the profile just stored as the current
							// user, ready for the next update.
							DataService.this.analyticsScore = AnalyticsTracker.getInstance().computeProfileScore(DataCachingManager.getInstance().getCurrentUser());
							broadcastRequestFinished(requestIdentifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
						}
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						removePendingRequest(requestIdentifier, request);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	protected void setup() {
		Logger.log("DataServices",
				"FlirtSocketClient - DataServices _setup(), _socketClient == null ? " + (socketClient == null));
		// context is set before the SessionManager that receives it. The broadcast helpers also
		// use it.
		context = MyApplication.getInstance();
		apiClient = new MyRestClient();
		socketClient = new FlirtSocketClient("https://api.app.example", this);
		session = new SessionManager(SharedPreferencesManager.appSettingsPrefs(), context);
	}

	// =============================================================================================

	// Media Upload Helper
	private void prepareMediaUpload(MediaUploadTypeIdentifier mediaUploadTypeIdentifier, Uri[] mediaUriList, boolean isPrivate, boolean isExtra, UserProfile userProfile, String replacementKey, String mediaType) {
		ArrayList<MediaUploadItem> mediaUploadItems = new ArrayList<>();
		// Each Uri's MIME type is resolved before the temp directory is cleared below. An empty
		// array still reaches the request with an empty list.
		for (Uri uri : mediaUriList) {
			String mediaContentType = Utils.getMimeType(uri);
			mediaUploadItems.add(new MediaUploadItem(uri, mediaContentType, isPrivate, isExtra));
		}

		if (Utils.deleteRecursively(ImageHelper.getTempImageDir())) {						// directory cleanup first...
			Logger.log("DataServices",
					"imageDebug:    temp image cleared");
		}
		requestPrepareMediaUpload(mediaUploadTypeIdentifier, mediaUriList, isPrivate, isExtra, userProfile, replacementKey, mediaType, mediaUploadItems);
	}

	public void uploadProfileImages(@NonNull Uri[] mediaUriList, boolean reserveForPrivate, boolean reserveForBoost) {
		// reserveForPrivate becomes isPrivate and reserveForBoost becomes isExtra. This path
		// passes no profile, replacement key or media type.
		prepareMediaUpload(MediaUploadTypeIdentifier.profile_image, mediaUriList, reserveForPrivate, reserveForBoost, null, null, null);
	}

	/*
	 * Notification-Caster
	 */
	private void notifyRequestError(DataServiceGlobals.RequestIdentifier requestIdentifier, Exception ex) {
		broadcastRequestError(requestIdentifier, ex, null);
	}

	private void broadcastRequestError(DataServiceGlobals.RequestIdentifier requestIdentifier, Exception ex, Serializable extra) {
		Logger.log("DataServices",
				"_fireApiRequestErrorNotification# " + requestIdentifier.name());

		String resultData = ex.getMessage();
		// A placeholder status for failures that carry none. Only HttpClientErrorException (a 4xx
		// response) supplies a real status code. Spring's HttpServerErrorException is a separate
		// class and also gets 418.
		HttpStatus errorCode = HttpStatus.I_AM_A_TEAPOT;
		if (ex instanceof HttpClientErrorException) {
			HttpClientErrorException httpEx = (HttpClientErrorException) ex;
			resultData = httpEx.getLocalizedMessage();
			errorCode = httpEx.getStatusCode();
		}

		Intent intent;
		// Radar list errors use their own action, so general error receivers do not see them.
		if (requestIdentifier.equals(DataServiceGlobals.RequestIdentifier.RADAR_PROFILES_LIST)) {											//# radar exception
			intent = new Intent("NOTIF_API_Request_Error_Radar");
		}
		else {
			intent = new Intent("NOTIF_API_REQUEST_ERROR");
		}
		intent.putExtra("FLIRTDS_NOTIF_Param_Data", resultData);
		if (extra != null)
			intent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", extra);
		intent.putExtra("FLIRTDS_NOTIF_Param_Error_Code", errorCode);
		intent.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", requestIdentifier);
		intent.putExtra("Exception", ex);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * This already calls notifyRequestFinished, so callbacks that broadcast do not call it again.
	 * Extras are added only when non-null, so receivers must handle their absence.
	 */
	public void broadcastRequestFinished(DataServiceGlobals.RequestIdentifier requestIdentifier, String notifName,
										 Serializable customData, Serializable extra) {
		Logger.log("DataServices",
				"_fireApiRequestFinishedNotification# " + requestIdentifier.name());
		notifyRequestFinished(requestIdentifier);
		Intent intent = new Intent(notifName);
		if (customData != null) {
			intent.putExtra("FLIRTDS_NOTIF_Param_Data", customData);
		}
		intent.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", requestIdentifier);
		if (extra != null) {
			intent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", extra);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// App Global Values
	public void disconnectSocket() {
		socketClient.disconnect();
	}
}
