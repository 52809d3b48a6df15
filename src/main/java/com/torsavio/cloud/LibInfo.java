/*
 * Holds the library's constant name, vendor and version strings.
 */
package com.torsavio.cloud;

public class LibInfo {
    public static final String Name = "Mars Cloud Lib";
    public static final String Vendor = "Example Vendor Inc.";
    public static final String Version = "1.2019.0704.01";
}
