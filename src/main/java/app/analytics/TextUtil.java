package app.analytics;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class TextUtil {
	
	public static ArrayList decodePolyline(String encoded) {
		  ArrayList path = new ArrayList();
		  int len = encoded.length();
		  int index = 0;
		  int lat = 0;
		  int lng = 0;
		  int x10 = 10;
		  // Each vertex holds two values: each character is offset by 63 and carries 5 bits, the
		  // 0x20 bit means more chunks follow, and the values are deltas from the previous vertex.
		  while (index < len) {
		    int b;
		    int shift = 0;
		    int result = 0;
		    do {
		      b = encoded.charAt(index++) - 63;
		      result |= (b & 0x1f) << shift;
		      shift += 5;
		    } while (b >= 0x20);
		    // The low bit carries the sign: a result of 5 gives ~2, which is -3, while 4 gives 2.
		    int dlat = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
		    lat += dlat;

		    shift = 0;
		    result = 0;
		    do {
		      b = encoded.charAt(index++) - 63;
		      result |= (b & 0x1f) << shift;
		      shift += 5;
		    } while (b >= 0x20);
		    int dlng = (((result & 1) != 0 ? ~(result >> 1) : (result >> 1)));
		    lng += dlng;
		    
		    // Polyline values are in hundred-thousandths of a degree, so multiplying by 10 gives
		    // the millionths MicroGeoPoint stores.
		    int latMicro = x10*lat;
		    int lngMicro = x10*lng;
		    MicroGeoPoint p = new MicroGeoPoint(latMicro, lngMicro);
		    path.add(p);
		  }
		  
		  return path;
	}

    public static String extractHost(String urlString) throws URISyntaxException {
        URI uri = new URI(urlString);
        String domain = uri.getHost();
        // A string without a scheme, such as a bare path, parses with a null host, which is
        // reported as a syntax error instead.
        if (domain == null) throw new URISyntaxException(urlString, "no host");
        return domain.startsWith("www.") ? domain.substring(4) : domain;
    }

    public static boolean containsAddress(String str) {
        // Matches a word character, then 2 to 40 further characters, then a whole street-type word
        // such as st or blvd, ignoring case.
        String regex = "(?i)\\w.{2,40}\\b(drive|dr|avenue|ave|road|rd|street|st|lane|ln|court|ct|circle|cir|loop|point|way|boulevard|blvd|trail|tr|parkway|pkwy)\\b";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(str.toLowerCase());
        //Check for matching addresses with street type codes like St. Rd., etc.
        if (matcher.find()) {
            String address = matcher.group(0);
            "possible address ".concat(address);
            return true;
        }
        return false;
    }
}
