/*
 * Checks under Robolectric that the application object created at process start is the same
 * instance that AppState holds as its context.
 */
package me.obvenia.obvenia;

import static org.junit.Assert.assertSame;

import org.robolectric.RuntimeEnvironment;
import app.call.common.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ObveniaAppTest {
    @Test
    public void processStartFillsAppState() {
        ObveniaApp app = (ObveniaApp) RuntimeEnvironment.getApplication();
        assertSame(app, AppState.INSTANCE.getContext());
    }
}
