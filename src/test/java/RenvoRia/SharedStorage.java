package RenvoRia;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * One external storage folder for every test and the example, emptied for each: Calibration
 * reads its users' folder once, into a static field, while Robolectric gives each test a new folder.
 */
public final class SharedStorage {
    /**
     * Made once when the class loads, so every test in the run shares it.
     */
    private static final Path FOLDER = createFolder();

    private static Path createFolder() {
        try {
            return Files.createTempDirectory("external-storage");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void use() {
        // Set again each time, since Robolectric points each test at a new folder.
        ShadowEnvironment.setExternalStorageDirectory(FOLDER);
        // Empties the folder but keeps it.
        for (File file : FOLDER.toFile().listFiles())
            delete(file);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        // A plain file has no listing. A folder's children go first, as a folder must be empty to
        // be deleted.
        if (children != null)
            for (File child : children)
                delete(child);
        file.delete();
    }
}
