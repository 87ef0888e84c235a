package com.example.myapp.DataServices;
import android.net.Uri;

import androidx.annotation.NonNull;
import com.android.volley.Response;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.MediaUploadTypeIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.FacebookLoginRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.RegisterProfileEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserPasswordChangeRequestDto;
import com.example.myapp.MainActivity;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers$NotificationIdentifier;
import com.example.myapp.networking.ResponseCallback;
import com.facebook.AccessToken;
import java.util.HashMap;

import app.auth.FacebookManager;
import app.util.Logger2;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import session.SessionManager;

import app.notifications.MyNotificationManager;

/**
 * Every request here follows the same cycle: guard checks, then tryStartRequest, then callbacks
 * where onStart reports the start, and onError or onServiceResult releases the pending entry
 * before reporting the outcome.
 */
public class DataService implements IFlirtSocketEventHandler {
    private boolean initialized;
    private MyApiClientInterface apiClient;
    private ISocketClient socketClient;
    private SessionManager session;
    private String lastSlug;
    private int maxRequestCount = Integer.MAX_VALUE;
    private boolean suspended = false;
    private float lastProgress = 0.0F;
    private int chatMediaCount = 0;
    private int availableImagesCount = -1;
    private int selectedIndex = -1;
    private boolean isPaused = false;
    private boolean canceled = false;

    // Logs and initiates the Facebook social profile connection API call
    public void connectFacebookAccount(String facebookId, String token) {
        if (!canSendRequests() || isPaused) {
            return;
        }
        // Missing session, id or token ends the call silently; no error is reported to listeners.
        if (session.getCurrentSession() == null || facebookId == null || facebookId.isEmpty() || token == null || token.isEmpty()) {
            return;
        }

        // The access token is masked in the log; only the Facebook id is written out.
        Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId(facebookId = " + facebookId + " ; accessToken = ***)");
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.ConnectUserFacebook;
        final FacebookLoginRequestDto requestDto = new FacebookLoginRequestDto(token, facebookId);

        if (tryStartRequest(identifier, requestDto)) {
            apiClient.postFacebookConnection(requestDto, new ResponseCallback<EmptyResponse>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    // Every callback path releases the same identifier and payload pair that was
                    // passed to tryStartRequest, so this must run on both the error path and the
                    // success path.
                    removePendingRequest(identifier, requestDto);
                    Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId() - onError(exception = " + e2 + ")");
                    // On error, loading and splash are both dismissed before the general error
                    // notification, so that notification is not left behind them.
                    ViewManager.getInstance().hideLoadingSymbol2();
                    ViewManager.getInstance().hideSplashScreen(true);

                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, args);

                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(EmptyResponse emptyResponse) {
                    super.onServiceResult(emptyResponse);
                    removePendingRequest(identifier, requestDto);
                    Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId() - onServiceResult()");

                    if (DataCachingManager.getInstance().getCurrentUser() != null) {
                        DataCachingManager.getInstance().getCurrentUser().setFb_connected(true);
                    }
                    // The filter flag and login mode are set before the email lookup, so they hold
                    // even if that lookup never answers.
                    DataCachingManager.getInstance().setFilterActive(true);
                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Facebook_Registered_Full_Data, "DataServices - connectUserWithFacebookId");
                    ViewManager.getInstance().hideLoadingSymbol2();

                    if (DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous()) {
                        // The email is requested from Facebook only when the cached email is
                        // anonymous; the splash screen is hidden with false once that answer
                        // arrives, whether or not a usable email came back.
                        FacebookManager.getInstance(MainActivity.getInstance()).requestEmail(AccessToken.f(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String email) {
                                if (email != null && !email.isEmpty() && UserInputHelper.isValidEmail(email)) {
                                    // Registration with the Facebook email uses a generated random
                                    // password rather than one the user entered.
                                    RegisterProfileEmailRequestDto registerDto = new RegisterProfileEmailRequestDto(email, BasicRegistrationInformation.generateRandomPassword());
                                    registerProfileWithEmail(registerDto);
                                }
                                ViewManager.getInstance().hideSplashScreen(false);
                            }
                        });
                    } else {
                        ViewManager.getInstance().hideSplashScreen(true);
                    }

                    // This broadcast runs right away and does not wait for the Facebook email
                    // request above to answer.
                    broadcastRequestFinished(identifier, "NOTIF_Registration_With_Facebook_Basic_Setup_Finished", null, true);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId() - onStart()");
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    // Executes the password change API request
    public void changePassword(UserPasswordChangeRequestDto requestDto) {
        if (!canSendRequests()) {
            return;
        }
        if (isPaused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.ChangeUserPassword;

        if (tryStartRequest(identifier, requestDto)) {
            apiClient.postChangePasswordDirectly(requestDto, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, requestDto);
                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, requestDto);
                    // A null profile leaves the cached user unchanged, but the finished broadcast
                    // still goes out with null.
                    if (user != null) {
                        DataCachingManager.getInstance().updateCurrentUser(user);
                    }
                    broadcastRequestFinished(identifier, "NOTIF_API_Change_Password_Finished", user, null);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    /**
     * Sets only the suspended field; the request methods shown here check isPaused, which this
     * does not change.
     */
    public void setSuspended(boolean paused) {
        suspended = paused;
    }

    // Initiates an API request to add a vote/bookmark for a user slug
    public boolean addBookmark(String userSlug) {
        // Returns true only when the request was actually sent. Any failed guard, or a
        // tryStartRequest refusal, gives false.
        if (session.getCurrentSession() == null || !canSendRequests()
                || isPaused || userSlug == null || userSlug.isEmpty()) {
            return false;
        }

        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.VoteAction;

        // Adding and removing a bookmark share the VoteAction identifier, so a pending request is
        // told apart only by the slug payload.
        if (tryStartRequest(identifier, userSlug)) {
            apiClient.requestCreateBookmark(userSlug, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, userSlug);

                    Logger2.log("DataServices", "voteDebug:    addToLikes() - onError: " + e2.getMessage());
                    if (e2 instanceof HttpClientErrorException) {
                        HttpClientErrorException httpError = (HttpClientErrorException) e2;
                        if (httpError.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                            // On a server error the profile is fetched again and handed the
                            // like-finished notification name, so listeners still get that
                            // notification even though this request failed.
                            requestProfileDetails2(userSlug, false, "NOTIF_API_POST_LIKE_REQUEST_FINISHED");
                        }
                    }

                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, userSlug);
                    DataCachingManager.getInstance().handleOwnLikeInCachedLists2(user);
                    // The null notification name is deliberate here; the broadcast below already
                    // sends the like-finished notification for the success path.
                    requestProfileDetails2(userSlug, false, null);
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_LIKE_REQUEST_FINISHED", user, null);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
            return true;
        }

        return false;
    }

    // Starts a chat media upload
    public void uploadChatMedia(@NonNull Uri[] uris, @NonNull UserProfile user,
                                String text, String thumbnailUri) {
        uploadMedia(MediaUploadTypeIdentifier.chat_media, uris, false, false, user, text, thumbnailUri);
    }

    // Executes the unblock user API request
    public void blockUser2(final String targetId) {
        if (!canSendRequests() || isPaused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.UnblockingUser;

        if (tryStartRequest(identifier, targetId)) {
            // The false flag is sent together with the UnblockingUser identifier, and the same
            // false is passed on in the finished broadcast.
            apiClient.requestBlockUser(targetId, false, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, targetId);
                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, targetId);

                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createProfileArgs(user);
                    MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Unspecified, args);

                    // The like counter is requested again before the cache is told about the
                    // unblocked user.
                    requestCounterLikeNew();
                    DataCachingManager.getInstance().handleUserUnblocked(user);
                    broadcastRequestFinished(identifier, "NOTIF_API_Block_Or_Unblock_User_Finished", targetId, false);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    // Executes the API request to remove the bookmark for a user slug
    public boolean removeBookmark(final String targetSlug) {
        Logger2.log("DataServices", "voteDebug:    removeFromLikes()");
        if (session.getCurrentSession() == null || !canSendRequests()
                || isPaused || targetSlug == null || targetSlug.isEmpty()) {
            return false;
        }

        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.VoteAction;

        // Uses the same VoteAction identifier as addBookmark, keyed by the target slug.
        if (tryStartRequest(identifier, targetSlug)) {
            apiClient.requestDeleteBookmark(targetSlug, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, targetSlug);

                    Logger2.log("DataServices", "voteDebug:    removeFromLikes() - onError: " + e2.getMessage());
                    if (e2 instanceof HttpClientErrorException) {
                        HttpClientErrorException httpError = (HttpClientErrorException) e2;
                        if (httpError.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                            // As in addBookmark, a server error refetches the profile with the
                            // delete-like notification name so that notification still goes out.
                            requestProfileDetails2(targetSlug, false, "NOTIF_API_DELETE_LIKE_REQUEST_FINISHED");
                        }
                    }

                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, targetSlug);

                    Logger2.log("DataServices", "voteDebug:    removeFromLikes() - onServiceResult");
                    DataCachingManager.getInstance().handleVoteRemoved(targetSlug);
                    requestProfileDetails2(targetSlug, false, null);
                    broadcastRequestFinished(identifier, "NOTIF_API_DELETE_LIKE_REQUEST_FINISHED", targetSlug, null);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices", "voteDebug:    removeFromLikes() - onStart");
                    notifyRequestStarted(identifier);
                }
            });
            return true;
        }

        return false;
    }

    // Executes the API request to unlock a user profile
    public void unlockUserProfile(String slug) {
        if (session.getCurrentSession() == null || !canSendRequests()
                || isPaused || slug == null || slug.isEmpty()) {
            return;
        }

        DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.UnlockUserProfile;

        if (tryStartRequest(identifier, slug)) {
            final DataServiceGlobals$RequestIdentifier reqId = identifier; // Captured for the anonymous class

            // The slug is marked pending in the cache only after tryStartRequest accepts the
            // request, so a refused duplicate call does not mark it again.
            DataCachingManager.getInstance().addPendingSlug(slug);
            apiClient.requestUnlockProfile(slug, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(reqId, slug);

                    Logger2.log("DataServices", "Finished unlocking profile with error => " + e2);
                    // The error broadcast carries the slug so that listeners can match the failure
                    // to a profile.
                    DataService.this.broadcastRequestError(reqId, e2, slug);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(reqId, slug);

                    // A null profile on success skips both the cache update and the finished
                    // broadcast, so listeners hear nothing for that outcome.
                    if (user != null) {
                        DataCachingManager.getInstance().handleUserUnlockedInCachedLists2(user);
                        DataService.this.broadcastRequestFinished(reqId, "NOTIF_API_POST_UNLOCK_USER_PROFILE_REQUEST_FINISHED", user, null);
                    }
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    DataService.this.notifyRequestStarted(reqId);
                }
            });
        }
    }
}
