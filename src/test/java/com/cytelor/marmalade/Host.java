/*
 * Test-side helpers that start the loader activity under Robolectric, run the main looper, wait
 * for the ads setup by polling its log, and read purchase tokens back from the lines the native
 * side recorded. Callbacks posted to the main looper run only when idle() is called, so callers
 * idle after each request before reading results.
 */
package com.cytelor.marmalade;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cytelor.marmalade.nativeside.NativeSide;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The host's part, shared by the example host and the tests: starts the loader's activity and
 * runs the main looper as the Marmalade app would.
 */
public class Host
{
    /**
     * Group 1 captures the quoted token of a purchase callback line; a line without a token, such
     * as an unpaid answer ending in null, is skipped.
     */
    private static final Pattern PURCHASE_TOKEN = Pattern.compile("PURCHASE_CALLBACK.*m_PurchaseToken=\"([^\"]+)\"");

    public static LoaderActivity startLoader()
    {
        return Robolectric.buildActivity(LoaderActivity.class).setup().get();
    }

    /** Runs every callback posted to the main looper so far. */
    public static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the ads setup's own thread to finish, idling the main looper for its callback. */
    public static void awaitAdsSetup() throws InterruptedException
    {
        // Polls at most 500 times with 10 ms sleeps, about five seconds, then returns even if the
        // done line never came; each pass idles the looper so the setup's posted callback can run.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("s3eAbsGoogleMobileAds").stream()
                .noneMatch(log -> log.msg.equals("s3eAbsGoogleMobileAdsSetup done")); i++)
        {
            Thread.sleep(10);
            idle();
        }
    }

    /** The tokens of the purchases that the native side was told of, oldest first. */
    public static List<String> purchaseTokens()
    {
        List<String> tokens = new ArrayList<>();
        for (String line : NativeSide.lines())
        {
            Matcher token = PURCHASE_TOKEN.matcher(line);
            if (token.find())
            {
                tokens.add(token.group(1));
            }
        }
        return tokens;
    }
}
