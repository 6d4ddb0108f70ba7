/*
 * Runs a watch loop: arming starts a once-per-second countdown, then a microphone monitor polls
 * every 200 ms, and noise above the configured level starts the camera preview. Each tracked face
 * gets an entry in recFaceArrayList. For one unnamed or unknown face at a time, a picture is taken
 * and the face rectangle goes to native recognition in a background task. An unknown face saves a
 * grayscale photo and raises an alert, and a known one disarms. After the configured wait, if
 * Alert.alert_time is 0, the preview stops and listening resumes. Gallery photos with one face use
 * the same recognition to add persons.
 */
package com.welralix.camsecure;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.FaceDetector;
import com.welralix.camsecure.camera.CameraSourcePreview;
import com.welralix.camsecure.camera.GraphicOverlay;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code shared with Permissions.AskPermission and matched in
     * onRequestPermissionsResult.
     */
    static final int RC_HANDLE_READ_WRITE_PERMISSION = 11;

    /**
     * Set only by start() when native model initialization succeeds; while false, start() retries
     * on every call, so the camera cannot be armed without models.
     */
    boolean mModelsInitialized = false;
    /**
     * Allows one recognition at a time: set before a picture is taken in onUpdate, cleared at the
     * end of onPostExecute or when the picture is rejected before recognition starts.
     */
    boolean mFinding = false;

    /**
     * One entry per face id reported by the tracker, cleared each time the preview starts; static,
     * so it belongs to the class rather than to one activity instance.
     */
    public static ArrayList<RecFace> recFaceArrayList = new ArrayList<>();

    Timer mDelayStartTimer;
    Timer mNoiseMonTimer;
    Timer mIsAlertedTimer;
    Timer mRecFacesTimer = new Timer();
    /**
     * Seconds left before the noise monitor starts, decremented once per tick by DelayStart.
     */
    int mDelayStart;
    /**
     * Loudest amplitude seen since the last arming, shown next to the current level; switchCam
     * resets it to 0.
     */
    double mMaxNoiseLevel;

    private ImageButton ibStart;
    TextView tvStatus;

    private CameraSourcePreview mPreview;
    private GraphicOverlay mGraphicOverlay;

    private CameraSource mCameraSource = null;

    /**
     * Single target file for an unrecognized face's photo, overwritten each time one is found.
     */
    File mFileFace;
    Face mFace;

    View dialogView;

    Persons persons;
    SomeMethods sm;
    Permissions permission;
    Preference preference;
    Alert alert;
    Log log;

    SoundMeter soundMeter;

    static {
        // Loads the library behind Native's methods when this class is initialized, before any of
        // them can be called from here.
        System.loadLibrary("native-lib");
    }


    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Keeps the screen on while this activity is shown; onPause stops the preview, so a screen
        // turning off would end watching.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        log = new Log(this);

        ibStart = findViewById(R.id.btStartCam);

        tvStatus = findViewById(R.id.tvStatus);

        mPreview = findViewById(R.id.preview);
        mGraphicOverlay = findViewById(R.id.faceOverlay);

		persons = new Persons(this);
		sm = new SomeMethods(this);
		preference = new Preference(this);
        alert = new Alert(this);

		soundMeter = new SoundMeter();

		mFileFace = sm.NewFile(C.STRING_FILE_FACE);

		String[] p = {Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA, Manifest.permission.SEND_SMS, Manifest.permission.RECORD_AUDIO};

        permission = new Permissions(this);

        // Starts only if every permission is already granted; otherwise onRequestPermissionsResult
        // does the same once all are granted. TimerRecFaces runs every C.DELAY (5 minutes), first
        // after the same delay.
        if (permission.AskPermission(p)) {
            mRecFacesTimer.schedule(new TimerRecFaces(), C.DELAY, C.DELAY);
			start();
        }
    }

    /**
     * Initializes the native models once, and only when CheckModules reports the model files
     * present; returns whether they are ready, which gates onStartCam.
     */
    public boolean start() {
        if(!mModelsInitialized) {
            Log.newLog("start");
			if (new CheckModules(this).isModulesPresent()) {
				mModelsInitialized = Native.jniInit(sm.localFileName(C.SHAPE_LANDMARKS),
						sm.localFileName(C.RECOGNITION_MODEL)); // Инициализация моделей машинного зрения
			}
		}
        return mModelsInitialized;
    }

    /**
     * Builds the detector and camera source but does not start the preview; startCameraSource does
     * that. Every new face id gets its own GraphicFaceTracker through the MultiProcessor factory.
     */
    private void createCameraSource(int facing) {
        FaceDetector detector = new FaceDetector.Builder(this)
                .setClassificationType(FaceDetector.ALL_CLASSIFICATIONS)
                .build();

        detector.setProcessor( new MultiProcessor.Builder<>(new GraphicFaceTrackerFactory()).build());

        // A detector that is not operational is still used; only a toast tells the user.
        if (!detector.isOperational()) {
            Toast.makeText(this, R.string.Not_yet_available, Toast.LENGTH_LONG).show();
        }

        mCameraSource = new CameraSource.Builder(this, detector)
                .setRequestedPreviewSize(Preference.getCamWidth(), Preference.getCamHeight())
                .setFacing(facing)
                .setRequestedFps(30.0f)
                .build();
    }

    /**
     * Toggles arming, but only after the models are ready.
     */
    public void onStartCam(View view) {
        if (start()) {
            switchCam();
        }
    }

    /**
     * Arms when no camera source exists and disarms otherwise. Arming creates the source and
     * starts the countdown but leaves the preview off; the preview starts only when the noise
     * monitor fires.
     */
    void switchCam() {
        Log.addLog("camera_switch");
	    if (mCameraSource == null) {
		    mMaxNoiseLevel = 0;
		    ibStart.setSelected(true);
		    createCameraSource(Preference.currentCam);
		    mDelayStartTimer = new Timer();
            // Minutes to seconds, e.g. delayStart 2 gives 120.
            mDelayStart = Preference.delayStart * 60;
            mDelayStartTimer.schedule(new DelayStart(), 1000, 1000);
	    } else {
		    // Cancelled first so a pending DelayStart tick or IsAlerted wait cannot start the noise
		    // monitor after the camera is off.
		    if (mDelayStartTimer != null) {
			    mDelayStartTimer.cancel();
                mDelayStartTimer = null;
		    }
		    if (mIsAlertedTimer != null) {
			    mIsAlertedTimer.cancel();
		    }
		    stopNoiseMonitor();
		    stopCam();
		    ibStart.setSelected(false);
	    }
    }

    public void onChangeCamera(View view) {
        // Only a running camera is switched.
        if (mCameraSource == null) {
            return;
        }
        int facing = mCameraSource.getCameraFacing();
        // XOR with 1 swaps CameraSource's back (0) and front (1) facing values; the choice is
        // saved so later arming uses the same camera.
        facing = facing ^ 1;

        // The old source is released before one is built for the other camera.
        stopCam();
        Preference.currentCam = facing;
        preference.save();
        createCameraSource(facing);
        // Unlike arming, this starts the preview right away.
        startCameraSource();
    }

    public void onAddPerson(View view) {
        // Stops the preview while the picker is open; onResume restarts it if a camera source
        // exists.
        mPreview.stop();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        // The request code is matched in onActivityResult.
        startActivityForResult(intent, C.GALLERY_REQUEST);
    }

    public void onDeletePerson(View view) {
        // With no stored persons no dialog is shown; the list index equals the position in
        // personArray that deletePerson removes.
        if (persons.personArray.length() > 0) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.select_name))
                    .setItems(persons.getListPersons(false), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            persons.deletePerson(which);
                        }
                    })
                    .show();
        }
    }

    public void onPreferences(View view) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.preferencesFrame, new FragmentPreference());
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void onAlertPreferences(View view) {
        FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.preferencesFrame, new FragmentAlertPreference());
        transaction.addToBackStack(null);
        transaction.commit();
    }

	/**
	 * Packs the face into [id, x, y, width, height] for native code and rejects faces with a
	 * negative corner or a side under 40 pixels. Returns true only when a background recognition
	 * was started; callers treat false as no usable face. Example: a face at (-3, 10) is rejected,
	 * while one at (5, 10) sized 60x70 is sent.
	 */
	boolean findFace(final Bitmap bitmap, Face face, final boolean addPerson) {
	    Log.addLog("findFace1");
		final int[] rect = new int[5];
		rect[0] = face.getId();
		rect[1] = (int) face.getPosition().x;
		if (rect[1] < 0) { return false;}
		rect[2] = (int) face.getPosition().y;
        if (rect[2] < 0) { return false;}
		rect[3] = (int) face.getWidth();
		if (40 > rect[3]) { return false;}
		rect[4] = (int) face.getHeight();
        if (40 > rect[4]) { return false;}
        Log.addLog("findFace2");

		findFaceInBackground(bitmap, rect, addPerson);

		return true;
	}

	/**
	 * Extracts a descriptor natively off the UI thread and names it against the stored persons;
	 * status text and dialogs are handled in onPreExecute and onPostExecute on the UI thread.
	 */
	private void findFaceInBackground(final Bitmap bitmap, final int[] rect, final boolean addPerson) {
	    new AsyncTask<Void, Void, RecFace>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                tvStatus.setText(R.string.Recognizing);
            }

            @Override
            protected RecFace doInBackground(Void... voids) {
                // A null result skips naming; onPostExecute then only clears mFinding.
                RecFace recFace = Native.findFaces(bitmap, rect);
                if (recFace != null) {
	                Log.addLog("foundFace");
                    // The name is stored on the tracked entry for this id, so once a face is
                    // named, onUpdate stops taking pictures of it.
                    RecFace foundRecFace = findRecFaceByID(recFace.id);
				    if (foundRecFace != null) {
                        foundRecFace.Name = persons.findPerson(recFace.Descriptor);
					    recFace.Name = foundRecFace.Name;
                        if (foundRecFace.Name.equals(C.UNKNOWN)) { // Если есть данные для расспознавания и не расспознанно, то сохраняем фото.
                            try (FileOutputStream out = new FileOutputStream(mFileFace)) {
	                            Log.addLog("found_unknow");
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                out.flush();
                                out.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Makes the saved file visible to media apps.
                            MediaScannerConnection.scanFile(getApplicationContext(), new String[]{mFileFace.toString()}, null, null);
                        }
                    }

                }
                return recFace;
            }

            @Override
            protected void onPostExecute(final RecFace foundRecFace) {
                super.onPostExecute(foundRecFace);

                if (foundRecFace != null) { // Если удалось распознать и сохранить дискриптор.
                    tvStatus.setText(R.string.Finished);

                    if (addPerson) { // Если нужно добавить человека.
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.select_name))
                                .setItems(persons.getListPersons(true), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Entry 0 is the new-person item prepended by
                                        // getListPersons(true); every other entry is offset by
                                        // one, hence which - 1 below.
                                        if (which == 0) {
                                            // Kept in a field so the OK handler can read the typed
                                            // name.
                                            dialogView = getLayoutInflater().inflate(R.layout.dialog_edittext, null);
                                            new AlertDialog.Builder(MainActivity.this)
                                                    .setTitle(R.string.enter_name)
                                                    .setView(dialogView)
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            EditText body = dialogView.findViewById(R.id.edit_text);
                                                            persons.addPerson(body.getText().toString(), foundRecFace.Descriptor);
                                                        }
                                                    })
                                                    .show();
                                        } else {
                                            persons.setPerson(which - 1, foundRecFace.Descriptor);
                                        }
                                    }
                                })
                                .show();
                    } else { // Если нужно распознать человека.
                        if (foundRecFace.Name.equals(C.UNKNOWN)) { // Если распознавание не выполнено, то отправляем тревогу.
	                        Log.addLog("found_gray_alert");
	                        Bitmap grayBitmap = SomeMethods.toGrayscale(bitmap); // Преобразуем фото в чернобелое.
                            File file = new File(sm.createDateFileName());
                            // The alert is raised only if the grayscale photo was written without
                            // an IOException.
                            try (FileOutputStream stream = new FileOutputStream(file)) {
                                grayBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                                stream.flush();
                                stream.close();
	                            alert.alert();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } else { // Если удалось распознать человека.
	                        Log.addLog("found_recognized");
	                        // A known person disarms: the pending IsAlerted wait and the noise
	                        // monitor stop first, then switchCam releases the camera because
	                        // mCameraSource is still set.
	                        if (mIsAlertedTimer != null) {
	                            mIsAlertedTimer.cancel();
	                            mIsAlertedTimer.purge();
	                        }
                            stopNoiseMonitor();
                            tvStatus.setText(C.RECOGNIZED + foundRecFace.Name);
	                        alert.stop();
	                        switchCam();
                        }
                    }
                }
	            // Cleared on every outcome, including a null result, so the next onUpdate may try
	            // again.
	            mFinding = false;
            }
        }.execute();

    }

    /**
     * Shows the Play Services error dialog but still tries to start. The list is cleared so ids
     * from an earlier session are not matched; with no camera source, nothing starts.
     */
    private void startCameraSource() {

        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
                getApplicationContext());
        if (code != ConnectionResult.SUCCESS) {
            GoogleApiAvailability.getInstance().getErrorDialog(this, code, C.RC_HANDLE_GMS).show();
        }

        if (mCameraSource != null) {
            recFaceArrayList.clear();
            mPreview.start(mCameraSource, mGraphicOverlay);
	        Log.addLog("camera_start");
        }
    }

    private class GraphicFaceTrackerFactory implements MultiProcessor.Factory<Face> {
        @Override
        public Tracker<Face> create(Face face) {
            return new GraphicFaceTracker(mGraphicOverlay);
        }
    }

    /**
     * Linear search over the shared list; returns the first entry with this id, or null when there
     * is none.
     */
    private RecFace findRecFaceByID(int id) {
        RecFace foundRecFace = null;

        for (int i=0; i < recFaceArrayList.size(); i++) {
            foundRecFace = recFaceArrayList.get(i);
            if (foundRecFace.id == id) {
                return foundRecFace;
            }
        }
        return null;
    }

    /**
     * One tracker and one overlay graphic per tracked face id, created by
     * GraphicFaceTrackerFactory.
     */
    private class GraphicFaceTracker extends Tracker<Face> {
        private GraphicOverlay mOverlay;
        private FaceGraphic mFaceGraphic;

        GraphicFaceTracker(GraphicOverlay overlay) {
            mOverlay = overlay;
            mFaceGraphic = new FaceGraphic(overlay);
        }

        @Override
        public void onNewItem(int id, Face item) {
	        // Adds an entry for the new face id, stamped with the current time, which onUpdate
	        // later looks up.
	        Log.addLog("on_new_item");
            mFaceGraphic.setId(id);
            mFace = item;
	        RecFace recFace = new RecFace();
	        recFace.id = id;
	        recFace.Time = System.currentTimeMillis();
	        recFaceArrayList.add(recFace);
        }

        @Override
        public void onUpdate(Detector.Detections<Face> detectionResults, Face face) {
	        // Re-added on each update because onMissing removes it.
	        mOverlay.add(mFaceGraphic);
            mFaceGraphic.updateFace(face);

	        // Faces partly off frame or shorter than 40 pixels are drawn but not recognized;
	        // findFace applies the same limits plus a width check.
	        if (face.getPosition().x < 0 || face.getPosition().y < 0 || face.getHeight() < 40) {
		        return;
	        }

	        final RecFace recFace = findRecFaceByID(face.getId());
            if (recFace != null) {
	            Log.addLog("on_update");
                // A picture is taken only when no recognition is running and the face is still
                // unnamed or unknown, so unknown faces are retried on later updates.
                if (!mFinding && (recFace.Name.equals("") || recFace.Name.equals(C.UNKNOWN))) {
                    mFinding = true;

                    mFace = face;
				    Log.addLog("on_update_take_picture");
                    mCameraSource.takePicture(null, new CameraSource.PictureCallback() {
	                    @Override
                        public void onPictureTaken(byte[] data) {
                            int orientation = SomeMethods.getOrientation(data);
                            Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);
                            // Scaled to the preview width, the frame size the face coordinates
                            // refer to.
                            Bitmap bitmapResized = SomeMethods.resizeImage(bitmapPicture, mCameraSource.getPreviewSize().getWidth());
                            bitmapResized = SomeMethods.rotateBitmap(bitmapResized, orientation);
                            // A picture that could not be rotated, or a rejected face, releases
                            // mFinding for the next update. The face is the one the picture was
                            // taken for, even if a new face has arrived since.
                            if (bitmapResized == null || !findFace(bitmapResized, face, false)) {
                                mFinding = false;
                            }
                        }

                    });
                }
	            // Refreshed on every qualifying update, whether or not a picture was taken.
	            recFace.Time = System.currentTimeMillis();
	            mFaceGraphic.setName(recFace.Name);
            }
        }

        /**
         * Hide the graphic when the corresponding face was not detected.  This can happen for
         * intermediate frames temporarily (e.g., if the face was momentarily blocked from
         * view).
         */
        @Override
        public void onMissing(Detector.Detections<Face> detectionResults) {
            mOverlay.remove(mFaceGraphic);
        }

        /**
         * Called when the face is assumed to be gone for good. Remove the graphic annotation from
         * the overlay.
         */
        @Override
        public void onDone() {
            mOverlay.remove(mFaceGraphic);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only a successful gallery pick is handled; other results do nothing.
		if(requestCode == C.GALLERY_REQUEST  && resultCode == RESULT_OK){
			Uri selectedImage = data.getData();
			int orientation = SomeMethods.getOrientation(this, selectedImage);
			Bitmap bitmap = null;
			try {
				bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Scaled to 800 pixels wide and rotated by the orientation read from the image before
			// detection.
			bitmap = SomeMethods.resizeImage(bitmap, 800);
			bitmap = SomeMethods.rotateBitmap(bitmap, orientation);

			// A separate detector in accurate mode, keeping only the most prominent face, handles
			// the still picture and is released afterwards.
			FaceDetector detector = new FaceDetector.Builder(this)
					.setMode(FaceDetector.ACCURATE_MODE)
					.setProminentFaceOnly(true)
					.build();
			Frame frame = new Frame.Builder().setBitmap(bitmap).build();
			SparseArray<Face> faces = detector.detect(frame);
			// Exactly one face is required; zero or several only show a toast, and a face rejected
			// by findFace's limits is also reported as no face.
			if (faces.size() == 0 ) {
				Toast.makeText(this, R.string.No_faces_found, Toast.LENGTH_LONG).show();
			} else if (faces.size() > 1) {
				Toast.makeText(this, R.string.Too_many_faces_found, Toast.LENGTH_LONG).show();
			} else {
				// With addPerson true, a result leads to the name dialog instead of an alert.
				if (!findFace(bitmap, faces.get(faces.keyAt(0)), true)) {
					Toast.makeText(this, R.string.No_faces_found, Toast.LENGTH_LONG).show();
				}
			}
			detector.release();
		}


	}

    @Override
    protected void onResume() {
        super.onResume();
        // Starts the preview only if a camera source exists, so resuming while disarmed shows
        // nothing.
        startCameraSource();
    }

    /**
     * Stops the camera.
     */
    @Override
    protected void onPause() {
        super.onPause();
        mPreview.stop();
    }

    /**
     * Disarms while armed: switchCam stops the countdown, the IsAlerted wait and the noise monitor
     * with its microphone, and releases the resources associated with the camera source, the
     * associated detectors, and the rest of the processing pipeline.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mRecFacesTimer.cancel();
        if (mCameraSource != null) {
            switchCam();
        }
    }

    /**
     * Releases the source and sets it to null, which switchCam and onChangeCamera read as not
     * armed.
     */
    private void stopCam() {
	    Log.addLog("camera_stop");
        if (mCameraSource != null) {
            mCameraSource.stop();
            mCameraSource.release();
	        mCameraSource = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // If any permission is denied, the whole set is requested again, once, unless the user
        // chose not to be asked again. start() runs only when all are granted.
        if (requestCode == RC_HANDLE_READ_WRITE_PERMISSION) {
            boolean allGranted = true;
            boolean ask = false;

            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    ask |= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                    allGranted = false;
                }
            }
            if (ask) {
                ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_READ_WRITE_PERMISSION);
            }
            if (allGranted) {
                // Same startup as in onCreate when the permissions were already granted.
                mRecFacesTimer.schedule(new TimerRecFaces(), C.DELAY, C.DELAY);
                start();
            }

        }
    }

	/**
	 * Any running monitor is stopped first, so two timers never poll at once.
	 */
	private void startNoiseMonitor() {
		Log.addLog("start_noise_monitor");
		stopNoiseMonitor();
		mNoiseMonTimer = new Timer();
		mNoiseMonTimer.schedule(new NoiseMon(), 200, 200);
	}

	/**
	 * A null timer means the monitor is off, so repeated calls do nothing; the timer is nulled so
	 * queued NoiseMon ticks see the monitor as stopped.
	 */
	private void stopNoiseMonitor() {
		Log.addLog("stop_noise_monitor");
		if (mNoiseMonTimer != null) {
			mNoiseMonTimer.cancel();
			mNoiseMonTimer.purge();
            mNoiseMonTimer = null;
            soundMeter.stop();
		}
	}

	/**
	 * Polls every 200 ms on the UI thread. Example with noiseLevel 300: readings of 120 then 350
	 * raise the max to 350, and at 350 polling stops, the preview starts and IsAlerted is
	 * scheduled.
	 */
	class NoiseMon extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A tick still queued when the monitor stopped does nothing, so it cannot
					// start the preview or another IsAlerted wait.
					if (mNoiseMonTimer == null) {
						return;
					}
					soundMeter.start();

					double currentNoiseLevel = soundMeter.getAmplitude();

					// Zero readings leave the display and the max untouched.
					if(currentNoiseLevel > 0) {
						if (currentNoiseLevel > mMaxNoiseLevel) {
							mMaxNoiseLevel = currentNoiseLevel;
						}
						if (currentNoiseLevel > 200) {
							Log.addLog("noise: " + currentNoiseLevel);
						}
						tvStatus.setText(currentNoiseLevel + ", max: " + mMaxNoiseLevel);
					}

					if (currentNoiseLevel > Preference.noiseLevel) {
						stopNoiseMonitor();
                        startCameraSource();

                        mIsAlertedTimer = new Timer();
                        // Minutes to milliseconds, e.g. delayStop 3 gives 180000 ms.
                        mIsAlertedTimer.schedule(new IsAlerted(), Preference.delayStop * 60 * 1000);
					}
				}
			});
		}
	}

	/**
	 * After the post-noise wait, goes back to listening only when Alert.alert_time is 0; otherwise
	 * the preview keeps running and nothing reschedules this check.
	 */
	class IsAlerted extends TimerTask {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (Alert.alert_time == 0) {
						mPreview.stop();
						soundMeter.start();
						startNoiseMonitor();
					}
				}
			});
		}
	}

	/**
	 * Counts down once per second: from 60, tick 60 shows 0, and tick 61 reaches -1, cancels the
	 * countdown and starts the monitor, about 61 seconds after arming.
	 */
	class DelayStart extends TimerTask {
        @Override
        public void run() {
	        runOnUiThread(new Runnable() {
		        @Override
		        public void run() {
		        	mDelayStart--;
			        if (mDelayStart < 0) {
				        mDelayStartTimer.cancel();
				        mDelayStartTimer = null;
				        startNoiseMonitor();
			        }
			        tvStatus.setText(String.valueOf(mDelayStart));
		        }
	        });
        }
    }


}
