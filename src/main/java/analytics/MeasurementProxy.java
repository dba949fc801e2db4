/*
 * Wraps one t2_2 instance and gives its calls readable names. Each public method forwards its
 * arguments unchanged to a single call on that instance and returns whatever that call returns.
 * Apart from the wrapped reference, the class keeps no state. The static create builds the
 * instance through t2_2.g and hands back the proxy that the instance's w() yields.
 */
package analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.t2_2;

import java.util.List;
import java.util.Map;

public class MeasurementProxy {

  /**
   * Set once in the constructor and never replaced; every method reads it.
   */
  private final t2_2 measurement;

  public MeasurementProxy(t2_2 measurement) {
    this.measurement = measurement;
  }


  /**
   * Returns what w() gives, not a MeasurementProxy built here, so whether the result wraps this
   * same instance depends on w().
   */
  public static MeasurementProxy create(Context context, String appId, String origin, String tag, Bundle bundle) {
    t2_2 instance = t2_2.g(context, appId, origin, tag, bundle);
    return instance.w();
  }

  public void beginTiming(String name) {
    measurement.z(name);
  }

  public void logEvent(String realOrigin, String name, Bundle params) {
    measurement.s(realOrigin, name, params);
  }

  public void removeEventListener(String name) {
    measurement.D(name);
  }

  public long getTimestamp() {
    return measurement.b();
  }

  public String getAppId() {
    return measurement.G();
  }

  public String getOrigin() {
    return measurement.H();
  }

  public List getUserProperties(String realOrigin, String name) {
    return measurement.h(realOrigin, name);
  }

  public String getCurrentScreenName() {
    return measurement.I();
  }

  public String getCurrentScreenClass() {
    return measurement.J();
  }

  public String getAppInstanceId() {
    return measurement.K();
  }

  public int countUserProperties(String realOrigin) {
    return measurement.a(realOrigin);
  }

  public Map getUserPropertiesMap(String realOrigin, String name, boolean includeInternal) {
    return measurement.i(realOrigin, name, includeInternal);
  }

  public void setConditionalUserProperty(String realOrigin, String name, Bundle conditionalUserProperty) {
    measurement.B(realOrigin, name, conditionalUserProperty);
  }

  public void setDefaultEventParameters(Bundle defaultEventParameters) {
    // Same call as getDefaultEventParameters but with false as the flag, and the Bundle it returns
    // is dropped.
    measurement.c(defaultEventParameters, false);
  }

  public Bundle getDefaultEventParameters(Bundle defaultEventParameters) {
    // Passes true as the flag and returns the Bundle that the call gives back.
    return measurement.c(defaultEventParameters, true);
  }

  public void clearConditionalUserProperty(Bundle conditionalUserProperty) {
    measurement.l(conditionalUserProperty);
  }

  public void setConsent(Bundle consent) {
    measurement.y(consent);
  }

  public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
    measurement.k(activity, screenName, screenClass);
  }

  public void setUserProperty(String realOrigin, String name, Object value) {
    // The fourth argument is fixed to true, so callers cannot choose it.
    measurement.u(realOrigin, name, value, true);
  }
}
