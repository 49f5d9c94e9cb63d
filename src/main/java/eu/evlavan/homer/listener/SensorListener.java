package eu.evlavan.homer.listener;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import eu.evlavan.homer.PanelManager;

/**
 * Feeds accelerometer readings to the PanelManager while resumed: the z component of the
 * normalised gravity vector and the side the phone leans to (+1 right edge down, -1 left).
 */
public class SensorListener implements SensorEventListener {

    private final SensorManager sensorManager;
    private PanelManager panelManager;
    private float lastSign = 1;

    public SensorListener(Activity activity) {
        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
    }

    public void setPanelManager(PanelManager panelManager) {
        this.panelManager = panelManager;
    }

    public void resume() {
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
    }

    public void pause() {
        sensorManager.unregisterListener(this);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length == 0 || panelManager == null)
            return;
        // A level phone keeps the side it last leaned to.
        if (x != 0)
            lastSign = x < 0 ? 1 : -1;
        panelManager.onAcceleration((float) (z / length), lastSign);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
