// Stand-in for the Leonids particle library: draws no particles.
package com.plattysoft.leonids;

import android.app.Activity;
import android.view.View;

public class ParticleSystem {
    public ParticleSystem(Activity activity, int maxParticles, int drawableResId, long timeToLive) {
    }

    public ParticleSystem setSpeedRange(float speedMin, float speedMax) {
        return this;
    }

    /**
     * Does nothing, unlike Leonids, which emits particles from the emitter.
     */
    public void oneShot(View emitter, int numParticles) {
    }
}
