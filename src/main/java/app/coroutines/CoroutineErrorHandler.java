/*
 * Passes z_2.a to the i9.a_2 constructor and implements z_2; D0 ignores the context and throwable
 * it receives.
 */
package app.coroutines;

import aa.z_2;

import i9.g_2;

public final class CoroutineErrorHandler extends
        i9.a_2 implements z_2 {
    private volatile Object _preHandler;

    public CoroutineErrorHandler() {
        super(z_2.a);
        _preHandler = this;
    }

    @Override
    public void D0(g_2 ctx, Throwable throwable ) {

    }

}
