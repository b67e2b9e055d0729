/*
 * Wraps another list adapter and inserts an advertisement cell at position 0, shifting every
 * delegate position up by one. The delegate's change notifications are forwarded through a
 * registered observer. For the top cell, getView reads the application's current banner under the
 * shared CLock. It shows either a reusable hidden view or a web view that is inflated once and
 * reloaded only when the banner's base URL or HTML changes.
 */
package shared.MobileVoip;

import GarleLin.CLock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;

import com.zaldebex.com.R;

// List adapter that puts an advertisement cell on top of the cells of a delegate adapter
public class AdvertisingAdapter extends BaseAdapter {
    private final BaseAdapter delegate;      // The cell contents
    /**
     * Created lazily on the first None or ThirdParty banner and reused afterwards; GONE so the top
     * cell takes no space.
     */
    private View hiddenView;                 // This is a predefined view to hide the top cell
    private final Activity activity;         // The main android activity object

    public AdvertisingAdapter(Activity _activity, final BaseAdapter _adapter) {
        activity = _activity;
        delegate = _adapter;
        // Forwarding the delegate's notifications makes list views bound to this wrapper refresh
        // when the wrapped data changes.
        delegate.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                AdvertisingAdapter.this.notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                AdvertisingAdapter.this.notifyDataSetInvalidated();
            }

        });

    }

    public BaseAdapter getDelegateAdapter() {
        return delegate;
    }


    @Override
    public int getCount() {
        // For example, a delegate with 3 items gives a count of 4, with positions 1 to 3 mapping
        // to delegate items 0 to 2.
        return delegate.getCount() + 1;  // The +1 is for the extra advertisement cell on top of the contents cells (as we see in the cell list view)
    }


    @Override
    public Object getItem(int position) {
        return delegate.getItem(position - 1); // The -1 is for the extra advertisement cell on top of the contents cells
    }

    @Override
    public long getItemId(int position) {
        return delegate.getItemId(position - 1);// The -1 is for the extra advertisement cell on top of the contents cells
    }


    /**
     * Holds the one banner view this adapter inflates, plus the base URL and HTML it last loaded;
     * null until the first WebClient banner.
     */
    private WebViewCache webViewCache = null;

    /**
     * Reuses the cached view untouched when the banner data matches the cache. Otherwise it
     * reloads the cached view, or inflates one on first use, with the new HTML, and records that
     * data so a later call with the same banner skips the reload.
     */
    private View getWebView(UserControl.Banner banner) {
        View webView;

        if ((webViewCache != null) && webViewCache.isFresh(banner.getWebClientData())) {
            webView = webViewCache.getCachedWebView();
        }
        else {
            if (webViewCache == null) {
                LayoutInflater inflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                webView = inflater.inflate(R.layout.banner_webview, null);
            } else {
                webView = webViewCache.getCachedWebView();
            }
            WebView mywebview = (WebView) webView.findViewById(R.id.Banner_webview);
            mywebview.loadDataWithBaseURL(banner.getWebClientData().getBaseUrl(), banner.getWebClientData().getWebContent(), "text/html", null, null);
            mywebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            mywebview.getSettings().setJavaScriptEnabled(true);
            mywebview.setWebViewClient(new PopUpViewClient(activity, banner.getWebClientData().getBaseUrl(), banner.getWebClientData().getWebContent()));

            webViewCache = new WebViewCache(webView, banner.getWebClientData());
        }
        return webView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        if (position == 0) { // Advertisement place holder at cell position 0

            // The lock is held while the current banner is read and its view built; the finally
            // releases it on every path, including the early return below.
            CLock lock = CLock.getInstance();
            lock.myLock();

            try {
                UserControl.Banner banner = MobileApplication.instance.mUserControl.getCurrentBanner();


                // A missing banner is handled the same as Type None.
                switch (banner == null ? UserControl.Banner.Type.None : banner.getType()) {
                    case None:
                    case ThirdParty:
                        if (hiddenView == null) {
                            hiddenView = new View(activity);
                            hiddenView.setVisibility(View.GONE);
                        }
                        view = hiddenView;
                        break;


                    case WebClient:
                        view = getWebView(banner);
                        break;

                    default:
                        return convertView;
                }

            } finally {
                lock.myUnlock();
            }

        } else { // Other cells with content
            view = delegate.getView(position - 1, convertView, parent);
        }

        return view;
    }

    @Override
    public int getViewTypeCount() {
        return delegate.getViewTypeCount() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The ad cell gets the type number just past the delegate's range: with a delegate using
        // types 0 and 1 it gets 2, so recycled views of one kind are not handed to the other.
        return position == 0 ? delegate.getViewTypeCount() : delegate.getItemViewType(position - 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Position 0 is never enabled, so the ad cell can't be selected or clicked, which is also
        // why areAllItemsEnabled reports false.
        return position != 0 && delegate.isEnabled(position - 1);
    }


    // Opens links outside the banner's base URL externally and reloads the banner
    private class PopUpViewClient extends WebViewClient {
        private Activity activity = null;
        private String baseURL = null;
        private String banner = null;

        public PopUpViewClient(Activity activity, String baseUrl, String banner) {
            this.activity = activity;
            this.baseURL = baseUrl;
            this.banner = banner;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This is a substring test. A URL containing the base URL returns false so the web
            // view loads it itself. Any other URL opens through an ACTION_VIEW intent, and the
            // banner HTML is loaded again so the cell keeps showing the ad.
            if (url.contains(baseURL)) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
                view.loadDataWithBaseURL(baseURL, this.banner, "text/html", null, null);
                return true;
            }
        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Page starts go through the same check, so a load starting outside the base URL is
            // also sent out; the boolean result is ignored here.
            shouldOverrideUrlLoading(view, url);
        }

        public void onLoadResource(WebView view, String url) {
        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }

    }

    // Cache to Avoid Reloading the WebView for the the same banner
    private static class WebViewCache {
        private String lastBaseUrl;
        private String lastContent;
        private View cachedWebView;

        public WebViewCache(View cachedWebView, UserControl.Banner.WebClientData banner) {
            this.cachedWebView = cachedWebView;
            lastBaseUrl = banner.getBaseUrl();
            lastContent = banner.getWebContent();
        }

        public boolean isFresh(UserControl.Banner.WebClientData banner) {
            // Fresh only when both base URL and HTML equal the cached ones; compareTo needs all
            // four strings non-null.
            return lastBaseUrl.compareTo(banner.getBaseUrl()) == 0 && lastContent.compareTo(banner.getWebContent()) == 0;
        }

        public View getCachedWebView() {
            return cachedWebView;
        }
    }

}
