/*
 * A Robolectric shadow that does FileBackupHelperBase's work in Java. performBackup_checked writes
 * each existing file as one entity keyed by keys[i] and holding the file's bytes. writeFile reads
 * an entity's bytes back into a file on restore. The old and new state descriptors are neither
 * read nor written, so every backup writes every existing file in full.
 */
package testsupport;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Robolectric has no native backup code: FileBackupHelperBase's file copying (which
 * SharedPreferencesBackupHelper uses) done in Java, one entity per file holding its bytes.
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class ShadowFileBackupHelperBase {

    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) {
        try {
            // files and keys are parallel arrays, with the key at the same index naming each
            // file's entity. A file missing on disk is skipped and gets no entity.
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (file.exists()) {
                    byte[] bytes = Files.readAllBytes(file.toPath());
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected boolean writeFile(File file, BackupDataInputStream in) {
        try {
            // in.size() is the entity's declared length. read may return fewer bytes than asked
            // for, so the loop keeps going until the array is full.
            byte[] bytes = new byte[in.size()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                // If the stream ends early, the unread tail stays zero and the whole array is
                // still written.
                if (n < 0) break;
                read += n;
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes);
            return true;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
