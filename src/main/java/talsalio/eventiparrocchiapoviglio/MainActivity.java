/*
 * Shows a parish events site inside a full-screen WebView, first loading a local "connecting" page
 * that redirects to startURL after half a second. The WebViewClient swaps in a local error page
 * with a retry button and an 8-second automatic retry whenever loading fails. The WebChromeClient
 * sends links that open a new window to an external app and closes the app when a page sets a
 * special title. The Back key walks WebView history only while the current URL has text after
 * "?s=".
 */
package talsalio.eventiparrocchiapoviglio;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
	WebView wbr;
    /**
     * Inline GIF data URI used as the image source of the waiting spinner in both local pages, so
     * they show it without a network connection.
     */
    final String base64spinner = "data:image/gif;base64,R0lGODlhLQAtAPMPANTU1O3t7fJoRfv7++9OJdvb2+Lf3/SBZPixn/7v6/m+r/b29ubm5u0wAM3Nzf///yH/C05FVFNDQVBFMi4wAwEAAAAh+QQFCgAPACwAAAAALQAtAAAE//DJSesIBjg3WxMHklRkaUpBsa2c5L0fcs5VoLFrB7+ETJsDFY6l270Eox8lMBwWjS+fktnEPaEehVJiqBJd2NdhOul6ARNCuDFGnZiG8tAQGFQSioOx/egGSgsrcVwrDHYzCXoefGYOCyRCG4N9AI9bBgSMLAU1c1s0jSt/Ezc4k58VoStoKFWsqBWlOKOROJawFIFNnANVDLglDFUXw8AkvU0YTafGcnOyos0kVDjQK4fSE8heLK/ZpE3f4uPk5RVN3uLWXuXb1cnk1N2qkuT0DnTF3+4sdb7iwprYqcUCmzF+Kzg9kNct2zoHox6sY4brnjeG+MTRiyih1qQMBltpDADwcRMJXRkJbTAkMmDKPituLXmpiiTHCcpMybm5xJkrcF4m8Sxxz4oEbvW2YAx3FCnET0uNPnA6dMYCglK5FZCJykaVCa6qdsUKFkcBscAuZNhQ1mbIGREAACH5BAUKAA8ALBgAAAAVABUAAARg0Lliwng46y37DFuIeR4AihlJFheqqmf4wuLsGShgOzimhIOAQdV7HBoI1IDRKR4bjQTqsQA4oVDBdPPEIreYrpcAfhC83t/WgMZqwWLvotyGJuH1Q1lRf28TdQ1lZnURACH5BAUKAA8ALCIABwALAB8AAARe8EkZppXG1fuyc8PlfYU1fhqGroAErGu1wGj5MPQXPnna5QZKzjboTV40jnLJ5BAa0GhDkpBKJQorVCA5aBuHR/WLeHi/Cca3wX1+FeYvYXKWlulS7qWeUHrvSnAWEQAh+QQFCgAPACwYABgAFQAVAAAEZ/DJSSdwOLvK39BaVwUgVoiUUToGKn1r4D7M6gzuYp/uFc+qEmAmCWpkHQPhMDE6eJXEoUFlFjO4SUIxpXqtDxVSQvCav5Ox5MxugCtttqITNyNE9YYggYoT7i5sAnNEVAIHCHxEEhEAIfkEBQoADwAsBwAiAB8ACwAABFrwSXmImTjPBa6mTXh82cA4qJcdYdscSlIGBmo7KujuxATcQNyEtStOgsGLosg8IoGBB4K5cz5RUUlCQA1ZkYWBBkGgfm+ALEnBrUqCBTVpkkAc2s6CISD+RAAAIfkEBQoADwAsAAAYABUAFQAABF+wydnIuzhjSpP+j8BJCqgdY3OYGZI2Hvsk7yqHr3Err3UTKZvMxRHeRBOhAbBg0SRKh5TBckWlWENg8CldDNgwFmACi8+gwHltUq/DrEHhLb0FAO/bJWCG6y8DfHMOEQAh+QQFCgAPACwAAAcACwAfAAAEYPBJqaaVqJ0rU/vbJXyglZGlRKDkprAk8YxwY3j1dsLSkUs0VuVRayQkNRlnyWxeHNCoAzCRSgeSghUakBi2DoMkAHZgB2VGtrx4kMHUBwAsdm/r6yhegobuJ2R/Fl0WEQAh+QQFCgAPACwAAAAAFQAVAAAEYvDJSWtCR7RWu1TaJnoUQogoRyZhOnqI63qKPHuHjVbBlOsESsBh8LkOigRl4GgWJb/GgVRoOn2EZ2dovZIogK5VS+KKHYCvpHp2LNTMNkP9MIvpD0ObTG336G0OA3htaXgRADs=";
    
	public static String public_server = "www.parish-events.example";
	public static String local_server = "home-server.example:8082";
	public static String server = public_server;
    /**
     * Built once when the class is initialized from the value of server at that moment, so
     * assigning server later does not change startURL.
     */
    public static String startURL = "https://" + server + "/app/mobileEvents/";
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since window features can only be requested before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        
        wbr = findViewById(R.id.webView1);

        wbr.getSettings().setPluginState(WebSettings.PluginState.ON);
        wbr.getSettings().setJavaScriptEnabled(true);
        
        // Keeps the platform user-agent string and appends an app token, so requests from this app
        // carry an extra marker.
        wbr.getSettings().setUserAgentString(wbr.getSettings().getUserAgentString()+" vitaparrpovmobile/3.1");

        wbr.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Needed together with the line above for onCreateWindow below to be called when a page
        // opens a new window.
        wbr.getSettings().setSupportMultipleWindows(true);
        wbr.getSettings().setSupportZoom(false);

        wbr.setWebViewClient(new WebViewClient() {
        
        	@Override
            public void onReceivedError(WebView view, int errorCode, 
                                        String description, String failingUrl) {  
            	// Replaces the failed page with local HTML. Both the button and an 8000 ms timer
            	// call loadAll, which shows the spinner and then goes back to startURL after 500
            	// ms, so retries repeat until a load succeeds.
            	view.loadData("<!Doctype html><html><head><title>Error</title><script>"+
        				  "function loadAll() {"+
        				  "document.getElementById('spinnerDiv').style.display = '';"+
        				  "setTimeout(function() {location.href = '" + startURL + "';}, 500);" +
        				  " }</script></head><body style='text-align:center;'>" +
            			  "<h2 style='color:red;'>Errore di connessione!</h2>"+
        				  "<p>Verifica la tua connessione internet!</p><br>"+
            			  "<p><button onclick='loadAll();'>Riprova...</button></p>"+
            			  "<script> setTimeout(function() {loadAll();}, 8000); </script>"+
            			  "<div id='spinnerDiv' style='display:none;'>" +
        				  "<br><br><img src='" + base64spinner + "' />" +
        				  "<br><br>" + "Attendere..." + "</div>"+"<div style='position:fixed; bottom:10px; "+
            			  "left:0px; right:0px;'><small>&copy; 2012-2016 Associazione Esempio</small></div>"
            			  +"</body></html>", "text/html", "UTF-8");
            }
        });
        
        wbr.setWebChromeClient(new WebChromeClient() {
        	  @Override
        	  public boolean onCreateWindow(WebView view, boolean isDialog,  
        	                                boolean isUserGesture, Message resultMsg) {  
        	    // Throwaway view that only exists to capture the URL of the new window. It is
        	    // never added to the layout.
        	    WebView targetWebView = new WebView(view.getContext());
        	 
        	    // pages opened in a new window are handed to the external browser
        	    targetWebView.setWebViewClient(new WebViewClient(){  
        	      @Override
        	      public void onPageStarted(WebView view, String url, Bitmap favicon) {  
        	        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        	        // If no app can handle the URL, the exception is swallowed and the link is
        	        // silently dropped.
        	        try {
        	            startActivity(browserIntent);
        	        } catch (ActivityNotFoundException e) {
        	        }
        	        super.onPageStarted(view, url, favicon);
        	        // The temporary view is destroyed after its first page start, so each
        	        // new-window request opens exactly one external view.
        	        view.destroy();
        	      }  
        	    });  
        	 
        	    // Hands the new view back through the message so WebView routes the pending load
        	    // into it, and returning true reports that the window was created.
        	    WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
        	    transport.setWebView(targetWebView);  
        	    resultMsg.sendToTarget();  
        	 
        	    return true;  
        	  } 
        	  
        	  @Override
        	  public void onReceivedTitle(WebView view, String title) {
        		    super.onReceivedTitle(view, title);
        		    // the page asks the app to quit by setting this title
        		    if (title.compareTo("cmd=closeApp") == 0){
                        finish();
                        System.exit(0);
        		    }
        		}
        });
        // The page's onload runs loadAll, which waits 500 ms and then navigates to startURL, so
        // the spinner appears before any network request starts.
        wbr.loadData("<!Doctype html><html><head><title>Connessione...</title><script>" +
          		  "function loadAll() {"+
        		  "setTimeout(function() {location.href = '" + startURL + "';}, 500);" +
        		  " }</script></head><body onload='loadAll();' style='text-align:center;'>" +
        		  "<h2>Connessione...</h2>"+
        		  "<div id='spinnerDiv'>" +
        		  "<br><br><img src='" + base64spinner + "' />" +
        		  "<br><br>" + "Attendere..." + "</div>"+
        		  "<div style='position:fixed; bottom:10px; left:0px; right:0px;'>" +
        		  "<small>&copy; 2014-2016 Associazione Esempio</small></div>"+
      			  "</body></html>", "text/html", "UTF-8");       
    }

    @Override
    public void onBackPressed() {
    	String currURL = wbr.getUrl();
    	// Uses WebView history only when something follows the first "?s=". For example,
    	// ".../list?s=abc" goes back a page, while ".../list?s=" or a URL without "?s=" falls
    	// through to the default Back, which leaves the activity.
    	if(currURL.indexOf("?s=")>=0){
    		int sidPos = currURL.indexOf("?s=");
    		if(currURL.substring(sidPos).compareTo("?s=")==0) super.onBackPressed();
    		else wbr.goBack();
    	}else 
    		super.onBackPressed();
    }
}
