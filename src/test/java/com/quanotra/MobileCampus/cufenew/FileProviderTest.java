/*
 * Writes a UTF-8 file into the app's files directory, turns it into a content URI through the
 * FileProvider authority and reads it back through the ContentResolver, so the provider's declared
 * paths must cover getFilesDir.
 */
package com.quanotra.MobileCampus.cufenew;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class FileProviderTest extends AppTest {

    @Test
    public void servesAppFileByContentUri() throws Exception {
        launch(false);
        File file = new File(activity.getFilesDir(), "课表.txt");
        byte[] bytes = "周一 高等数学".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // getUriForFile throws IllegalArgumentException when no provider has this authority or
        // when its paths do not include the file.
        Uri uri = FileProvider.getUriForFile(activity, "com.quanotra.MobileCampus.cufenew.open.provider", file);
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }
}
