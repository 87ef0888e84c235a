/*
 * Registers one helper that backs up and restores a single shared preferences file, and logs each
 * backup lifecycle callback while the BackupAgentHelper base class does the actual work by
 * dispatching to the registered helpers.
 */
package com.example.myapp.Utils;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FullBackupDataOutput;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

import app.util.Logger2;

public class MyBackupAgent extends BackupAgentHelper {
    @Override
    public void onCreate()
    {
        super.onCreate();

        Logger2.log("MyBackupAgent", "onCreate");

        // The second argument names the preferences file whose contents are backed up, not a key
        // within it.
        SharedPreferencesBackupHelper sharedPreferencesBackupHelper = new SharedPreferencesBackupHelper(
                this,
                "BACKUP_SHARED_PREFS_MAIN_TITLE");

        // Backed-up entities are stored under this key prefix, and restored data is routed to
        // helpers by it, so renaming it leaves earlier backups unmatched.
        addHelper("BACKUP_SHARED_PREFS_MAIN_TITLE_prefs", sharedPreferencesBackupHelper);
    }

    @Override
    public void  onFullBackup (FullBackupDataOutput data) throws IOException {
        Logger2.log("MyBackupAgent", "onFullBackup");
        super.onFullBackup(data);
    }

    @Override
    public void onRestore (BackupDataInput data, int appVersionCode, ParcelFileDescriptor
            newState) throws IOException {
        Logger2.log("MyBackupAgent", "onRestore");
        super.onRestore(data, appVersionCode, newState);
    }

    @Override
    public void onRestoreFinished ()
    {
        super.onRestoreFinished();
        Logger2.log("MyBackupAgent", "onRestoreFinished");
    }

    @Override
    public void onBackup (ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
        Logger2.log("MyBackupAgent", "onBackup");
        super.onBackup(oldState, data, newState);
    }
}
