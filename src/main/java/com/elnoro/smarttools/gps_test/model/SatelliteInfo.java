package com.elnoro.smarttools.gps_test.model;

/** One satellite of a GNSS status, as the sky plot draws it. */
public class SatelliteInfo {
    public int type;
    public float snr;
    public boolean isFixed;
    public int number;
    public float azimuth;
    public float elevationDegrees;
}
