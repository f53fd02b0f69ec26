// Stand-in for ZBar's Config (ZBar's native library can't load here): the settings BarcodeScanner uses.
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 1;
    public static final int X_DENSITY = 2;
    public static final int Y_DENSITY = 3;
}
