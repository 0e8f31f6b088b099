/*
 * Callback for per-axis acceleration changes and detected shake force.
 */
package com.belteria.qifteli.common;

public interface AccelerometerListener {

    public void onAccelerationChanged(float x, float y, float z);

    public void onShake(float force);

}
