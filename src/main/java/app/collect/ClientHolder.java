/*
 * Keeps no state; the constructor accepts an ApiClient and stores nothing from it.
 */
package app.collect;

import client.ApiClient;

public final class ClientHolder {
    public ClientHolder(ApiClient client) {
    }
}
