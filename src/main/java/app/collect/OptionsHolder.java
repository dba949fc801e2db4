/*
 * An Options implementation that declares no members of its own.
 */
package app.collect;

import location.Options;

public final class OptionsHolder implements Options {
}
