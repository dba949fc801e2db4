/*
 * Implementation of ApiCallbacks that adds no members of its own.
 */
package app.collect;

import z5.ApiCallbacks;

public final class NoOpApiCallbacks implements ApiCallbacks {
}
