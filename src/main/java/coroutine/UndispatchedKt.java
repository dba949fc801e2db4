/*
 * Calls a two-argument block directly and passes its outcome on. startCoroutineUndispatched wraps
 * the continuation with g_2.a and calls the block around a save and restore through e0_2. It then
 * resumes the wrapper with the result or the wrapped error, unless the result equals b_2.c().
 * undispatchedResult sends the block's outcome through delivery.O. It returns b_2.c() when the
 * block returns that value or when O yields m1_2.b, rethrows the throwable held by an s_2, and
 * otherwise returns m1_2.h of O's result.
 */
package coroutine;

import aa.m1_2;
import aa.s_2;

import ca.e0_2;
import ca.z_2;

import g9.m_2;
import g9.n_2;

import i9.d_2;

import j9.b_2;

import k9.g_2;

import r9.p_2;

import s9.t_2;

public abstract class UndispatchedKt {
  public static final void startCoroutineUndispatched(p_2 block, Object receiver, d_2 continuation) {
    d_2 coroutine = g_2.a(continuation);
    Object result;
    try {
      i9.g_2 context = continuation.getContext();
      // The value returned here is put back by e0_2.a in the finally, whether the block returns or
      // throws.
      Object oldValue = e0_2.c(context, null);
      try {
        result = ((p_2) t_2.b(block, 2)).e(receiver, coroutine);
      } finally {
        e0_2.a(context, oldValue);
      }
    } catch (Throwable e) {
      // Any throw, including one from e0_2.a, resumes the wrapper with the wrapped error and
      // returns early.
      coroutine.f(m_2.a(n_2.a(e)));
      return;
    }
    // Resume directly unless the block suspended.
    if (result != b_2.c()) {
      coroutine.f(m_2.a(result));
    }
  }

  public static final Object undispatchedResult(z_2 delivery, Object receiver, p_2 block) {
    Object result;
    try {
      result = ((p_2) t_2.b(block, 2)).e(receiver, delivery);
    } catch (Throwable e) {
      // A throw becomes an s_2 result, so it goes through delivery.O just like a normal value.
      result = new s_2(e, false, 2, null);
    }
    if (result == b_2.c()) {
      return b_2.c();
    }
    Object deliverResult = delivery.O(result);
    if (deliverResult == m1_2.b) {
      return b_2.c();
    }
    if (deliverResult instanceof s_2) {
      // Rethrows the throwable held in field a, undeclared.
      throw sneakyThrow(((s_2) deliverResult).a);
    }
    return m1_2.h(deliverResult);
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
