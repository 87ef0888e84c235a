/*
 * Polls a server status endpoint and turns the parsed option code, with its optional texts and
 * localisation keys, into app state: requests paused or resumed, a prompt, an error notification
 * or a splash screen. executeRequest sets local flags from the option and from static state kept
 * across runs. It resolves texts through Lokalise, first updating translations when a key is
 * missing, and hands them to setEmergencyTexts, which picks the UI by option. Its finally block
 * writes the flags to DataService and, unless the server is considered down, schedules a data
 * refresh on the main looper.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ServerStatusResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lokalise.sdk.Lokalise;
import com.lokalise.sdk.ota.LokaliseOtaUpdateCallback;
import com.lokalise.sdk.ota.LokaliseOtaUpdateErrorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.util.Logger2;
import app.util.Utils;


import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;

import app.notifications.MyNotificationManager;

public class ServerStatusGetAsyncRequest extends AsyncRequest<ServerStatusResponse> {
  private final static String TAG = "ServerStatusGetAsyncRequest";

  /**
   * This flag is shared across all instances and runs: options 0 and 1 clear it and option 2 sets
   * it. Option 3 counts as server down only while it is set, so a 3 right after a 2 (or on the
   * first run) pauses requests, while a 3 after a 0 or 1 does not.
   */
  private static boolean OPTION_3_CONSIDERED_AS_SERVER_DOWN = true;
  private static int LAST_TEST_OPTION = -1;

  /**
   * The list is created on first use and only added to in this class; it holds the
   * title-plus-description strings of error notifications already shown, so each distinct text
   * appears once while the class stays loaded.
   */
  private static ArrayList<String> displayedIANmessages;

  public ServerStatusGetAsyncRequest(ResponseCallback<ServerStatusResponse> responseCallback) {
    super(responseCallback);
  }

  /**
   * Builds a single Jackson converter set to accept every media type, so a JSON body is parsed
   * even when the server labels it with another content type.
   */
  public static List<HttpMessageConverter<?>> getAnyConverterForRestTemplate() {
    List<HttpMessageConverter<?>> list = new ArrayList<>();

    AbstractHttpMessageConverter abstractHttpMessageConverter = new MappingJackson2HttpMessageConverter();
    abstractHttpMessageConverter.setSupportedMediaTypes(Collections.singletonList(MediaType.ALL));
    list.add(abstractHttpMessageConverter);

    return list;
  }

  /**
   * Shows the status texts in a form chosen by option: 0 gives a prompt with an OK action, 1 an
   * error notification, and 2 and 3 the splash screen; any other option shows nothing.
   */
  private static void setEmergencyTexts(int option, final String title, final String description, final String emergencyTitle, final String emergencyDescription) {
    String _title = title;
    String _description = description;
    // The fallback texts replace the pair only when title and description are both null or empty;
    // if either is present, both are kept as given, e.g. title "" with description "Maintenance"
    // shows no title.
    if((title == null || title.isEmpty()) && (description == null || description.isEmpty())) {
      _title = emergencyTitle;
      _description = emergencyDescription;
    }
    final String _finalTitle = _title;
    final String _finalDescription = _description;

    if(option == 0) {
      // Without a description, option 0 shows no prompt.
      if(_description != null && !_description.isEmpty()) {
        Runnable runnableOnButtonConfirm = () -> {
          Logger2.info(TAG, "requestServerState serverHealthyAgain IAN OK button pressed");
          // Whether to resume is decided when the button is pressed, not when the prompt was
          // built: nothing happens if DataService is stopped by then.
          if(!DataService.getInstance().isStopped()) {
            //server is healthy again
            DataService.getInstance().setRequestsPaused(false);
            // The splash is hidden only when a user is already cached or an auth error was
            // handled; the data refresh runs either way.
            if(DataCachingManager.getInstance().getCurrentUser() != null || MainActivity.authErrorHandled) {
              ViewManager.getInstance().hideSplashScreenDelayed(true, true);
            }
            ApiClient.getInstance().refreshData();
          }
        };
        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().genericPromptArgs(_finalTitle, _finalDescription, runnableOnButtonConfirm);
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
      }
    }
    else if(option == 1) {
      Logger2.info(TAG, "requestServerState showGeneralErrorNotification");
      //show general error IAN
      if(MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()){
        //do not repeat the same error IAN if already shown
        if(_description != null && !_description.isEmpty()) {
          // The dedupe key is title and description joined with no separator, e.g. "Down" and
          // "Back soon" become "DownBack soon"; a later call with that exact pair shows nothing.
          StringBuilder sb = new StringBuilder();
          if(_title != null && !_title.isEmpty())
            sb.append(_title);
          sb.append(_description);

          String displayedIANmessage = sb.toString();
          if(displayedIANmessages == null){
            displayedIANmessages = new ArrayList<>();
          }

          if(!displayedIANmessages.contains(displayedIANmessage) && !displayedIANmessage.isEmpty()) {
            displayedIANmessages.add(displayedIANmessage);
            MyNotificationManager.getInstance().showErrorNotificationWithColor(_finalTitle, _finalDescription, 0);
          }
        }
      }

    }
    else if(option == 2 || option == 3) {
      //only when the main activity exists
      if(MainActivity.getInstance() == null) {
        return;
      }

      // The method returns early when no MainActivity exists, and the posted task checks again
      // because the activity may be gone or no longer alive by the time the main looper runs it.
      new Handler(Looper.getMainLooper()).post(() -> {
        if(MainActivity.getInstance() != null && MainActivity.getInstance().isActivityAlive()) {
          Logger2.info(TAG, "requestServerState set splash. title: " + _finalTitle + " description: " + _finalDescription);

          // The description is set as the splash text before the splash is shown with the title.
          ViewManager.getInstance().setSplashText(_finalDescription, true);
          ViewManager.getInstance().showSplashScreenWithMessage(_finalTitle, true, true);
        }
      });
    }
  }

  @Override
  protected ServerStatusResponse executeRequest() throws Exception {
    // These locals are read in finally, which also runs when the call or the parse throws; in that
    // case they keep these defaults: option -1, no splash, not down and no delay.
    int option = -1;
    boolean showSplash = false;
    boolean serverConsideredDown = false;
    boolean delayShow = false;
    try {
      String serverStatusUrl;

      //step0: create request
      Request request;
      serverStatusUrl = ApiClient.getInstance().getServerStatusUrl();
      // FORCE_NETWORK makes OkHttp skip any cached copy, so each poll reflects the server's
      // current answer.
      request = new Request.Builder().url(serverStatusUrl).get().cacheControl(CacheControl.FORCE_NETWORK).build();

      //step1: execute request and read server status response
      Response response = ApiClient.createClient(4500).newCall(request).execute();
      ObjectMapper objectMapper = new ObjectMapper();
      // Unknown fields in the status JSON are ignored rather than failing the parse.
      objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
      // The HTTP code is only logged, and the decision below rests on the parsed option alone; an
      // empty or non-JSON body throws here and skips straight to finally.
      ServerStatusResponse serverStatusResponse = objectMapper.readValue(response.body().byteStream(), ServerStatusResponse.class);
      option = serverStatusResponse.getOption();

      Logger2.info(TAG, "requestServerState status: " + response.code() + " option: " + serverStatusResponse.getOption()
              + " serverConsideredDown? " + DataService.getInstance().isStopped() + " OPTION_3_CONSIDERED_AS_SERVER_DOWN? " + OPTION_3_CONSIDERED_AS_SERVER_DOWN
              + " serverStatusUrl: " + serverStatusUrl + " title: " + serverStatusResponse.getTitle() + " titleKey: " + serverStatusResponse.getTitleKey()
              + " description: " + serverStatusResponse.getDescription() + " descriptionKey: " + serverStatusResponse.getDescriptionKey());

      //step2: determine if splash needs to be shown/hidden (localised title and description)
      if(serverStatusResponse.getOption() <= 0 && (!DataService.getInstance().wasServerDown() || !DataService.getInstance().isStopped())) {
        // This is the quiet path: option 0 or below, unless the server was down and DataService is
        // still stopped. Only option 0 here clears the option-3 flag, and nothing is shown.
        if(serverStatusResponse.getOption() == 0) {
          OPTION_3_CONSIDERED_AS_SERVER_DOWN = false;
        }
      }
      else {
        // This branch covers options 1 and above, plus options of 0 or below while the server was
        // down and DataService is still stopped. An option 0 here means recovery: texts are shown
        // and the refresh in finally waits 5 seconds.
        if(serverStatusResponse.getOption() == 0) {
          delayShow = true;
          OPTION_3_CONSIDERED_AS_SERVER_DOWN = false;
        }
        else if(serverStatusResponse.getOption() == 1){
          showSplash = true;
          OPTION_3_CONSIDERED_AS_SERVER_DOWN = false;
        }
        else if(serverStatusResponse.getOption() == 2){
          OPTION_3_CONSIDERED_AS_SERVER_DOWN = true;
          serverConsideredDown = true;
        }
        else if(serverStatusResponse.getOption() == 3 && OPTION_3_CONSIDERED_AS_SERVER_DOWN){
          // With the flag clear, option 3 sets no flag, so no texts are loaded and finally treats
          // it like a healthy response.
          serverConsideredDown = true;
        }


        // Options above 3, and negative options in this branch, set none of these flags and show
        // nothing.
        if(showSplash || serverConsideredDown || delayShow) {
          //load translated texts; update translations if they are missing
          String emergencyTitle = serverStatusResponse.getTitle();
          // The server's plain title and description serve as fallback texts, while the localised
          // ones are looked up by key.
          String emergencyDescription = serverStatusResponse.getDescription();
          String title = Utils.getLokaliseString(serverStatusResponse.getTitleKey());
          String descriptionFromLokalise = Utils.getLokaliseTranslation(serverStatusResponse.getDescriptionKey(), true, serverStatusResponse.getFormattedParam());

          // A null from either lookup means the local translation bundle lacks that key, so an
          // over-the-air update is requested before anything is shown.
          boolean updateLokalise = title == null || descriptionFromLokalise == null;

          Logger2.info(TAG, "requestServerState loaded title: " + title + " loaded descriptionFromLokalise: " + descriptionFromLokalise + " updateLokalise? " + updateLokalise);

          if(updateLokalise) {
            //update translations and show notifications
            Lokalise.addCallback(new LokaliseOtaUpdateCallback() {
              @Override
              public void onUpdated(long oldBundleId, long newBundleId) {
                // Each handler removes the callback first, so it reacts to one update outcome only
                // and is not left registered.
                Lokalise.removeCallback(this);
                Logger2.info(TAG, "onUpdated. oldBundleId: " + oldBundleId + " newBundleId: " + newBundleId);
                String title = Utils.getLokaliseString(serverStatusResponse.getTitleKey());
                String descriptionFromLokalise = Utils.getLokaliseTranslation(serverStatusResponse.getDescriptionKey(), true, serverStatusResponse.getFormattedParam());

                // Only a successful update leads to the keys being looked up again; if both still
                // come back null or empty, setEmergencyTexts falls back to the server texts.
                setEmergencyTexts(serverStatusResponse.getOption(), title, descriptionFromLokalise, emergencyTitle, emergencyDescription);
              }

              @Override
              public void onUpdateNotNeeded() {
                Lokalise.removeCallback(this);
                Logger2.info(TAG, "onUpdated");
                // When no update is needed, the update fails, or space runs out, the server-sent
                // texts are shown as they are.
                setEmergencyTexts(serverStatusResponse.getOption(), emergencyTitle, emergencyDescription, emergencyTitle, emergencyDescription);
              }

              @Override
              public void onUpdateFailed(@NonNull LokaliseOtaUpdateErrorType error) {
                Lokalise.removeCallback(this);
                Logger2.info(TAG, "onUpdateFailed: " + error);
                setEmergencyTexts(serverStatusResponse.getOption(), emergencyTitle, emergencyDescription, emergencyTitle, emergencyDescription);
              }

              @Override
              public void onUpdateFailedNotEnoughSpace() {
                Lokalise.removeCallback(this);
                Logger2.info(TAG, "onUpdateFailedNotEnoughSpace");
                setEmergencyTexts(serverStatusResponse.getOption(), emergencyTitle, emergencyDescription, emergencyTitle, emergencyDescription);
              }
            });
            // From here the texts are shown from the callback, possibly after this method has
            // returned and finally has already run.
            Lokalise.updateTranslations();
            //reset session timer
            MyApplication.sessionStartMillis = System.currentTimeMillis();
          }
          else {
            // Both keys resolved, so the localised texts are shown right away.
            setEmergencyTexts(serverStatusResponse.getOption(), title, descriptionFromLokalise, emergencyTitle, emergencyDescription);
          }
        }
      }
      Logger2.info(TAG, "Finished executeRequest with result => " + serverStatusResponse.getTitle() + " " + serverStatusResponse.getDescription());
      return serverStatusResponse;
    }
    finally {
      // This block runs on success and on any exception, which still propagates after it; the
      // status flags are reset before the new values are written.
      DataService.getInstance().resetStatusFlags();
      DataService.getInstance().setSplashVisibleFlag(showSplash);
      // Requests stay paused while the server is considered down; otherwise they are unpaused
      // here, and the runnable below may unpause them again.
      DataService.getInstance().setRequestsPaused(serverConsideredDown);

      if(serverConsideredDown) {
        DataService.getInstance().showServerDownState();
      }
      else if(MainActivity.getInstance() != null) {
        //hide splash (immediately or delayed) and request new data
        if(delayShow || option == 1) {
          // For a recovery (delayShow) or option 1, the splash title, loader text and progress are
          // cleared on the main looper before the refresh.
          new Handler(Looper.getMainLooper()).post(() -> {
            ViewManager.getInstance().setSplashTitle(null);
            ViewManager.getInstance().showSplashLoaderText(0, null, true);
            ViewManager.getInstance().setSplashProgressVisible(false);
          });
        }
        long delayMillis = 0;
        if(delayShow) {
          // Example: the server was down and now reports 0, so delayShow is true and the refresh
          // is posted 5000 ms later; every other case posts it with no delay.
          delayMillis = 5000L;
        }

        final long finalDelayMillis = delayMillis;
        Runnable runnable = new Runnable() {
          @Override
          public void run() {
            // When the runnable runs, the refresh is skipped if DataService is stopped, no
            // activity exists, or the router is showing a sheet of type 25.
            if(!DataService.getInstance().isStopped() && MainActivity.getInstance() != null && (MainActivity.getInstance().getFragmentRouter().getSheetType() != 25 || !MainActivity.getInstance().getFragmentRouter().isSheetShowing())) {
              DataService.getInstance().setRequestsPaused(false);
              if(DataCachingManager.getInstance().getCurrentUser() != null || MainActivity.authErrorHandled) {
                //either user already loaded or an auth error was fired then hide splash
                ViewManager.getInstance().hideSplashScreenDelayed(true, true);
              }
              ApiClient.getInstance().refreshData();
            }
          }
        };

        // The runnable is posted even after an exception (delay 0), so a failed poll still resumes
        // requests and refreshes data if the checks pass.
        new Handler(Looper.getMainLooper()).postDelayed(runnable, finalDelayMillis);
      }
    }
  }
}
