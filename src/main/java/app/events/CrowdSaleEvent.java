package app.events;

import app.sales.CrowdSale;

/** Posted when the user's own crowd-source sale has been published. */
public class CrowdSaleEvent {
    public final CrowdSale sale;

    public CrowdSaleEvent(CrowdSale sale) {
        this.sale = sale;
    }
}
