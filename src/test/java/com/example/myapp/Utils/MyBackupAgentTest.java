/*
 * Checks that the app's backup agent can back up a preferences file and restore it to what it
 * held. The test writes one entry and snapshots the file's map. It runs onBackup into a
 * Robolectric output, empties the file, replays every captured entity into a restore input and
 * runs onRestore. Then it reloads preferences and compares them with the snapshot. The file
 * copying in both directions goes through ShadowFileBackupHelperBase, named in the Config, and
 * both agent calls use one state file from state().
 */
package com.example.myapp.Utils;

import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import testsupport.AppTestBase;
import testsupport.ShadowFileBackupHelperBase;

import static org.junit.Assert.assertEquals;

@Config(shadows = ShadowFileBackupHelperBase.class)
public class MyBackupAgentTest extends AppTestBase {

    @Test
    public void restoreBringsBackTheBackedUpPreferences() throws Exception {
        startApp();
        // The app writes this file through EncryptedPreferences, whose key is hidden text this build
        // can't read, so the test puts an entry into the file as stored.
        SharedPreferences backedUpFile = activity.getSharedPreferences("BACKUP_SHARED_PREFS_MAIN_TITLE", Context.MODE_PRIVATE);
        backedUpFile.edit().putString("U0hBUkVEX1BSRUZTX0tFWV9MQVRFU1RfUkVHX1RJTUU", "MTcwMDAwMDAwMDAwMA").commit();
        // The entries go into a separate HashMap, so clearing the file below cannot change the
        // expected value.
        Map<String, ?> before = new HashMap<>(backedUpFile.getAll());

        MyBackupAgent agent = Robolectric.setupBackupAgent(MyBackupAgent.class);
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // A null oldState stands for a first backup that has no earlier state to compare against.
        agent.onBackup(null, output, state());

        // a new install: the file is empty until the restore
        backedUpFile.edit().clear().commit();
        BackupDataInputBuilder input = BackupDataInputBuilder.newBuilder();
        // The shadow output records each entity onBackup wrote, and each one is fed to the input
        // builder in that same order.
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities()) {
            input.addEntity(entity);
        }
        agent.onRestore(input.build(), 1, state());
        // as the platform does after onRestore: in-memory preferences re-read from their files
        ReflectionHelpers.callInstanceMethod(activity.getApplication().getBaseContext(), "reloadSharedPreferences");

        // The whole map is compared, so a missing, extra or changed entry fails the test.
        assertEquals(before, activity.getSharedPreferences("BACKUP_SHARED_PREFS_MAIN_TITLE", Context.MODE_PRIVATE).getAll());
    }

    /**
     * Opens the same cache file each time and creates it if needed. Backup and restore both get a
     * fresh descriptor on it as their state.
     */
    private ParcelFileDescriptor state() throws Exception {
        return ParcelFileDescriptor.open(new File(activity.getCacheDir(), "backup_state"),
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
    }
}
