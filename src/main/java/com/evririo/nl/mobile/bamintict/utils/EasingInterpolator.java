/*
 * Maps an animation's linear time fraction onto one of ten easing curves, shaped by an in, out or
 * in-out type. getInterpolation snaps inputs near the ends to exactly 0 or 1, easing clamps the
 * value and picks the shape, and calcEase evaluates the curve on a value from 0 to 1.
 */
package com.evririo.nl.mobile.bamintict.utils;

import android.animation.TimeInterpolator;

public class EasingInterpolator implements TimeInterpolator
{

    public enum EaseType
    {
        IN,
        OUT,
        IN_OUT
    }

    public enum EaseCurve
    {
        QUAD,
        CUBIC,
        QUART,
        QUINT,
        EXPO,
        CIRC,
        SINE,
        BOUNCE,
        BACK,
        ELASTIC
    }

    private final EaseCurve curve;
    private final EaseType type;
    /**
     * Zero means the default of 1.5; only BACK and ELASTIC read it.
     */
    private final float strength;

    public EasingInterpolator(EaseCurve curve, EaseType type)
    {
        this(curve, type, 0.0f);
    }

    public EasingInterpolator(EaseCurve curve, EaseType type, float strength)
    {
        this.curve = curve;
        this.type = type;
        this.strength = strength;

    }

    @Override
    public float getInterpolation(float input)
    {
        // The snap also makes EXPO start at 0, where calcEase alone gives 2 to the power -8.
        return input > .999f ? 1 : input < .001f ? 0 : (float) easing(input, type, curve, strength);
    }

    private double easing(double val, EaseType type, EaseCurve curve, double strength)
    {
        double easingStrength = 1.5;
        if (val >= 1)
        {
            val = 1;
        } else if (val <= 0)
        {
            val = 0;
        }
        if (strength != 0.0)
        {
            easingStrength = strength;
        }

        switch (type)
        {
            case IN:
                return calcEase(val, curve, easingStrength);
            case OUT:
                // OUT reflects the curve through the point (0.5, 0.5).
                return 1 - calcEase(1 - val, curve, easingStrength);
            // Each half runs the whole curve at double speed: QUAD at 0.25 gives 0.5 squared over
            // 2, 0.125, and at 0.75 gives 0.875.
            case IN_OUT:
            default:
                return (
                        val <= .5
                                ?
                                calcEase(val * 2, curve, easingStrength) / 2
                                :
                                1 - calcEase((1 - val) * 2, curve, easingStrength) / 2
                );
        }
    }

    private double calcEase(double val, EaseCurve curve, double strength)
    {
        switch (curve)
        {

            case QUAD:
                return Math.pow(val, 2);
            case CUBIC:
                return Math.pow(val, 3);
            case QUART:
                return Math.pow(val, 4);
            case QUINT:
                return Math.pow(val, 5);
            case EXPO:
                return Math.pow(2, 8 * (val - 1));
            case CIRC:
                return 1 - Math.sin(Math.acos(val));
            case BACK:
                // With the default strength 1.5 this dips below zero, e.g. -0.0625 at 0.5.
                return Math.pow(val, 2) * ((strength + 1) * val - strength);
            case BOUNCE:
                // Thresholds fall 7/11, 3/11, 1/11, then 0, so for input clamped to 0..1 the loop
                // returns by its fourth pass; 0.5 returns 0.234375.
                for (double a = 0, b = 1; ; a += b, b /= 2)
                {
                    if (val >= (7 - 4 * a) / 11)
                    {
                        return -Math.pow((11 - 6 * a - 11 * val) / 4, 2) + b * b;
                    }
                }
            case ELASTIC:
                return Math.pow(2, 10 * (val - 1)) * Math.cos(20 * Math.PI * strength * (val - 1) / 3);
            case SINE:
                return 1 - Math.sin((1 - val) * Math.PI / 2);
        }
        return val;
    }

}
