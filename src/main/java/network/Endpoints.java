package network;

/**
 * Server endpoints. CROWD_SALE_URL is the crowd-sale endpoint, MapState.getBaseUrl() + "/cymemex.php",
 * and is also the url key of crowd-sale markers (CrowdSale.toMarker appends ?lat=…&lng=…).
 */
public final class Endpoints {
    public static final String CROWD_SALE_URL = "https://app.example/cymemex.php";
}
