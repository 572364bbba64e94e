package com.evveto.smoothplayer.gesture;

class MathUtils {
    /**
     * The value fraction of the way from from to to: 0 gives from, 1 gives to.
     */
    static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }
}
