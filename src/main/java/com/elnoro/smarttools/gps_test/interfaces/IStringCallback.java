/*
 * Contract for a callback that receives one string result.
 */
package com.elnoro.smarttools.gps_test.interfaces;

public interface IStringCallback
{
    void execute(String result);
}
