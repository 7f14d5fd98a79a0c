package com.ss.android.common.imagezoom.easing;

public class Cubic
{
    public static float easeOut(float time, final float start, final float change, final float duration)
    {
        // Substitutes t = time/duration - 1, so the result runs from start at time 0 to change +
        // start at time == duration.
        return change * ((time = time / duration - 1) * time * time + 1) + start;
    }
}
