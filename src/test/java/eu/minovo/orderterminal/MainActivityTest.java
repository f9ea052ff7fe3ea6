package eu.minovo.orderterminal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test public void startLoadsAppOriginBehindLoadingScreen() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ViewGroup root = (ViewGroup) activity.findViewById(android.R.id.content);
		ViewGroup frame = (ViewGroup) root.getChildAt(0);
		WebView web = (WebView) frame.getChildAt(0);
		assertEquals(BuildConfig.APP_ORIGIN, shadowOf(web).getLastLoadedUrl());
		assertEquals(View.VISIBLE, frame.getChildAt(1).getVisibility());
	}
}
