/*
 * Sends the current user's profile to the server as a JSON tree, as a background job. enqueueWork
 * schedules a one-time WorkManager request under a single unique name, and that request runs only
 * while the device has a network connection. When WorkManager runs it, doWork reads the user from
 * DataCachingManager, turns it into an ObjectNode with Jackson and passes it to
 * DataService.sendProfileDebug. Anything thrown along the way ends the run as a failure, which
 * WorkManager does not retry.
 */
package com.example.myapp.DataServices;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MyApplication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.util.Logger2;

/**
 * Runs when a create_profile_debug push arrives: sends the cached profile of the current user to
 * the server for debugging. Without a current user nothing is sent.
 */
public class ProfileDebugWorker extends Worker {

    private static final String TAG = "ProfileDebugWorker";
    /**
     * The unique-work key: REPLACE in enqueueWork can only swap a pending run because every
     * request uses this same name.
     */
    private static final String WORK_NAME = "profile_debug";

    public ProfileDebugWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * One run at a time: a push arriving while a run is queued replaces it.
     */
    public static void enqueueWork() {
        Logger2.log(TAG, "FirebaseDebug:    enqueueWork()");
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ProfileDebugWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        // Uses the application instance as the context, so callers need none of their own.
        WorkManager.getInstance(MyApplication.getInstance()).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    @NonNull
    @Override
    public Result doWork() {
        UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
        if (currentUser == null) {
            Logger2.log(TAG, "FirebaseDebug:    doWork() - no current user");
            // Returns success rather than failure or retry, so WorkManager simply drops the run.
            return Result.success();
        }
        try {
            // Builds the tree from UserProfile's bean properties with a new mapper on each run.
            ObjectNode debugData = new ObjectMapper().valueToTree(currentUser);
            DataService.getInstance().sendProfileDebug(debugData);
        } catch (Throwable t) {
            Logger2.log(TAG, "FirebaseDebug:    doWork() - failed: " + t);
            return Result.failure();
        }
        return Result.success();
    }
}
