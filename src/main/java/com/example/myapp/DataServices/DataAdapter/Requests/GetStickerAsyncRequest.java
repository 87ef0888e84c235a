/*
 * Fetches the sticker group list and, when auto-buy is enabled, buys each free group the user does
 * not own yet. executeRequest runs the sticker call through the ApiClient singleton. It returns
 * the parsed list on a 200 with a body and maps other statuses to exceptions. Auto-buy work goes
 * on a single-thread scheduler: purchases are spaced out by list index, each successful one asks
 * StickerManager to reload stickers, and one final reload is queued after all purchases. The list
 * is returned without waiting for any scheduled task.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.BuyStickerGroupResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationGetStickerResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.StickerManager;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import text.StringUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;
import app.util.Utils;

import com.example.myapp.DataServices.ApiClient;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetStickerAsyncRequest extends AsyncRequest<ConversationGetStickerResponse> {
    private static final String TAG = "GetStickerAsyncRequest";
    /**
     * Created lazily on an auto-buy run and shut down once that run's tasks are queued; the
     * queued tasks still run.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Set once by the constructor; when false, executeRequest only fetches and never schedules
     * purchases.
     */
    private boolean autoBuyFreeGroups;

    public GetStickerAsyncRequest(ResponseCallback <ConversationGetStickerResponse> responseCallback, boolean autoBuyFreeGroups) {
        super(responseCallback);
        this.autoBuyFreeGroups = autoBuyFreeGroups;
    }

    @Override
    protected ConversationGetStickerResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().getStickers(ConversationGetStickerResponse.class);
            if (response.statusCode == 200 && response.body != null) {
                ConversationGetStickerResponse result = (ConversationGetStickerResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                if (autoBuyFreeGroups && result.size() > 0) {
                    // Every auto-buy run ends with shutdown, so each run gets a new executor here,
                    // since a shut-down one cannot accept tasks.
                    if (scheduler == null || scheduler.isShutdown()) {
                        scheduler = Executors.newSingleThreadScheduledExecutor();
                    }
                    // Buy free, not yet owned groups one after another, then reload the stickers
                    for (int i = 0; i < result.size(); i++) {
                        // Only entries that are non-null, not owned and cost zero credits qualify;
                        // null entries are skipped instead of stopping the loop.
                        if (result.get(i) != null && !result.get(i).isIs_owned() && result.get(i).getCredits() == 0) {
                            final String stickerGroupName = result.get(i).getName();
                            if (StringUtils.isNotEmpty(stickerGroupName)) {
                                // The delay uses the index in the whole list, not a count of
                                // qualifying groups. With four groups where indexes 1 and 3 are
                                // free, purchases start at 500 ms and 1500 ms. A failed purchase,
                                // or no network, just skips the reload for that group.
                                scheduler.schedule(() -> {
                                    if (Utils.isNetworkAvailable()) {
                                        Logger2.debug(TAG, "isNetworkAvailable true. stickerGroupName to auto buy: " + stickerGroupName);
                                        ApiClient.ApiResponse buyStickerGroupResponse = ApiClient.getInstance().buyStickerGroup(stickerGroupName, BuyStickerGroupResponse.class);
                                        if (buyStickerGroupResponse.statusCode == 200 && buyStickerGroupResponse.body != null) {
                                            Logger2.debug(TAG, "Finished buyStickerGroupResponse executeRequest with result => " + buyStickerGroupResponse.toString());
                                            StickerManager.getInstance().requestStickers();
                                        }
                                    }
                                }, i * 500, TimeUnit.MILLISECONDS);
                            }
                        }
                    }
                    // The final reload comes after size times 500 ms plus 2000 ms, so for four
                    // groups at 4000 ms, later than the last possible purchase start.
                    scheduler.schedule(() -> StickerManager.getInstance().requestStickers(), result.size() * 500L + 2000L, TimeUnit.MILLISECONDS);
                    // Stops new submissions but leaves the queued delayed tasks to run.
                    scheduler.shutdown();
                }
                return result;
            }
            // Reached for any status other than 200, and for a 200 without a parsed body, which
            // matches no mapped code and becomes the generic exception.
            ErrorReporter.reportFailedResponse(response);
            final int code = response.statusCode;
            if (code == 400) {
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
            } else if (code == 401){
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if (code == 500){
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                throw new Exception (TAG + " response is " + response.statusCode);
            }
        } catch (Exception ex) {
            // Logs and rethrows unchanged, so the caller still sees the HTTP-specific exception
            // type.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
