/*
 * Fetches a coupon by code with a blocking GET to the coupons script at MapState's base URL,
 * through one OkHttpClient owned by a lazily created singleton. fetchCoupon returns the body text
 * on a successful status, null on any other status and an empty string when the call throws.
 * Because execute() blocks, callers must stay off the Android main thread.
 */
package app.ui;

import android.content.Context;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class CouponClient
{
    /**
     * Holder idiom: INSTANCE is created the first time getInstance touches this class, and class
     * initialization makes that creation thread-safe.
     */
    private abstract static class InstanceHolder
    {
        static final CouponClient INSTANCE = new CouponClient();
    }

    private final OkHttpClient httpClient = new OkHttpClient();

    private static Context appContext;

    public static CouponClient getInstance()
    {
        return InstanceHolder.INSTANCE;
    }

    public static void setContext(Context ctx)
    {
        appContext = ctx;
    }

    /**
     * The code is percent-encoded before it goes into the URL. For example, "a b&c" becomes
     * "code=a+b%26c".
     */
    public String fetchCoupon(String code)
    {
        String resp = "";
        String getCoupon = MapState.getInstance().getBaseUrl() + "/coupons.php?cmd=get&code=" + encodeParam(code);
        Request request = new Request.Builder().url(getCoupon).build();

        try(Response response = httpClient.newCall(request).execute())
        {
            if(response.isSuccessful())
            {
                // The body is read inside try-with-resources, before the response is closed.
                resp = response.body().string();
            }
            else
            {
                return null;
            }
        }
        catch(Exception ex)
        {
            ex.toString();
        }

        return resp;
    }

    // percent-encodes a query value so it cannot add parameters; null stays null
    private static String encodeParam(String value)
    {
        if(value == null) return null;
        try
        {
            return URLEncoder.encode(value, "UTF-8");
        }
        catch(UnsupportedEncodingException ex)
        {
            // Java guarantees UTF-8 support, so in practice this branch is not reached.
            return value;
        }
    }
}
