/*
 * Holds constant name, vendor and version strings describing this library.
 */
package com.torsavio.partial;

public class LibInfo
{
    public static final String Name = "Example AppGlobalLib";
    public static final String Vendor = "Example Corp.";
    public static final String Version = "1.2019.0704.01";
}
