package com.dorrobex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;

/**
 * The page the modules run on in tests: calls whose contexts keep every {ret, err} they answer.
 */
public class Page {

    /**
     * Each Page sets up its own activity for the web view.
     */
    public final UZWebView webView = new UZWebView(Robolectric.buildActivity(Activity.class).setup().get());

    public static final class Call {
        /**
         * Synchronized because answers can arrive on service or recording threads while the test
         * thread reads them.
         */
        public final List<JSONObject[]> results = Collections.synchronizedList(new ArrayList<JSONObject[]>());
        public final UZModuleContext context;

        Call(String params) throws JSONException {
            context = new UZModuleContext(new JSONObject(params), (ret, err) -> results.add(new JSONObject[]{ret, err}));
        }

        /**
         * Waits, running the main looper, until the call has answered count times; the latest answer.
         */
        public JSONObject[] await(int count) throws InterruptedException {
            // Up to 500 passes of about 10 ms, so roughly 5 s. The main looper is idled each pass
            // so posted callbacks run.
            for (int i = 0; i < 500 && results.size() < count; i++) {
                idle();
                Thread.sleep(10);
            }
            assertTrue("answers: " + results.size(), results.size() >= count);
            // count is 1-based. This returns the count-th answer; any later ones stay in results.
            return results.get(count - 1);
        }
    }

    public static Call call(String params) throws JSONException {
        return new Call(params);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
