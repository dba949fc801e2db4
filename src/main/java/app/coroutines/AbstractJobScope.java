package app.coroutines;

import aa.k0_2;
import aa.p1_2;

import s9.g_2;

public abstract class AbstractJobScope extends p1_2 implements k0_2 {
    /**
     * marker is ignored; this only delegates to the private no-argument constructor.
     */
    public AbstractJobScope(g_2 marker) {
        this();
    }

    private AbstractJobScope() {
    }
}
