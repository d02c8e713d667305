/*
 * Follows the device's tilt through an OrientationEventListener and, according to the selected
 * sensor mode, either locks the screen to one fixed orientation or follows the sensor within an
 * allowed set of orientations. Each reading in degrees goes to orientationChanged, which
 * dispatches on currentSensorMode. In the sensor-following modes, updateCurrentOrientation sorts
 * the angle into one of four quadrants, and only a change of quadrant requests a new screen
 * orientation and notifies the registered listener. The public set methods switch the mode and
 * request a starting orientation, and the sensor listener runs only between onResume and onPause.
 */
package com.alrera.launcherpro;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.OrientationEventListener;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity that follows the device orientation sensor and restricts or fixes the screen
 * orientation according to the selected sensor mode.
 */
public class SensorOrientationActivity  extends AppCompatActivity {

    private static final String TAG = "SensorOrientation";

    /**
     * Starts as null, so the first reading that passes the mode filter always counts as a change.
     * The set methods never reset it, so after a mode switch a reading in the last recorded
     * quadrant requests nothing and sends no callback.
     */
    private CurrentOrientation mCurrentOrientation;
    /**
     * Until a set method is called, only portrait and reverse-portrait readings are acted on.
     */
    private SensorMode currentSensorMode = SensorMode.PORTRAIT_SENSOR;
    private OrientationEventListener mOrientationListener;
    private OrientationChangeListener mListener;

    enum SensorMode {
        ALL_SENSOR, PORTRAIT_SENSOR, PORTRAIT, LANDSCAPE, LANDSCAPE_SENSOR
    }

    enum CurrentOrientation {
        PORTRAIT, REVERSE_PORTRAIT, LANDSCAPE, REVERSE_LANDSCAPE
    }

    interface OrientationChangeListener {
        void onPortrait();
        void onReversePortrait();
        void onLandscape();
        void onReverseLandscape();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ORIENTATION_UNKNOWN is reported when the tilt can't be determined, for example with the
        // device lying flat, so those readings never reach the mode logic.
        mOrientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    orientationChanged(orientation);
                }
            }
        };
        mOrientationListener.enable();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops sensor callbacks while the activity is in the background; onResume turns them back
        // on.
        mOrientationListener.disable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mOrientationListener.enable();
    }

    /**
     * Requests a single fixed orientation rather than a sensor-driven one, so the screen stays put
     * until the next quadrant change requests another.
     */
    private void applyOrientation(CurrentOrientation orientation) {
        switch (orientation) {
            case PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.d(TAG, "Orientation set to PORTRAIT");
                break;
            case REVERSE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                Log.d(TAG, "Orientation set to REVERSE_PORTRAIT");
                break;
            case LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.d(TAG, "Orientation set to LANDSCAPE");
                break;
            case REVERSE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                Log.d(TAG, "Orientation set to REVERSE_LANDSCAPE");
                break;
        }
    }

    private void handleAllSensorModes(int orientation) {
        updateCurrentOrientation(orientation);
    }

    /**
     * Readings outside the allowed quadrants are ignored, so the screen keeps its last landscape
     * orientation when the device is held upright.
     */
    private void handleLandscapeSensorMode(int orientation) {
        if (isLandscape(orientation) || isReverseLandscape(orientation)) {
            updateCurrentOrientation(orientation);
        }
    }

    private void handlePortraitSensorMode(int orientation) {
        if (isPortrait(orientation) || isReversePortrait(orientation)) {
            updateCurrentOrientation(orientation);
        }
    }

    /**
     * The four ranges split 0 to 359 with no gaps: 0 to 45 and 315 to 359 are portrait, 46 to 134
     * reverse landscape, 135 to 225 reverse portrait and 226 to 314 landscape. For example, 270 is
     * landscape and 90 is reverse landscape, and the boundaries 45 and 315 count as portrait.
     */
    private boolean isLandscape(int orientation) {
        return (orientation > 225 && orientation < 315);
    }

    private boolean isPortrait(int orientation) {
        return orientation >= 315 || orientation <= 45;
    }

    private boolean isReverseLandscape(int orientation) {
        return (orientation > 45 && orientation < 135);
    }

    private boolean isReversePortrait(int orientation) {
        return orientation >= 135 && orientation <= 225;
    }

    /**
     * Reads mCurrentOrientation, so it must run after that field has been updated.
     */
    private void notifyListener() {
        if (mListener == null) {
            return;
        }
        switch (mCurrentOrientation) {
        	case PORTRAIT:
        		mListener.onPortrait();
        		break;
        	case REVERSE_PORTRAIT:
        		mListener.onReversePortrait();
        		break;
        	case LANDSCAPE:
        		mListener.onLandscape();
        		break;
        	case REVERSE_LANDSCAPE:
        		mListener.onReverseLandscape();
        		break;
        }
    }

    private void orientationChanged(int orientation) {
        switch (currentSensorMode) {
            case ALL_SENSOR:
                handleAllSensorModes(orientation);
                break;
            case LANDSCAPE_SENSOR:
                handleLandscapeSensorMode(orientation);
                break;
            case LANDSCAPE:
                // Fixed modes ignore the angle; the check avoids repeating the request on every
                // sensor reading.
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    Log.d(TAG, "Landscappe Mode Set");
                }
                break;
            case PORTRAIT_SENSOR:
                handlePortraitSensorMode(orientation);
                break;
            case PORTRAIT:
                if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    Log.d(TAG, "Portrait Mode Set");
                }
                break;
        }
    }

    /**
     * Because the ranges cover every valid angle, newOrientation is non-null for any reading from
     * 0 to 359.
     */
    private void updateCurrentOrientation(int orientation) {
    	CurrentOrientation newOrientation = null;

    	if (isPortrait(orientation)) {
    		newOrientation = CurrentOrientation.PORTRAIT;
    	} else if (isReversePortrait(orientation)) {
    		newOrientation = CurrentOrientation.REVERSE_PORTRAIT;
    	} else if (isLandscape(orientation)) {
    		newOrientation = CurrentOrientation.LANDSCAPE;
    	} else if (isReverseLandscape(orientation)) {
    		newOrientation = CurrentOrientation.REVERSE_LANDSCAPE;
    	}

    	// Readings within one quadrant change nothing. For example, 10 followed by 350 are both
    	// portrait, so the second reading requests no new orientation and sends no callback.
    	if ((newOrientation != null) && (newOrientation != mCurrentOrientation)) {
    		mCurrentOrientation = newOrientation;
    		applyOrientation(newOrientation);
    		notifyListener();
        }
    }

    public void setAllSensorModes() {
        currentSensorMode = SensorMode.ALL_SENSOR;
        // This full-sensor request holds only until the next reading, when applyOrientation
        // replaces it with the fixed orientation for the detected quadrant.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        Log.d(TAG, "All Sensor Modes Set");
    }

    public void setLandscapeMode() {
        currentSensorMode = SensorMode.LANDSCAPE;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        Log.d(TAG, "setLandscapeMode");
    }

    public void setLandscapeSensorMode() {
        // The mode changes even when no new orientation is requested.
        currentSensorMode = SensorMode.LANDSCAPE_SENSOR;
        // Only switch when not already in one of the landscape orientations
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        Log.d(TAG, "Landscape Sensor Mode Set");
    }

    /**
     * Passing null stops the callbacks, because notifyListener returns early when no listener is
     * set.
     */
    public void setOrientationChangeListener(OrientationChangeListener listener) {
        mListener = listener;
    }

    public void setPortraitMode() {
        // With a fixed mode, orientationChanged keeps re-requesting portrait if something else
        // changes the requested orientation.
        currentSensorMode = SensorMode.PORTRAIT;
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        Log.d(TAG, "setPortraitMode");
    }

    public void setPortraitSensorMode() {
        currentSensorMode = SensorMode.PORTRAIT_SENSOR;
        // Only switch when not already in one of the portrait orientations
        if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        Log.d(TAG, "Portrait Sensor Mode Set");
    }
}
