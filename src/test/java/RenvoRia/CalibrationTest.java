/*
 * Each test starts from an emptied storage folder and a new Mudra, and drives its Calibration by
 * calling Mudra's onCalibrationReady directly with ordinals, the way an engine report arrives.
 * Tables built by the helper are passed through initCalibration, the calibration file and per-user
 * files. The tests check that the JSON table, scale and bias come back exactly as given, and that
 * a bad or missing file leaves the current values as they were.
 */
package RenvoRia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Calibrating and calibration files, through the Calibration that a Mudra makes. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final MudraBand band = new MudraBand("AA:BB:CC:DD:EE:FF");
    private Mudra mudra;
    private Calibration calibration;

    @Before
    public void newMudraOnEmptyStorage() {
        // Storage must be emptied before the Mudra is made, because a new Mudra loads the newest
        // user's calibration, as the last test shows, and a file left by another test would be
        // picked up.
        SharedStorage.use();
        mudra = new Mudra(context, band.device);
        calibration = mudra.getCalibration();
    }

    /** Starts the gesture and lets the engine hand one embedding for it to Mudra. */
    private String tableWithOne(GestureType gesture, float... embedding) {
        calibration.calibrateGesture(gesture);
        // Gesture and quality go in as ordinals, and the calibration data is left empty here; the
        // returned table is whatever Calibration built from this one report.
        mudra.onCalibrationReady(gesture.ordinal(), new float[0], Calibration.Quality.Good.ordinal(), embedding);
        return calibration.getJsonGesturesCalibration();
    }

    @Test
    public void aSessionCollectsEmbeddingsAndSendsThemToTheEngine() {
        List<Object[]> ready = new ArrayList<>();
        calibration.setOnCalibrationReady((gesture, data, quality) -> ready.add(new Object[]{gesture, data, quality}));
        calibration.calibrateGesture(GestureType.Tap);
        float[] calibrationData = {9, 8};
        // Two reports for Tap are sent. The progress counts both, and the listener gets the Tap
        // enum, the very data array and the Quality chosen by the ordinal, here Bad.
        mudra.onCalibrationReady(GestureType.Tap.ordinal(), new float[]{7}, Calibration.Quality.Good.ordinal(), new float[]{1, 2, 3});
        mudra.onCalibrationReady(GestureType.Tap.ordinal(), calibrationData, Calibration.Quality.Bad.ordinal(), new float[]{4, 5, 6});
        assertEquals(2, calibration.getProgress());
        assertArrayEquals(new Object[]{GestureType.Tap, calibrationData, Calibration.Quality.Bad}, ready.get(1));
        // The delta of 0 makes this an exact float comparison; updateCalibration returns the count
        // of collected embeddings for the gesture, 2 here.
        assertEquals(2, calibration.updateCalibration(GestureType.Tap), 0);

        // Removing the last report leaves 1, and starting Tap again clears its collected reports,
        // which brings the count back to 0.
        calibration.deleteLastGesture();
        assertEquals(1, calibration.updateCalibration(GestureType.Tap), 0);
        calibration.calibrateGesture(GestureType.Tap);
        assertEquals(0, calibration.updateCalibration(GestureType.Tap), 0);
    }

    @Test
    public void aTableRoundTripsAndItsScaleAndBiasReachTheEngine() {
        String table = tableWithOne(GestureType.Index, 1, 2, 3);
        // Starting the gesture again before initCalibration does not change the table that is read
        // back afterwards.
        calibration.calibrateGesture(GestureType.Index);
        calibration.initCalibration(table, 2.5f, 0.5f);
        assertEquals(table, calibration.getJsonGesturesCalibration());
        // After this call, scale and bias still read back as the 2.5 and 0.5 given to
        // initCalibration.
        calibration.updateProportionalCalibration();
        assertEquals(2.5f, calibration.getScale(), 0);
        assertEquals(0.5f, calibration.getBias(), 0);
    }

    @Test
    public void theCalibrationFileRestoresTableScaleAndBias() {
        String table = tableWithOne(GestureType.Thumb, 1, 2, 3);
        calibration.initCalibration(table, 2f, 0.25f);
        calibration.saveCalibrationFile();
        // All three values are replaced before loading, so the asserts can only pass if table,
        // scale and bias come from the file.
        calibration.initCalibration(tableWithOne(GestureType.Thumb, 4, 5, 6), 1f, 0f);

        calibration.loadCalibrationFromFile();
        assertEquals(table, calibration.getJsonGesturesCalibration());
        assertEquals(2f, calibration.getScale(), 0);
        assertEquals(0.25f, calibration.getBias(), 0);
    }

    @Test
    public void aUsersCalibrationLoadsBackAndABadOrMissingOneChangesNothing() throws IOException {
        String table = tableWithOne(GestureType.Tap, 1, 2, 3);
        calibration.initCalibration(table, 3f, 0.5f);
        calibration.saveCalibration("alice", "right");
        String other = tableWithOne(GestureType.Tap, 4, 5, 6);
        calibration.initCalibration(other, 1f, 0f);

        // Users live in Users/<user>/<hand>.txt under external storage. Each content written here
        // must be rejected: text without separators, a cut-off table, a scale that is not a
        // number, and a gesture with no embeddings.
        File bad = new File(Environment.getExternalStorageDirectory(), "Users/bob/left.txt");
        bad.getParentFile().mkdirs();
        for (String content : new String[]{"not a calibration", "{&2&0", table + "&x&0", "{\"Tap\":[]}&2&0"}) {
            Files.write(bad.toPath(), content.getBytes());
            assertFalse(calibration.loadCalibration("bob", "left"));
        }
        assertFalse(calibration.loadCalibration("nobody", "left"));
        assertEquals(other, calibration.getJsonGesturesCalibration());
        assertEquals(1f, calibration.getScale(), 0);

        assertTrue(calibration.loadCalibration("alice", "right"));
        assertEquals(table, calibration.getJsonGesturesCalibration());
        assertEquals(3f, calibration.getScale(), 0);
        assertEquals(0.5f, calibration.getBias(), 0);
    }

    @Test
    public void aNewMudraLoadsTheNewestUsersNewestCalibration() throws IOException {
        calibration.initCalibration(tableWithOne(GestureType.Tap, 1, 2, 3), 1f, 0f);
        calibration.saveCalibration("alice", "left");
        String table = tableWithOne(GestureType.Tap, 4, 5, 6);
        calibration.initCalibration(table, 2f, 0.5f);
        calibration.saveCalibration("bob", "right");
        File users = new File(Environment.getExternalStorageDirectory(), "Users");
        // The modification times of the user folders decide which user is newest, so bob counts as
        // newest.
        new File(users, "alice").setLastModified(1_000_000L);
        new File(users, "bob").setLastModified(2_000_000L);

        // A fresh Mudra loads bob's right.txt, his only and so his newest file, which gives scale
        // 2.
        Calibration loaded = new Mudra(context, band.device).getCalibration();
        assertEquals(table, loaded.getJsonGesturesCalibration());
        assertEquals(2f, loaded.getScale(), 0);

        File newest = new File(users, "bob/left.txt");
        Files.write(newest.toPath(), "{&2&0.5".getBytes());
        // Setting the time a minute ahead makes this unreadable file newer than right.txt.
        // loadLastCalibration then returns null instead of falling back to the older file.
        newest.setLastModified(System.currentTimeMillis() + 60_000L);
        assertNull(new Mudra(context, band.device).getCalibration().loadLastCalibration());
    }
}
