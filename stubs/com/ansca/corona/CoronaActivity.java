/*
 * Stand-in for the Corona runtime's activity: it creates the runtime, runs the app's main.lua and
 * tells the runtime's listeners of each step.
 */
package com.ansca.corona;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

public class CoronaActivity extends Activity {
	/** The intent extra that holds the path of the main.lua to run. */
	public static final String EXTRA_MAIN_LUA = "mainLua";

	private CoronaRuntime runtime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoronaEnvironment.activity = this;
		runtime = new CoronaRuntime();
		raise(listener -> listener.onLoaded(runtime));
		String path = getIntent().getStringExtra(EXTRA_MAIN_LUA);
		try (InputStream in = new FileInputStream(path)) {
			runtime.getLuaState().load(in, "@" + path);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		runtime.getLuaState().call(0, 0);
		raise(listener -> listener.onStarted(runtime));
	}

	@Override
	protected void onPause() {
		super.onPause();
		raise(listener -> listener.onSuspended(runtime));
	}

	@Override
	protected void onResume() {
		super.onResume();
		raise(listener -> listener.onResumed(runtime));
	}

	@Override
	protected void onDestroy() {
		raise(listener -> listener.onExiting(runtime));
		CoronaEnvironment.activity = null;
		super.onDestroy();
	}

	private void raise(Consumer<CoronaRuntimeListener> event) {
		for (CoronaRuntimeListener listener : CoronaEnvironment.listeners) {
			event.accept(listener);
		}
	}
}
