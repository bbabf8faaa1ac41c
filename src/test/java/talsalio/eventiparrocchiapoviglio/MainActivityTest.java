/*
 * Robolectric tests that drive MainActivity's WebView through its shadow, calling the installed
 * WebViewClient and WebChromeClient callbacks directly and checking the loaded HTML, the started
 * intents, goBack counts and whether the activity finishes. Each test starts from a freshly set-up
 * activity built in the @Before method, so the history and the invocation counters begin empty.
 */
package talsalio.eventiparrocchiapoviglio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import java.security.Permission;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView web;
    private ShadowWebView shadowWeb;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webView1);
        shadowWeb = shadowOf(web);
    }

    /**
     * Builds the JavaScript redirect to MainActivity.startURL that both the connecting page and
     * the error page must embed.
     */
    private String retryTo() {
        return "location.href = '" + MainActivity.startURL + "';";
    }

    @Test
    public void startShowsConnectingPageThatGoesOnToTheSite() {
        // Checks the WebView configuration applied during setup, including the user agent suffix,
        // before checking the page loaded as data.
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" vitaparrpovmobile/3.1"));
        String page = shadowWeb.getLastLoadData().data;
        assertTrue(page.contains("<h2>Connessione...</h2>"));
        assertTrue(page.contains(retryTo()));
        assertTrue(page.contains("location.href = 'https://"));
    }

    @Test
    public void connectionErrorShowsErrorPageWithRetry() {
        // Simulates a failed load of the start URL; the client must replace the page with one
        // offering the same redirect.
        shadowWeb.getWebViewClient().onReceivedError(web, -2, "host lookup", MainActivity.startURL);
        String page = shadowWeb.getLastLoadData().data;
        assertTrue(page.contains("Errore di connessione!"));
        assertTrue(page.contains(retryTo()));
    }

    @Test
    public void newWindowOpensItsUrlInTheBrowser() {
        // The transport carried in the message is where onCreateWindow must place the new WebView,
        // which is read back afterwards.
        WebView.WebViewTransport transport = web.new WebViewTransport();
        Message msg = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(shadowWeb.getWebChromeClient().onCreateWindow(web, false, true, msg));
        WebView target = transport.getWebView();
        // Starting any page in the new window must hand its URL to an external ACTION_VIEW
        // activity.
        shadowOf(target).getWebViewClient().onPageStarted(target, "http://example.org/poster.pdf", null);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://example.org/poster.pdf", started.getDataString());
    }

    @Test
    public void closeAppTitleFinishesAndExits() {
        WebChromeClient chrome = shadowWeb.getWebChromeClient();
        // An ordinary title is ignored; only the closeApp command finishes the activity.
        chrome.onReceivedTitle(web, "Eventi");
        assertFalse(activity.isFinishing());
        SecurityManager old = System.getSecurityManager();
        // The manager turns System.exit into a SecurityException so the test JVM survives. The
        // no-op checkPermission lets the old manager be restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission perm) {}
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            chrome.onReceivedTitle(web, "cmd=closeApp");
            fail("System.exit was not called");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(old);
        }
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyGoesBackOnlyWhenSomethingFollowsTheSessionMark() {
        // The back decision is made on the current history entry: there is a value after "?s="
        // here, so goBack is called.
        shadowWeb.pushEntryToHistory(MainActivity.startURL);
        shadowWeb.pushEntryToHistory(MainActivity.startURL + "?s=abc");
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // With "?s=" and nothing after it, the activity finishes. The goBack count stays 1 because
        // the counter is cumulative across both presses.
        shadowWeb.pushEntryToHistory(MainActivity.startURL + "?s=");
        activity.onBackPressed();
        assertEquals(1, shadowWeb.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWithoutSessionMarkLeavesTheApp() {
        // A URL without "?s=" finishes the activity without calling goBack.
        shadowWeb.pushEntryToHistory(MainActivity.startURL);
        shadowWeb.pushEntryToHistory(MainActivity.startURL + "events");
        activity.onBackPressed();
        assertEquals(0, shadowWeb.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
