/*
 * Runs the plug-in inside CoronaActivity and checks the events its Lua listener records. Each test
 * writes APP plus its own Lua to a temporary main.lua and starts the activity on it. The Java
 * function bound to the global record appends lines to records, which the test then compares with
 * the expected lines. Ad callbacks are posted to the main looper, so events arrive only when
 * idle() runs it. Some tests skip Lua and call the loader's rewarded listener directly after init.
 */
package plugin.applovin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.naef.jnlua.LuaState;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Runs the plug-in as an app does: main.lua in CoronaActivity, events caught by a Lua listener. */
@RunWith(RobolectricTestRunner.class)
public class LuaLoaderTest {
	/** A listener that records each event as one line, strings quoted, then calls on[status] if set. */
	private static final String APP = "applovin = require 'plugin.applovin'\n"
			+ "on = {}\n"
			+ "function listener(e)\n"
			+ "	local line = e.status .. ' ' .. tostring(e.isError) .. ' ' .. e.provider\n"
			+ "	for _, k in ipairs{'errorCode', 'percentageViewed', 'fullyWatched', 'amount', 'currency'} do\n"
			+ "		local v = e[k]\n"
			+ "		if v ~= nil then line = line .. ' ' .. k .. '=' .. (type(v) == 'string' and '\"' .. v .. '\"' or tostring(v)) end\n"
			+ "	end\n"
			+ "	record(line)\n"
			+ "	if on[e.status] then on[e.status]() end\n"
			+ "end\n";
	/**
	 * The five events from one rewarded show, in the order the ad's show posts them. The reward
	 * map holds amount "10", and the line expects amount=10 unquoted, so it should reach Lua as a
	 * number, while currency stays a quoted string.
	 */
	private static final String PLAYED = "rewardedAdDisplayed false applovin, rewardedVideoPlaybackBegan false applovin, "
			+ "rewardedVideoPlaybackEnded false applovin percentageViewed=100 fullyWatched=true, "
			+ "rewardedVideoWatched false applovin amount=10 currency=\"coins\", rewardedAdHidden false applovin";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by record in call order and compared whole, so every event that arrives counts,
	 * including unexpected ones.
	 */
	private final List<String> records = new ArrayList<String>();
	/**
	 * Set in onLoaded, so run() can be used only once start has reached onCreate.
	 */
	private LuaState lua;
	private ActivityController<CoronaActivity> activity;

	/** Starts CoronaActivity on APP and then code as its main.lua, and runs the main looper until idle. */
	private void start(String code) throws Exception {
		File main = folder.newFile();
		Files.writeString(main.toPath(), APP + code);
		// Must be registered before the activity is built, because onCreate raises onLoaded before
		// it runs main.lua; registered later, main.lua would find no global record.
		CoronaEnvironment.addRuntimeListener(new CoronaRuntimeListener() {
			@Override
			public void onLoaded(CoronaRuntime runtime) {
				// Gives main.lua a global record(...) that keeps its arguments as one line.
				lua = runtime.getLuaState();
				// The chunk takes the Java function pushed by run() as its vararg and keeps it as
				// the global record.
				run("record = ...");
			}

			@Override
			public void onStarted(CoronaRuntime runtime) {
			}

			@Override
			public void onSuspended(CoronaRuntime runtime) {
			}

			@Override
			public void onResumed(CoronaRuntime runtime) {
			}

			@Override
			public void onExiting(CoronaRuntime runtime) {
			}
		});
		// setup() drives onCreate, where main.lua runs synchronously, so its direct record calls
		// are already in records here.
		activity = Robolectric.buildActivity(CoronaActivity.class, new Intent().putExtra(CoronaActivity.EXTRA_MAIN_LUA, main.getPath())).setup();
		// Delivers callbacks posted while main.lua ran, and those they post in turn, before start
		// returns; showRewardedFailsBeforeInitAndPlaysAfter relies on this chain.
		idle();
	}

	/** Runs a Lua chunk in the running app. */
	private void run(String chunk) {
		lua.load(new ByteArrayInputStream(chunk.getBytes()), "=test");
		// Each chunk gets a fresh record function as its one argument, and a chunk that ignores
		// ... simply drops it. toString gives null for anything that is neither a string nor a
		// number, so record(nil) adds a null line.
		lua.pushJavaFunction(L -> {
			records.add(L.toString(1));
			return 0;
		});
		lua.call(1, 0);
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A LuaLoader made before the app's init, which it leaves with a listener and no events yet. */
	private LuaLoader initializedLoader() throws Exception {
		start("");
		LuaLoader loader = new LuaLoader();
		run("applovin.init('key', listener)");
		idle();
		// Drops the rewardedAdReceived event from init's preload, so a test sees only the events
		// it causes.
		records.clear();
		return loader;
	}

	private void assertRecords(String... expected) {
		assertEquals(Arrays.asList(expected), records);
	}

	@Test
	public void requireGivesEachFunction() throws Exception {
		start("for _, f in ipairs{'init', 'fetch', 'show', 'showRewarded', 'initRewarded'} do record(f .. ' ' .. type(applovin[f])) end");
		assertRecords("init function", "fetch function", "show function", "showRewarded function", "initRewarded function");
	}

	@Test
	public void initPreloadsTheRewardedAd() throws Exception {
		start("record(tostring(applovin.init('key', listener)))");
		// The return value is recorded while main.lua runs, and the preload's event arrives only
		// at idle, so it comes second.
		assertRecords("true", "rewardedAdReceived false applovin");
	}

	@Test
	public void fetchFailsBeforeInitAndReceivesAfter() throws Exception {
		start("applovin.fetch() applovin.init('key', listener) applovin.fetch()");
		// The first fetch runs before init, so its load fails with -22. The posts run in order:
		// fetch, preload, fetch, so index 1 is rewardedAdReceived and index 2 is the second
		// fetch's adReceived.
		assertEquals("failedToReceiveAd true applovin errorCode=-22", records.get(0));
		assertEquals("adReceived false applovin", records.get(2));
	}

	@Test
	public void showShowsTheInterstitial() throws Exception {
		start("on.adReceived = function() record(tostring(applovin.show())) end applovin.init('key', listener) applovin.fetch()");
		// Index 0 is rewardedAdReceived, 1 is adReceived, and 2 is the value show returned inside
		// on.adReceived.
		assertEquals("true", records.get(2));
		// Showing an interstitial only writes a log line, so the log is the only trace left to
		// check.
		assertTrue(ShadowLog.getLogsForTag("AppLovin").stream().anyMatch(log -> log.msg.startsWith("Showing interstitial")));
	}

	@Test
	public void showRewardedFailsBeforeInitAndPlaysAfter() throws Exception {
		start("record(tostring(applovin.show('rewarded')) .. ' ' .. tostring(applovin.showRewarded()))\n"
				+ "on.rewardedAdReceived = function() record(tostring(applovin.show('rewarded')) .. ' ' .. tostring(applovin.showRewarded())) end\n"
				+ "applovin.init('key', listener)");
		// Before init no rewarded ad is kept, so both calls give false. Once it arrives, both give
		// true and each posts its own playback, so PLAYED appears twice.
		assertEquals("[false false, rewardedAdReceived false applovin, true true, " + PLAYED + ", " + PLAYED + "]", records.toString());
	}

	@Test
	public void initRewardedReturnsTrue() throws Exception {
		start("record(tostring(applovin.initRewarded()))");
		assertRecords("true");
	}

	@Test
	public void noEventAfterTheActivityIsDestroyed() throws Exception {
		start("");
		run("record(tostring(applovin.init('key', listener)))");
		// The preload's callback is still queued when the activity is destroyed, so the idle below
		// runs it after onExiting, and it must record nothing.
		activity.pause().stop().destroy();
		idle();
		assertRecords("true");
	}

	@Test
	public void initWithoutListenerSendsNoEvent() throws Exception {
		start("record(tostring(applovin.init('key')))");
		assertRecords("true");
	}

	@Test
	public void rewardedErrorsCarryTheirCodeAndRefusalsAreErrors() throws Exception {
		LuaLoader.AppLovinRewardedListener rewarded = initializedLoader().new AppLovinRewardedListener();
		rewarded.failedToReceiveAd(-22);
		rewarded.validationRequestFailed(null, 500);
		rewarded.userDeclinedToViewAd(null);
		rewarded.userOverQuota(null, null);
		rewarded.userRewardRejected(null, null);
		idle();
		// Every failure sets isError to true, but only the two callbacks with an int argument
		// carry an errorCode.
		assertRecords("failedToReceiveRewardedAd true applovin errorCode=-22", "rewardedVideoError true applovin errorCode=500",
				"rewardedVideoDeclined true applovin", "rewardedVideoQuotaExceeded true applovin", "rewardedVideoRejected true applovin");
	}

	@Test
	public void malformedRewardsAndExtraFieldsSendNothing() throws Exception {
		LuaLoader loader = initializedLoader();
		LuaLoader.AppLovinRewardedListener rewarded = loader.new AppLovinRewardedListener();
		// "ten" cannot be parsed as the amount, so the exception reaches this caller and no event
		// is queued.
		assertThrows(NumberFormatException.class, () -> rewarded.userRewardVerified(null, Map.of("currency", "coins", "amount", "ten")));
		loader.dispatchEvent(false, "rewardedVideoWatched", Map.of("currency", "coins"));
		idle();
		assertRecords();
	}
}
