/*
 * Holds a coordinate as latitude and longitude in millionths of a degree, built from degrees,
 * LatLng or Location, and measures distance through Location.distanceBetween after converting back
 * to degrees.
 */
package app.analytics;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

public class MicroGeoPoint {
	int latMicro;
	int lngMicro;
	
	public MicroGeoPoint(double lat, double lng) {
		// The cast truncates toward zero, so 37.1234567 becomes 37123456 and -122.0000009 becomes
		// -122000000; anything finer than a millionth is dropped.
		this.latMicro = (int) (lat * 1e6);
		this.lngMicro = (int) (lng * 1e6);		
	}
	
	public MicroGeoPoint(int latMicro, int lngMicro) {
		this.latMicro = latMicro;
		this.lngMicro = lngMicro;
	}

	public MicroGeoPoint(LatLng latLng) {
		this.latMicro = (int) (latLng.latitude * 1E6);
		this.lngMicro = (int) (latLng.longitude * 1E6);		
	}

    public MicroGeoPoint(Location loc) {
        this.latMicro = (int) (loc.getLatitude() * 1E6);
        this.lngMicro = (int) (loc.getLongitude() * 1E6);
    }
	
	/**
	 * Both points pass through the micro form, so the distance uses coordinates already truncated
	 * to millionths.
	 */
	public static float distanceMeters(LatLng position, LatLng destination) {
		MicroGeoPoint p1 = new MicroGeoPoint(position.latitude, position.longitude);
		MicroGeoPoint p2 = new MicroGeoPoint(destination.latitude, destination.longitude);
		return p1.distanceTo(p2);
	}

	public float distanceTo(MicroGeoPoint p) {
		// distanceBetween puts the meters in slot 0 and bearings in the later slots, so only the
		// first slot is returned.
		float[] distance = new float[3];		
		Location.distanceBetween(this.getLatitude(), this.getLongitude(), p.getLatitude(), p.getLongitude(), distance);
	    return distance[0];
	}
	
    public double getLatitude() {
        return ((double) this.latMicro) / 1e6;
    }

    public int getLatMicro() {
        return this.latMicro;
    }
   
    public double getLongitude() {
        return ((double) this.lngMicro) / 1e6;
    }

    public int getLngMicro() {
        return this.lngMicro;
    }

    public boolean isNear(MicroGeoPoint p2) {
        double lat1 = this.getLatitude();
        double lng1 = this.getLongitude();
        double lat2 = p2.getLatitude();
        double lng2 = p2.getLongitude();

        // 0.00001 degrees is 10 micro-units, so points 9 units apart on both axes count as near,
        // while 11 apart on either axis do not.
        if(Math.abs(lat1 - lat2) < 0.00001 &&
           Math.abs(lng1 - lng2) < 0.00001) {
            return true;
        }

        return false;
    }
}
