/*
 * Starts a block or an existing continuation through i_2. Building the continuation and the start
 * call both run inside a try. If either throws, resumeWithException calls completion.f with the
 * throwable wrapped by n_2.a and m_2.a, then rethrows it to the caller undeclared.
 */
package coroutine;

import ca.i_2;

import g9.m_2;
import g9.n_2;
import g9.s_2;

import i9.d_2;

import j9.b_2;

import r9.l_2;
import r9.p_2;

public abstract class StartCoroutinesKt {
  /**
   * A throw from b_2.a, b_2.b or i_2.b reaches resumeWithException.
   */
  public static final void startCoroutineCancellable(p_2 block, Object receiver, d_2 completion, l_2 onCancellation) {
    try {
      d_2 probeCompletion = b_2.b(b_2.a(block, receiver, completion));
      i_2.b(probeCompletion, m_2.a(s_2.a), onCancellation);
    } catch (Throwable t) {
      resumeWithException(completion, t);
    }
  }

  // Bit 4 of the mask marks onCancellation as omitted.
  public static void startCoroutineCancellable$default(p_2 block, Object receiver, d_2 completion, l_2 onCancellation, int mask, Object handler) {
    if ((mask & 4) != 0) {
      onCancellation = null;
    }
    startCoroutineCancellable(block, receiver, completion, onCancellation);
  }

  /**
   * Gives the failure to completion first and then rethrows it, so this method never returns
   * normally.
   */
  private static final void resumeWithException(d_2 completion, Throwable exception) {
    completion.f(m_2.a(n_2.a(exception)));
    throw sneakyThrow(exception);
  }

  /**
   * Same pattern as startCoroutineCancellable, but it starts the given continuation and passes
   * null where that method passes onCancellation.
   */
  public static final void startCoroutineCatching(d_2 continuation, d_2 completion) {
    try {
      d_2 probeCompletion = b_2.b(continuation);
      i_2.c(probeCompletion, m_2.a(s_2.a), null, 2, null);
    } catch (Throwable t) {
      resumeWithException(completion, t);
    }
  }

  // Rethrows any throwable without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
