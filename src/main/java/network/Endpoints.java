package network;

import app.cymemex.CymeMexConstants;

/**
 * Server endpoints. CROWD_SALE_URL is the url key of crowd-sale markers (CrowdSale.toMarker appends
 * ?lat=…&lng=…): CymeMexConstants.url, by which the details screen knows a crowd-source sale.
 */
public final class Endpoints {
    public static final String CROWD_SALE_URL = CymeMexConstants.url;
}
