package plugin.applovin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part, outside the test run: starts CoronaActivity on the main.lua named by -Dmain.lua
 * (example/main.lua by default), runs the main looper until it is idle and destroys the activity.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		Intent intent = new Intent().putExtra(CoronaActivity.EXTRA_MAIN_LUA, System.getProperty("main.lua", "example/main.lua"));
		ActivityController<CoronaActivity> controller = Robolectric.buildActivity(CoronaActivity.class, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		controller.destroy();
	}
}
