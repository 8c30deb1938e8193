package plugin.applovin;

import android.content.Context;
import android.util.Log;

import com.ansca.corona.CoronaActivity;
import com.ansca.corona.CoronaEnvironment;
import com.ansca.corona.CoronaLua;
import com.ansca.corona.CoronaRuntime;
import com.ansca.corona.CoronaRuntimeListener;
import com.ansca.corona.CoronaRuntimeTask;
import com.ansca.corona.CoronaRuntimeTaskDispatcher;
import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdRewardListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;
import com.naef.jnlua.NamedJavaFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements the Lua interface for the AppLovin plugin.
 */
@SuppressWarnings("WeakerAccess")
public class LuaLoader implements JavaFunction, CoronaRuntimeListener {
	/** Lua registry ID to the Lua function to be called when the ad request finishes. */
	protected static int fListener;
	protected static int fRewardedListener;

	/** Value of the "provider" field in every event */
	public static final String APP_LOVIN_PARAM_PROVIDER_NAME = "applovin";

	/** Field names of the event table passed to the Lua listener */
	public static final String APP_LOVIN_PARAM_IS_ERROR = "isError";
	public static final String APP_LOVIN_PARAM_STATUS = "status";
	public static final String APP_LOVIN_PARAM_PROVIDER = "provider";
	public static final String APP_LOVIN_PARAM_ERROR_CODE = "errorCode";
	public static final String APP_LOVIN_PARAM_PERCENTAGE_VIEWED = "percentageViewed";
	public static final String APP_LOVIN_PARAM_FULLY_WATCHED = "fullyWatched";
	public static final String APP_LOVIN_PARAM_AMOUNT = "amount";
	public static final String APP_LOVIN_PARAM_CURRENCY = "currency";

	/** This helps you differentiate logs coming from Android */
	private static final String TAG = "AppLovin";

	/** This is the thing that does the actual dispatching to Lua */
	protected static CoronaRuntimeTaskDispatcher fDispatcher = null;

	/**
	 * Holds the result of the latest show or showRewarded call, which share this field.
	 */
	protected static boolean ans = false;

	// Applovin rewarded helpers
	AppLovinIncentivizedInterstitial myIncentInter;

	// ---------------------------------------------------------------------------

	/** Creates the plugin instance and initializes its state */
	@SuppressWarnings("unused")
	public LuaLoader() {
		initialize();
		CoronaEnvironment.addRuntimeListener(this);
	}

	/** Initializes this plugin & internal variables */
	protected void initialize() {
		// Get the activity.
		CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
		// The plugin cannot load without a Corona activity. This also runs again on every require
		// through invoke.
		if (activity == null) {
			throw new IllegalArgumentException("Activity cannot be null.");
		}

		// Reset listener.
		fListener = -1;
	}

	// ---------------------------------------------------------------------------
	// Methods of JavaFunction interface, invoking from Corona runtime.
	// ---------------------------------------------------------------------------

	/** Corona calls this when loading plugin library. */
	@Override
	public int invoke(LuaState L) {
		// Reset this plugin's state.
		initialize();

		// The Lua function names come from each class's getName, not from these class names.
		NamedJavaFunction[] luaFunctions = new NamedJavaFunction[] {
				new Init(),
				new Show(),
				new Fetch(),
				new ShowRewarded(),
				new InitRewarded()
		};

		// Register this plugin into Lua with the following functions.
		String libName = L.toString(1);
		// This registers the functions under the name passed to require and leaves the library
		// table on the stack for the return below.
		L.register(libName, luaFunctions);

		// Returning 1 indicates that the Lua require() function will return the above Lua library.
		return 1;
	}

	/**
	 * Called when this plugin is being loaded.
	 * <p>
	 * Creates the event dispatcher if there is none yet.
	 */
	@Override
	public void onLoaded(CoronaRuntime runtime) {
		refreshTaskDispatcher(runtime);
	}

	/**
	 * Called when the Corona runtime has started.
	 * <p>
	 * Replaces the event dispatcher with one for this runtime.
	 */
	@Override
	public void onStarted(CoronaRuntime runtime) {
		// Unlike onLoaded, this always replaces the dispatcher, so events go to the runtime that
		// most recently started.
		fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);

	}

	/**
	 * Called when this plugin is being suspended.
	 */
	@Override
	public void onSuspended(CoronaRuntime runtime) {

	}

	/**
	 * Called when this plugin is being resumed.
	 */
	@Override
	public void onResumed(CoronaRuntime runtime) {

	}

	/**
	 * Called when this plugin is being unloaded.
	 */
	@Override
	public void onExiting(CoronaRuntime runtime) {
		// Remove the Lua listener reference.
		CoronaLua.deleteRef(runtime.getLuaState(), fListener);
		// After exiting, dispatchEvent sees -1 and drops every event until init registers a
		// listener again.
		fListener = -1;
		fDispatcher = null;
	}

	// Creates the dispatcher only if none exists; returns whether one was created.
	private boolean refreshTaskDispatcher(CoronaRuntime runtime) {
		// Returns true only when a new dispatcher was created here. An existing one is kept as is.
		if (fDispatcher == null) {
			fDispatcher = new CoronaRuntimeTaskDispatcher(runtime);
			return true;
		} else {
			return false;
		}
	}

	// ---------------------------------------------------------------------------

	public int init(LuaState L) {
		boolean success = false;
		try {
			int listener_index = 2;
			// The listener is expected as the second Lua argument. Without it init still sets up
			// the SDK, but no events reach Lua.
			if (CoronaLua.isListener( L, listener_index, "applovinListener" )) {
				Log.v(TAG, "GOT APPLOVIN LISTENER!");
				fListener = CoronaLua.newRef( L, listener_index );
			}

			L.toString(1);

			Context appContext = CoronaEnvironment.getApplicationContext();
			// The SDK is initialized before the instance is fetched and used.
			AppLovinSdk.initializeSdk(appContext);
			AppLovinSdkSettings settings = new AppLovinSdkSettings();
			AppLovinSdk sdk = AppLovinSdk.getInstance(settings,appContext);

			// showRewarded depends on this object. Called before a successful init, it throws
			// inside its try and returns false.
			myIncentInter = AppLovinIncentivizedInterstitial.create(sdk);
			// The preload result arrives through the rewarded listener as rewardedAdReceived or
			// failedToReceiveRewardedAd.
			myIncentInter.preload(new AppLovinRewardedListener());

			// Set only if every step, including the preload call, finished without an exception.
			success = true;
		}
		catch( Exception ex ) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
			Log.e(TAG, "Exception in LuaLoader(AppLovin) init");
		}
		L.pushBoolean(success);
		return 1;
	}

	// ---------------------------------------------------------------------------
	// Dispatches an event to the Corona runtime through the Lua listener
	// registered in the init() method.
	// ---------------------------------------------------------------------------

	protected int dispatchEvent(final Boolean isError, final String status, final Map additionalParams) {
		Log.i(TAG, "LuaLoader(AppLovin) Should dispatchEvent -> " + status);
		// A value of -1 means no listener was registered by init, and the event is dropped without
		// being queued.
		if (fListener > 0) {
			// Captured now, so a later onExiting that clears fDispatcher does not affect this
			// event. If it is already null, the event is only logged at send time.
			final CoronaRuntimeTaskDispatcher myDispatcher =  fDispatcher;
			try {
				CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
				// With no Corona activity the event is dropped silently.
				if (activity != null) {
					// The Lua work is not done on the calling thread. It hops to the UI thread and
					// is then sent to the Corona runtime thread, where the Lua state is used.
					CoronaEnvironment.getCoronaActivity().runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									// Create the event to be sent to Lua.
									CoronaRuntimeTask task = new CoronaRuntimeTask() {
										@Override
										public void executeUsing(CoronaRuntime runtime) {
											try {
												LuaState L = runtime.getLuaState();
												// Get the listener from the Lua registry.
												L.rawGet(LuaState.REGISTRYINDEX, fListener);

												int tableSize = 3;
												if (additionalParams != null && additionalParams.size() > 0) {
													tableSize += additionalParams.size();
												}

												// Create event and add message to it.
												L.newTable(0, tableSize);
												// This is the absolute index of the new event table,
												// so each setField still targets it after the value
												// push. The listener fetched above sits just below
												// the table, which is the order L.call(1, 0)
												// expects.
												int topValue = L.getTop();

												L.pushBoolean(isError);
												L.setField(topValue, APP_LOVIN_PARAM_IS_ERROR);

												L.pushString(status);
												L.setField(topValue, APP_LOVIN_PARAM_STATUS);

												L.pushString(APP_LOVIN_PARAM_PROVIDER_NAME);
												L.setField(topValue, APP_LOVIN_PARAM_PROVIDER);

												// The table size is 3 fixed fields plus the map
												// size, so the map's shape picks the branch. One
												// error code gives 4, and either pair (percentage
												// and fullyWatched, or amount and currency) gives 5.
												// Any other shape throws, the exception is caught
												// below, and the listener is not called.
												if (tableSize == 4 && additionalParams.containsKey(APP_LOVIN_PARAM_ERROR_CODE)) {
													// The error code must be boxed as an Integer in the
													// map, or this cast throws. An int put into the map
													// autoboxes to Integer.
													L.pushInteger((Integer)additionalParams.get(APP_LOVIN_PARAM_ERROR_CODE));
													L.setField(topValue, APP_LOVIN_PARAM_ERROR_CODE);
												} else if (tableSize == 5 && additionalParams.containsKey(APP_LOVIN_PARAM_PERCENTAGE_VIEWED) && additionalParams.containsKey(APP_LOVIN_PARAM_FULLY_WATCHED)) {
													// The percentage must be a Double in the map. Both
													// values are cast without checks.
													L.pushNumber((Double)additionalParams.get(APP_LOVIN_PARAM_PERCENTAGE_VIEWED));
													L.setField(topValue, APP_LOVIN_PARAM_PERCENTAGE_VIEWED);
													L.pushBoolean((Boolean)additionalParams.get(APP_LOVIN_PARAM_FULLY_WATCHED));
													L.setField(topValue, APP_LOVIN_PARAM_FULLY_WATCHED);
												} else if (tableSize == 5 && additionalParams.containsKey(APP_LOVIN_PARAM_CURRENCY) && additionalParams.containsKey(APP_LOVIN_PARAM_AMOUNT)) {
													// handle currency & amount
													L.pushNumber((Double)additionalParams.get(APP_LOVIN_PARAM_AMOUNT));
													L.setField(topValue, APP_LOVIN_PARAM_AMOUNT);

													L.pushString((String)additionalParams.get(APP_LOVIN_PARAM_CURRENCY));
													L.setField(topValue, APP_LOVIN_PARAM_CURRENCY);
												} else if (tableSize == 3) {
													// regular event
													Log.d(TAG, "dispatch regular event");
												} else {
													// This is caught just below and only logged, so Lua
													// never receives an event with unexpected extra
													// fields.
													throw new Exception("Incorrect additional parameters in dispatch event");
												}

												Log.v(TAG, "Tab size: " + tableSize + " isError"+ String.valueOf(isError) + " status " + status);
												// Dispatch event to Lua's listener.
												L.call(1, 0);
											}
											catch (Exception ex) {
												ex.printStackTrace();
												Log.e(TAG, ex.toString());
											}
										}
									};
									if (myDispatcher != null) {
										// Send task to the Corona thread.
										myDispatcher.send(task);
									} else {
										Log.v(TAG, "LuaLoader(AppLovin) Can't do anything without a dispatcher!");
									}
								}
							}
					);
				}
			}
			catch(Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, ex.toString());
				Log.e(TAG, "Error in LuaLoader(AppLovin) dispatchEvent.");
			}
		}

		return 0;
	}

	public int show(LuaState L) {
		// The result is reset first so that an exception leaves false. True only means the show
		// call returned, not that an ad was displayed.
		ans = false;
		try {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				// With no activity, nothing is pushed, so the Lua caller gets no return value
				// rather than false.
				return 0;
			}
			AppLovinInterstitialAd.show(activity);
			ans = true;
		}
		catch( Exception ex ) {
			ex.printStackTrace();

			Log.e(TAG, ex.toString());
			Log.e(TAG, "Exception in LuaLoader(AppLovin) show.");
		}
		L.pushBoolean(ans);
		return 1;
	}

	public int showRewarded(LuaState L) {
		ans = false;
		try {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}
			// One object serves as all four listener arguments, so every callback reports with a
			// rewarded status name.
			final AppLovinRewardedListener listeners = new AppLovinRewardedListener();

			// Show ad.
			myIncentInter.show(activity, listeners, listeners, listeners, listeners);
			ans = true;
		}
		catch( Exception ex ) {
			ex.printStackTrace();

			Log.e(TAG, ex.toString());
			Log.e(TAG, "Exception in LuaLoader(AppLovin) show.");
		}
		L.pushBoolean(ans);
		return 1;
	}

	public int fetch(LuaState L) {
		boolean ans = false;
		try {
			CoronaActivity activity = CoronaEnvironment.getCoronaActivity();
			if (activity == null) {
				return 0;
			}
			AppLovinSdk sdk = AppLovinSdk.getInstance(activity);
			// The result comes back through AppLovinListener as adReceived or failedToReceiveAd.
			sdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, new AppLovinListener());
			ans = true;
		}
		catch( Exception ex ) {
			ex.printStackTrace();

			Log.e(TAG, ex.toString());
			Log.e(TAG, "Exception in LuaLoader(AppLovin) fetch.");
		}
		L.pushBoolean(ans);
		return 1;
	}

	public int initRewarded(LuaState L) {
		boolean success = false;
		try {
			int listener_index = 3;
			if (CoronaLua.isListener( L, listener_index, "applovinListener" )) {
				Log.v(TAG, "GOT APPLOVIN LISTENER!");
				fRewardedListener = CoronaLua.newRef( L, listener_index );
			}

			Context appContext = CoronaEnvironment.getApplicationContext();
			AppLovinSdk.initializeSdk(appContext);

			success = true;
		}
		catch( Exception ex ) {
			ex.printStackTrace();
			Log.e(TAG, ex.toString());
			Log.e(TAG, "Exception in LuaLoader(AppLovin) init");
		}
		L.pushBoolean(success);
		return 1;
	}

	// Listener for rewarded ads; its events are dispatched with "rewarded" status names.
	public class AppLovinRewardedListener implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener, AppLovinAdRewardListener
	{
		// This method is called when loading the rewarded video ad is successful.
		@Override
		public void adReceived(final AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(false, "rewardedAdReceived", null);
		}

		// This method is called when loading the rewarded video ad fails.
		@Override
		public void failedToReceiveAd(final int errorCode)
		{
			Map<String, Object> additionalParams = new HashMap<String, Object>();
			// The int autoboxes to Integer, which matches the Integer cast in dispatchEvent. The
			// map size of 1 selects the error-code branch.
			additionalParams.put(APP_LOVIN_PARAM_ERROR_CODE, errorCode);
			LuaLoader.this.dispatchEvent(true, "failedToReceiveRewardedAd", additionalParams);
		}

		// This method is called when the rewarded video ad is displayed successfully.
		@Override
		public void adDisplayed(final AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(false, "rewardedAdDisplayed", null);
		}

		// This method is called when the rewarded video ad is hidden.
		@Override
		public void adHidden(final AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(false, "rewardedAdHidden", null);
		}

		// This method is called when the rewarded video ad's video playback begins.
		@Override
		public void videoPlaybackBegan(final AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(false, "rewardedVideoPlaybackBegan", null);
		}

		// This method is called when the rewarded video ad's video playback ends.
		@Override
		public void videoPlaybackEnded(final AppLovinAd ad, final double percentViewed, final boolean fullyWatched)
		{
			Map<String, Object> additionalParams = new HashMap<String, Object>();
			// Two entries give a table size of 5, and these keys select the playback branch in
			// dispatchEvent.
			additionalParams.put(APP_LOVIN_PARAM_PERCENTAGE_VIEWED, percentViewed);
			additionalParams.put(APP_LOVIN_PARAM_FULLY_WATCHED, fullyWatched);
			LuaLoader.this.dispatchEvent(false, "rewardedVideoPlaybackEnded", additionalParams);
		}

		// This method is called when the rewarded video ad's is clicked.
		@Override
		public void adClicked(final AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(false, "rewardedAdClicked", null);
		}

		// This method is called when the rewarded video ad is verified.
		@Override
		public void userRewardVerified(final AppLovinAd ad, final Map response)
		{
			final String currencyName = (String) response.get("currency");
			// If "amount" is missing or not numeric, parseDouble throws and no event is sent. For
			// example, "2.5" becomes 2.5, stored as a Double to match the cast in dispatchEvent.
			final double coinsEarned = Double.parseDouble((String) response.get("amount"));

			Map<String, Object> additionalParams = new HashMap<String, Object>();
			additionalParams.put(APP_LOVIN_PARAM_CURRENCY, currencyName);
			additionalParams.put(APP_LOVIN_PARAM_AMOUNT, coinsEarned);
			LuaLoader.this.dispatchEvent(false, "rewardedVideoWatched", additionalParams);
		}

		// This method is called when the rewarded video ad reports its quota is maxed out.
		@Override
		public void userOverQuota(final AppLovinAd ad, final Map response)
		{
			LuaLoader.this.dispatchEvent(true, "rewardedVideoQuotaExceeded", null);
		}

		// This method is called when the AppLovin server rejects a reward request in rewarded video ads.
		@Override
		public void userRewardRejected(final AppLovinAd ad, final Map response)
		{
			LuaLoader.this.dispatchEvent(true, "rewardedVideoRejected", null);
		}

		// This method is called when there was an error sending a request to the AppLovin server in rewarded video ads.
		@Override
		public void validationRequestFailed(final AppLovinAd ad, final int responseCode)
		{
			Map<String, Object> additionalParams = new HashMap<String, Object>();
			additionalParams.put(APP_LOVIN_PARAM_ERROR_CODE, responseCode);
			LuaLoader.this.dispatchEvent(true, "rewardedVideoError", additionalParams);
		}

		// This method is called when the user declines to view the rewarded video ad.
		@Override
		public void userDeclinedToViewAd(final AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(true, "rewardedVideoDeclined", null);
		}

	}

	/**
	 * Receives events for interstitial ads loaded by fetch(). Its status names carry no "rewarded"
	 * prefix.
	 */
	public class AppLovinListener implements AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdVideoPlaybackListener, AppLovinAdClickListener
	{
		@Override
		public void adReceived(AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(false, "adReceived", null);
		}

		@Override
		public void failedToReceiveAd(int errorCode)
		{
			Map<String, Object> additionalParams = new HashMap<String, Object>();
			additionalParams.put(APP_LOVIN_PARAM_ERROR_CODE, errorCode);
			LuaLoader.this.dispatchEvent(true, "failedToReceiveAd", additionalParams);
		}

	    /*
	     * AppLovinAdDisplayListener methods
	     */

		@Override
		public void adDisplayed(AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(true, "adDisplayed", null);
		}

		@Override
		public void adHidden(AppLovinAd ad)
		{

			LuaLoader.this.dispatchEvent(true, "adHidden", null);

		}

		    /*
		     * AppLovinAdVideoPlaybackListener
		     */

		@Override
		public void videoPlaybackBegan(AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(true, "videoPlaybackBegan", null);
		}

		@Override
		public void videoPlaybackEnded(AppLovinAd ad, double percentViewed, boolean fullyWatched)
		{
			Map<String, Object> additionalParams = new HashMap<String, Object>();
			additionalParams.put(APP_LOVIN_PARAM_PERCENTAGE_VIEWED, percentViewed);
			additionalParams.put(APP_LOVIN_PARAM_FULLY_WATCHED, fullyWatched);
			LuaLoader.this.dispatchEvent(true, "videoPlaybackEnded", additionalParams);
		}

		    /*
		     * AppLovinAdClickListener
		     */

		@Override
		public void adClicked(AppLovinAd ad)
		{
			LuaLoader.this.dispatchEvent(true, "adClicked", null);
		}
	}

	/**
	 * Exposes init to Lua. The listener is taken from the second argument.
	 */
	private class Init implements NamedJavaFunction {

		@Override
		public String getName() {
			return "init";
		}

		@Override
		public int invoke(LuaState luaState) {
			return init(luaState);
		}
	}

	/**
	 * Exposes "show", which handles both interstitial and rewarded ads depending on the first
	 * argument.
	 */
	private class Show implements NamedJavaFunction {

		@Override
		public String getName() {
			return "show";
		}

		@Override
		public int invoke(LuaState luaState) {
			String type = luaState.toString(1);
			// A first argument of "rewarded" routes to the rewarded ad. Any other value, or none,
			// shows an interstitial.
			if (type != null && type.equals("rewarded")) {
				return showRewarded(luaState);
			} else {
				return show(luaState);
			}
		}
	}

	private class Fetch implements NamedJavaFunction {

		@Override
		public String getName() {
			return "fetch";
		}

		@Override
		public int invoke(LuaState luaState) {
			return fetch(luaState);
		}
	}

	private class InitRewarded implements NamedJavaFunction {

		@Override
		public String getName() {
			return "initRewarded";
		}

		@Override
		public int invoke(LuaState luaState) {
			return initRewarded(luaState);
		}
	}

	/**
	 * Exposes "showRewarded", the same as calling show with "rewarded".
	 */
	private class ShowRewarded implements NamedJavaFunction {

		@Override
		public String getName() {
			return "showRewarded";
		}

		@Override
		public int invoke(LuaState luaState) {
			return showRewarded(luaState);
		}
	}
}
