package de.qualatra.essenundtrinken.components

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import org.jbox2d.common.Vec2

class BubbleSensorListener(val layout: BubbleViewLayout) : SensorEventListener {

    private var totalX: Float = 0f
    private var totalY: Float = 0f
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    private var listening = false
    private val damping: Float = 0.1f
    private val threshold: Float = 1f
    private val impulseFactor: Float = 0.1f

    private val sensorManager: SensorManager by lazy { layout.context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    private val accelerometer by lazy { sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) }

    /**
     * Activates the accelerometer for movement detection (per sensor manager).
     */
    fun startListening() {
        // Layout previews have no sensor service to register with.
        if (layout.isInEditMode) {
            return
        }
        // The flag keeps repeated start and stop calls from registering twice or unregistering a
        // listener that is not registered.
        if (!listening) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL)
            listening = true
        }
    }

    /**
     * Stops listening to the accelerometer for movement detection.
     */
    fun stopListening() {
        if (layout.isInEditMode) {
            return
        }
        if (listening) {
            sensorManager.unregisterListener(this, accelerometer)
            listening = false
        }
    }

    /**
     * Listens to the accelerometer and applies an impulse to the active bubbles once the damped movement exceeds the threshold.
     */
    override fun onSensorChanged(event: SensorEvent) {
        if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
            val newX = event.values[0]
            val newY = event.values[1]
            // Only changes between readings accumulate, and each event decays the total by 10%, so
            // a constant tilt settles to zero. A jump of 3 on x gives 2.7, which stays above the
            // threshold for ten readings.
            totalX += newX - lastX
            totalY += newY - lastY
            totalX *= (1 - damping)
            totalY *= (1 - damping)
            lastX = newX
            lastY = newY
            val movement = Vec2(totalX, totalY)
            if (movement.length() > threshold) {
                applySensorMovement()
            }
        }
    }

    fun applySensorMovement() {
        val acceleration = Vec2(-totalX, totalY)
        // Rejects NaN or infinite readings before they reach the bodies.
        if (!acceleration.isValid) {
            return
        }
        // iterate over all bodies and apply impulse
        for (bubble in layout.bubbles) {
            bubble.body?.let {
                if (!bubble.active) {
                    return@let
                }
                // apply impulse
                val m = impulseFactor * it.mass
                // The simulation thread steps the world under its lock.
                synchronized(it.world) { it.applyLinearImpulse(Vec2(m * acceleration.x, m * acceleration.y), it.position) }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

}
