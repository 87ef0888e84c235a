package com.example.myapp;

/**
 * App-wide performance switches. With reducedQuality set, media is prepared at the lower quality
 * even where the device and connection would allow more.
 */
public class PerformanceSettings {
    public static boolean reducedQuality = false;
}
