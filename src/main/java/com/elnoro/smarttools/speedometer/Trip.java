package com.elnoro.smarttools.speedometer;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * One saved speedometer trip. Times are "HH:MM:SS" texts, maxSpeed is in m/s and arrPoints holds
 * the route as a JSON array (see JsonUtils).
 */
@Table(name = "Trips")
public class Trip extends Model {
    @Column(name = "Name")
    public String name;

    @Column(name = "TimeElapsed")
    public String timeElapsed;

    @Column(name = "TimeTravel")
    public String timeTravel;

    @Column(name = "TimeStop")
    public String timeStop;

    @Column(name = "ElapsedTimeInMilliSeconds")
    public long elapsedTimeInMilliSeconds;

    @Column(name = "PausedTimeInMilliSeconds")
    public long pausedTimeInMilliSeconds;

    @Column(name = "DistanceInMeters")
    public double distanceInMeters;

    @Column(name = "MaxSpeed")
    public double maxSpeed;

    @Column(name = "ArrPoints")
    public String arrPoints;
}
