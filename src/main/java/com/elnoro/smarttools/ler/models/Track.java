package com.elnoro.smarttools.ler.models;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One recorded ler track. timeElapsed is an "HH:MM:SS" text, distances and altitudes are in metres,
 * maxSpeed is in m/s, arrPoints holds the route (see JsonUtils) and arrPins a JSON array of
 * {lat, lng, altitude, name} pins.
 */
@Table(name = "Tracks")
public class Track extends Model {
    @Column(name = "Name")
    public String name;

    @Column(name = "TimeElapsed")
    public String timeElapsed;

    @Column(name = "ElapsedTimeInMilliSeconds")
    public long elapsedTimeInMilliSeconds;

    @Column(name = "DistanceInMeters")
    public double distanceInMeters;

    @Column(name = "MaxSpeed")
    public double maxSpeed;

    @Column(name = "MinAltitude")
    public double minAltitude;

    @Column(name = "MaxAltitude")
    public double maxAltitude;

    @Column(name = "ArrPoints")
    public String arrPoints;

    @Column(name = "ArrPins")
    public String arrPins;
}
