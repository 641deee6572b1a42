/*
 * Builds the only screen in code: a row of four section buttons, followed by whatever AppUpdates
 * adds to the row, above a WebView that fills the rest of the height. Inside the WebView, a link
 * stays there only when SitePolicy counts it as the site and not an organizer page; any other link
 * goes to another app through ACTION_VIEW. Each page start recolours the buttons by the section
 * SitePolicy gives for the URL. Resume and pause are passed on to the updates object, and push
 * registration is synced on resume and after the notification permission answer.
 */
package hu.brasanor.kozonseg;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

/** The app's only screen: the site in a WebView under a row of section buttons. */
public final class MainActivity extends Activity {
    /** Pages in the order of SitePolicy.section: home, contests, results, shop. */
    private static final String[] PAGES = {
        SitePolicy.SITE, SitePolicy.SITE + "versenyek", SitePolicy.SITE + "eredmenyek", SitePolicy.SHOP
    };
    /**
     * Read with the same index as PAGES in onCreate, so both arrays must keep the same length and
     * order.
     */
    private static final String[] LABELS = {"Főoldal", "Versenyek", "Eredmények", "Bolt"};

    /**
     * Every slot is filled in onCreate before the first page load, which mark relies on.
     */
    private final Button[] sections = new Button[PAGES.length];
    private AppUpdates updates;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView web = new WebView(this);
        LinearLayout row = new LinearLayout(this);
        row.setBackgroundColor(0xff17301f);
        for (int index = 0; index < PAGES.length; index++) {
            // Copied into a local so each click listener keeps its own page, because the loop
            // index cannot be captured.
            String page = PAGES[index];
            Button button = new Button(this, null, android.R.attr.borderlessButtonStyle);
            button.setAllCaps(false);
            button.setText(LABELS[index]);
            button.setOnClickListener((view) -> web.loadUrl(page));
            sections[index] = button;
            row.addView(button);
        }
        // Added after the loop, so the update controls follow the four section buttons in the row,
        // from index 4 on.
        updates = new AppUpdates(this);
        updates.addControls(row);
        web.setWebViewClient(new WebViewClient() {
            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Organizer and admin pages do not open in the audience app.
                if (SitePolicy.isSite(url) && !SitePolicy.isOrganizer(url)) return false;
                // Any other URL is handed to the system, and returning true cancels the WebView's
                // own load.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A section outside 0 to 3 matches no index in mark, so every button turns white.
                mark(SitePolicy.section(url));
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(row);
        // A height of 0 with weight 1 gives the WebView all the height the button row leaves.
        layout.addView(web, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
        web.loadUrl(SitePolicy.SITE);
        PushRegistration.prepare(this);
    }

    /** The current section's button is amber, the others white. */
    private void mark(int section) {
        for (int index = 0; index < sections.length; index++) {
            sections[index].setTextColor(index == section ? 0xffffc857 : 0xffffffff);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // updates is created in onCreate, which always runs before onResume.
        updates.resume();
        PushRegistration.sync(this);
    }

    @Override
    protected void onPause() {
        updates.pause();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // The grant results are not read: any answer to this request code just runs sync again.
        if (code == PushRegistration.PERMISSION) PushRegistration.sync(this);
    }
}
