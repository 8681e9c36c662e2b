package com.zalsabex.sdk.cache;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Keeps the guest account's id on external storage, so that it outlives a reinstall of the app.
 * Below API 30 writing there needs WRITE_EXTERNAL_STORAGE.
 */
public class PersistentCache {

    private static final PersistentCache INSTANCE = new PersistentCache();

    public static PersistentCache getInstance() {
        return INSTANCE;
    }

    private File guestFile() {
        return new File(Environment.getExternalStorageDirectory(), ".zalsabex/guest");
    }

    /**
     * The stored guest id, or null when there is none or it can't be read.
     */
    public String getGuestId() {
        File file = guestFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Returns false when the id could not be written.
     */
    public boolean saveGuestId(String guestId) {
        File file = guestFile();
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(guestId.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void deleteGuestInfo() {
        guestFile().delete();
    }
}
