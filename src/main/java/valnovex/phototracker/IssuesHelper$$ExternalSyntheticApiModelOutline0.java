/*
 * Static helpers that each just invoke one constructor, NotificationChannel, CursorWindow with a
 * size, or ZipFile with a charset, so callers reach these newer platform APIs through one place;
 * the two no-argument methods do nothing.
 */
package valnovex.phototracker;

import android.app.NotificationChannel;
import android.database.CursorWindow;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.ZipFile;

public final /* synthetic */ class IssuesHelper$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ NotificationChannel m(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * windowSizeBytes sets the cursor window's capacity in bytes.
     */
    public static /* synthetic */ CursorWindow m(String name, long windowSizeBytes) {
        return new CursorWindow(name, windowSizeBytes);
    }

    public static /* synthetic */ ZipFile m(File file, Charset charset) throws IOException {
        return new ZipFile(file, charset);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ void m$1() {
    }
}
