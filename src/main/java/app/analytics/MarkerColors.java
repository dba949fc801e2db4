/*
 * Named opaque marker colors built with Color.rgb as ARGB ints; extending Color also makes Color's
 * own constants reachable through this class.
 */
package app.analytics;

import android.graphics.Color;

public abstract class MarkerColors extends Color {
	public static final int ORANGE = Color.rgb(255, 140, 0);
	public static final int PINK = Color.rgb(255, 183, 197);
	public static final int BROWN = Color.rgb(159,  129, 112);
	public static final int TEAL = Color.rgb(0, 128, 128);
	public static final int GREEN = Color.rgb(136, 209, 118); 
	public static final int YELLOW = Color.rgb(248, 222, 126);
}
