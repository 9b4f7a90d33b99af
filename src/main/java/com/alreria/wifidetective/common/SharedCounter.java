/*
 * Holds one public static int that any class can read or write.
 */
package com.alreria.wifidetective.common;

public class SharedCounter {
    public static int networksRefreshTime = 0;
}
