// Stand-in for the Kakao AdFit SDK (not served by any registry): a random UUID written once to the
// file "INSTALLATION" in the app's files directory and read back on later calls.
package com.kakao.adfit.common.report;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class InstallationId {
    private static final String FILE_NAME = "INSTALLATION";

    private InstallationId() {
    }

    /** Returns null when the file can be neither read nor written. */
    public static synchronized String get(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        try {
            if (!file.exists()) {
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            Log.w("InstallationId", "Cannot access " + file, e);
            return null;
        }
    }
}
