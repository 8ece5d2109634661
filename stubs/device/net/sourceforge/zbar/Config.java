// Stand-in for ZBar's Config (its native library can't load here): the settings the app names.
package net.sourceforge.zbar;

public class Config {
	public static final int X_DENSITY = 256;
	public static final int Y_DENSITY = 257;
}
