/*
 * Checks under Robolectric that the manifest's application object is the one
 * Application.getContext returns, and that the font asset named by the app_font string loads into
 * a Typeface.
 */
package ir.co.meldavo.pos.model;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.graphics.Typeface;

import org.robolectric.RuntimeEnvironment;

import ir.co.meldavo.pos.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void manifestApplicationStartsWithTheAppFont() {
        Application app = (Application) RuntimeEnvironment.getApplication();
        assertSame(app, Application.getContext());
        assertNotNull(Typeface.createFromAsset(app.getAssets(), app.getString(R.string.app_font)));
    }
}
