/*
 * Keeps a list of 3-float embedding vectors for each of Tap, Index and Thumb, plus a proportional
 * scale and bias, and pushes them into a Mudra instance. Creating the object builds empty lists,
 * takes scale and bias from Mudra with saved preferences overriding them, then tries to load the
 * most recently touched user file. During live calibration, calibrateGesture clears a gesture's
 * list and starts Mudra, onEmbeddingReadyConfigure appends vectors, onCalibrationReadyConfigure
 * counts progress and notifies the listener, and updateCalibration flattens the list into Mudra.
 * Saved files hold the JSON table, "&", the scale, "&" and the bias.
 */
package RenvoRia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class Calibration {
    /**
     * Starting value of mMaxProgress; this class only stores and returns it and never checks
     * mProgress against it.
     */
    private static final int MAX_PROGRESS_DEFAULT = 15;
    /**
     * Computed once when the class loads; each subfolder is one user and holds that user's
     * left.txt and right.txt.
     */
    private static final String USERS_FOLDER_PATH =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/Users/";
    /**
     * flatVectors copies exactly this many floats from each embedding, so shorter embeddings throw
     * and the extra floats of longer ones are dropped.
     */
    private final int VECTOR_SIZE = 3;
    /**
     * Reset to 0 when a listener is set and raised once per calibration-ready event while a
     * listener is set.
     */
    private int mProgress = 0;
    private int mMaxProgress = MAX_PROGRESS_DEFAULT;
    private HashMap<GestureType,ArrayList<float[]>> mGesturesCalibration;
    /**
     * deleteLastGesture works on this gesture's list, so calibrateGesture must have been called
     * first with Tap, Index or Thumb.
     */
    private GestureType mCurrentGesture;
    private Context mContext;
    private Mudra mMudra;
    private float mBias;
    private float mScale;

    private OnCalibrationReady mOnCalibrationReady ;

    /**
     * onCalibrationReadyConfigure maps an int to a value by its position, so this order must match
     * the quality codes it receives.
     */
    public enum Quality{
        Good,
        Bad,
        NoWindow,
    }

    /**
     * Order matters: the table must exist, and scale and bias must come from preferences before
     * loadLastCalibration, so that a loaded file overrides both.
     */
    public Calibration(Context context, Mudra mudra){
        mContext = context;
        mMudra = mudra;
        initCalibrationTable();
        initProportionalScaleBias();
        loadLastCalibration();
    }

    /**
     * Only these three gestures get a list, so get returns null for None and DoubleTap.
     */
    private void initCalibrationTable() {
        mGesturesCalibration = new HashMap<>();
        mGesturesCalibration.put(GestureType.Tap, new ArrayList<float[]>());
        mGesturesCalibration.put(GestureType.Index, new ArrayList<float[]>());
        mGesturesCalibration.put(GestureType.Thumb, new ArrayList<float[]>());
    }

    /**
     * The TypeToken makes Gson build GestureType keys and float[] values; a null input gives null,
     * which setJsonCalibrationTable rejects.
     */
    private HashMap<GestureType, ArrayList<float[]>> parseCalibrationMap(String calibrationMap) {
        Gson gson = new Gson();
        Type type = new TypeToken<HashMap<GestureType, ArrayList<float[]>>>() {}.getType();
        return gson.fromJson(calibrationMap,type);
    }

    /**
     * Mudra's current values are used as defaults when the preferences hold no key; the result is
     * then sent back to Mudra.
     */
    private void initProportionalScaleBias() {
        updateProportionalCalibration();
        SharedPreferences prefs = mContext.getSharedPreferences(Constants.USER_TABLE_SP ,Context.MODE_PRIVATE);
        mScale = prefs.getFloat(Constants.PROPORTIONAL_SCALE_KEY, mScale);
        mBias = prefs.getFloat(Constants.PROPORTIONAL_BIAS_KEY, mBias);
        mMudra.setProportionalCalibration(mScale, mBias);
    }

    /**
     * A null listener turns off the Mudra callback but leaves the previous listener stored and
     * progress unchanged; a non-null one also restarts progress at 0.
     */
    public void setOnCalibrationReady(OnCalibrationReady onCalibrationReady){
        if (onCalibrationReady != null) {
            mProgress = 0;
            mOnCalibrationReady = onCalibrationReady;
        }
        // The callback is identified by the FunctionType ordinal, so that enum's order must match
        // what Mudra expects.
        mMudra.setCallBack(FunctionType.OnCalibrationReady.ordinal(), onCalibrationReady != null);
    }

    /**
     * None clears no list because it has none; any gesture other than None must be Tap, Index or
     * Thumb.
     */
    public void calibrateGesture(GestureType gesture) {
        if (gesture != GestureType.None)
            mGesturesCalibration.get(gesture).clear();
        mCurrentGesture = gesture;
        mMudra.calibrateGesture(gesture.ordinal());
    }

    public void setIsCalibrationReady(boolean isCalibrationReady) {
        mMudra.setIsCalibrationReady(isCalibrationReady);
    }

    public int getProgress(){
        return mProgress;
    }

    public void setProgress(int progress){
        mProgress = progress;
    }

    /**
     * Sends the gesture ordinal and the flattened vectors, and returns whatever float Mudra gives
     * back.
     */
    private float setCalibration(GestureType gestureType) {
        return mMudra.setCalibration(gestureType.ordinal(), flatVectors(gestureType));
    }

    /**
     * Lays the vectors end to end, for example {1,2,3} and {4,5,6} become [1,2,3,4,5,6] of length
     * 6; an empty list gives a zero-length array.
     */
    private float[] flatVectors(GestureType gestureType) {
        int vectorsSize = mGesturesCalibration.get(gestureType).size() * VECTOR_SIZE;
        ArrayList<float[]> vectorsList = mGesturesCalibration.get(gestureType);
        float[] vectors = new float[vectorsSize];
        for (int vectorIndex = 0 ; vectorIndex < vectorsList.size() ; vectorIndex++){
            for (int coordinateIndex = 0 ; coordinateIndex < VECTOR_SIZE ; coordinateIndex++){
                vectors[coordinateIndex + VECTOR_SIZE * vectorIndex] = vectorsList.get(vectorIndex)[coordinateIndex];
            }
        }
        return vectors;
    }

    public float updateCalibration(GestureType gestureType){
        return setCalibration(gestureType);
    }

    /**
     * Both ints index the values() arrays, so a code out of range throws; events arriving with no
     * listener set are neither counted nor forwarded.
     */
    public void onCalibrationReadyConfigure(int gesture, float[] embedding, int quality) {
        if (mOnCalibrationReady != null) {
            mProgress++;
            mOnCalibrationReady.run(GestureType.values()[gesture], embedding, Quality.values()[quality]);
        }
    }

    /**
     * Stores the array itself rather than a copy; calibrateGesture must have cleared this list
     * before a new round of embeddings starts.
     */
    public void onEmbeddingReadyConfigure(GestureType gestureType, float [] embedding){
        mGesturesCalibration.get(gestureType).add(embedding);
    }

    public int getMaxProgress() {
        return mMaxProgress;
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
    }

    public void setFingertipPressureCalibrationMode(FingertipPressureCalibrationMode mode){
        mMudra.setProportionalCalibrationMode(mode.ordinal());
    }

    /**
     * Index 0 of Mudra's array is the scale and index 1 the bias; nothing is sent back to Mudra
     * here.
     */
    public void updateProportionalCalibration(){
        float[] vector = mMudra.getProportionalCalibration();
        mScale = vector[0];
        mBias = vector[1];
    }

    public String getJsonGesturesCalibration(){
        return new Gson().toJson(mGesturesCalibration);
    }

    /**
     * The parsed map replaces the whole table, so it must contain Tap, Index and Thumb; otherwise
     * it throws JsonParseException and the table stays as it was.
     */
    private void setJsonCalibrationTable(String jsonCalibrationTable) {
        HashMap<GestureType, ArrayList<float[]>> calibrationTable = parseCalibrationMap(jsonCalibrationTable);
        if (calibrationTable == null || !calibrationTable.keySet().containsAll(Arrays.asList(GestureType.Tap, GestureType.Index, GestureType.Thumb)))
            throw new JsonParseException("The calibration table must hold Tap, Index and Thumb");
        mGesturesCalibration = calibrationTable;
        // Each list is flattened and sent before calibration is marked ready, so Mudra never sees
        // the ready flag with a partial table.
        setCalibration(GestureType.Tap);
        setCalibration(GestureType.Index);
        setCalibration(GestureType.Thumb);
        setIsCalibrationReady(true);
    }

    public float getScale(){
        return mScale;
    }

    public float getBias() {
        return mBias;
    }

    /**
     * Keeps the given scale and bias and pushes them to Mudra.
     */
    private void setScaleBias(float scale, float bias) {
        mScale = scale;
        mBias = bias;
        mMudra.setProportionalCalibration(mScale, mBias);
    }

    /**
     * The table is applied before scale and bias.
     */
    public void initCalibration(String calibrationTable, float scale, float bias) {
        // If the table throws JsonParseException, this line is never reached, so scale and bias
        // keep their old values.
        setJsonCalibrationTable(calibrationTable);
        setScaleBias(scale,bias);
    }

    /**
     * Removes the newest embedding of the current gesture; an empty list is left as it is.
     */
    public void deleteLastGesture() {
        ArrayList<float[]> gesturesList = mGesturesCalibration.get(mCurrentGesture);
        if (!gesturesList.isEmpty())
            gesturesList.remove(gesturesList.size() - 1);
    }

    public void setHand(HandType handType) {
        mMudra.setHand(handType.ordinal());
    }

    // loading/saving calibration from/to local file
    public void saveCalibrationFile(){
        // Gives text such as "{...}&1.5&0.2"; the loaders split it on "&" and expect exactly three
        // parts.
        String savedStr = getJsonGesturesCalibration() + "&" + mScale + "&" + mBias;
        // A single fixed file at the storage root, separate from the per-user files and
        // overwritten on each save.
        File calibrationFile = new File(Environment.getExternalStorageDirectory(), "calibration.txt");
        try (OutputStream os = new FileOutputStream(calibrationFile)) {
            os.write(savedStr.getBytes());
            Log.d("saveCalibrationFile", "to calibration.txt");
        }catch (IOException e){
            Log.w("ExternalStorage", "Error writing " + calibrationFile, e);
        }
    }
    /**
     * Lines are joined without separators; a part count other than three is ignored without
     * logging. Both numbers are parsed before anything is applied, so a bad number changes
     * nothing, and a bad table leaves scale and bias unchanged.
     */
    public void loadCalibrationFromFile(){
        File calibrationFile = new File(Environment.getExternalStorageDirectory(), "calibration.txt");
        if (calibrationFile.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(calibrationFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                Log.d("loadCalibrationFromFile"," from calibration.txt");
                String[] groups = text.toString().split("&");
                if (groups.length == 3) {
                    float scale = Float.parseFloat(groups[1]);
                    float bias = Float.parseFloat(groups[2]);
                    setJsonCalibrationTable(groups[0]);
                    setScaleBias(scale, bias);
                }
            } catch (IOException | JsonParseException | NumberFormatException e) {
                Log.d("FILE ERROR", e.toString());
            }
        }
    }

    /**
     * Writes to Users/<user>/<hand>.txt, creating the folders; both file and folder get the
     * current time so loadLastCalibration picks this user and hand next.
     */
    public void saveCalibration(String user, String hand){
        String savedStr = getJsonGesturesCalibration() + "&" + mScale + "&" + mBias;
        File calibrationFile = new File(Environment.getExternalStorageDirectory() + "/Users/" + user + "/" + hand + ".txt");
        calibrationFile.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(calibrationFile)) {
            os.write(savedStr.getBytes());
            Log.d("saveCalibration", "for " + user + "," + hand + " hand");

            long timeMilli = Calendar.getInstance().getTimeInMillis();
            calibrationFile.setLastModified(timeMilli);
            calibrationFile.getParentFile().setLastModified(timeMilli);
            Log.d("last modified folder", calibrationFile.getParentFile().getName() + " , time in millis: " + timeMilli);
            Log.d("last modified file", calibrationFile.getName() + " , time in millis: " + timeMilli);
        }
        catch (IOException e){
            Log.w("ExternalStorage", "Error writing " + calibrationFile, e);
        }
    }

    /**
     * Any hand other than "right" is treated as Left. Returns true only when all three parts were
     * parsed and applied, and then touches the timestamps so this file counts as the latest.
     */
    public boolean loadCalibration(String user, String hand){
        File calibrationFile = new File(Environment.getExternalStorageDirectory() + "/Users/" + user + "/" + hand + ".txt");
        HandType currentHand = HandType.Left;
        // The hand is chosen before the file is read, but it is applied only after the table,
        // scale and bias succeed.
        if (hand.equals("right")) {
            currentHand = HandType.Right;
        }
        if (calibrationFile.exists()) {
            StringBuilder text = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new FileReader(calibrationFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                }
                Log.d("loadCalibration", "for " + user + "," + hand + " hand");
                String[] groups = text.toString().split("&");
                if (groups.length == 3) {
                    float scale = Float.parseFloat(groups[1]);
                    float bias = Float.parseFloat(groups[2]);
                    setJsonCalibrationTable(groups[0]);
                    setScaleBias(scale, bias);
                    setHand(currentHand);
                    long timeMilli = Calendar.getInstance().getTimeInMillis();
                    calibrationFile.setLastModified(timeMilli);
                    calibrationFile.getParentFile().setLastModified(timeMilli);
                    Log.d("last modified folder", calibrationFile.getParentFile().getName() + " , time in millis: " + timeMilli);
                    Log.d("last modified file", calibrationFile.getName() + " , time in millis: " + timeMilli);
                    return true;
                }
                return false;
            } catch (IOException | JsonParseException | NumberFormatException e) {
                Log.d("loading calibration failed", "for " + user + "," + hand + " hand");
                return false;
            }
        }
        else{
            return false;
        }
    }

    /**
     * Picks the newest entry in the Users folder, then the newest file inside it, and loads it if
     * it is named left.txt or right.txt. Returns {user, hand} on success and null on any failure.
     * Because the comparison is strict, the first entry listed wins a tie on time.
     */
    public String[] loadLastCalibration(){
        File file = new File(USERS_FOLDER_PATH);
        if (file.exists()) {
            File lastModifiedDir = null;
            File[] userDirs = file.listFiles();
            if (userDirs == null)
                return null;
            // loop over all user directories
            for (File dir : userDirs) {
                if (lastModifiedDir == null || dir.lastModified() > lastModifiedDir.lastModified()) {
                    lastModifiedDir = dir;
                }
            }
            // get user name and hand type for user with latest activity
            String user, hand;
            File lastModifiedFile = null;
            if (lastModifiedDir != null)
                user = lastModifiedDir.getName();
            else
                return null;
            File[] handFiles = lastModifiedDir.listFiles();
            // listFiles returns null when the chosen entry is a plain file rather than a folder,
            // so a stray file in Users can end the search here.
            if (handFiles == null)
                return null;
            for (File f : handFiles) {
                if (lastModifiedFile == null || f.lastModified() > lastModifiedFile.lastModified()) {
                    lastModifiedFile = f;
                }
            }
            if (lastModifiedFile == null)
                return null;
            if (lastModifiedFile.getName().equals("left.txt"))
                hand = "left";
            else if (lastModifiedFile.getName().equals("right.txt"))
                hand = "right";
            else
                hand = null;
            if (hand == null){
                // last modified file name was not either left.txt/right.txt
                Toast.makeText(mContext,"calibration name must be 'left.txt/right.txt" ,Toast.LENGTH_LONG).show();
                return null;
            }
            // loadCalibration touches the timestamps again, so this same user and hand stay the
            // newest for the next start.
            if (!loadCalibration(lastModifiedDir.getName(), hand))
                return null;
            Toast.makeText(mContext, "loaded calibration of : " + lastModifiedDir.getName() + " - " + hand + " hand", Toast.LENGTH_SHORT).show();
            return new String[]{user, hand};
        }
        return null;
    }

    /**
     * Called once for each calibration-ready event, with the gesture, its embedding and the
     * quality mapped from Mudra's codes.
     */
    public interface OnCalibrationReady{
        void run(GestureType gestureType, float[] embedding, Quality quality);
    }
}
