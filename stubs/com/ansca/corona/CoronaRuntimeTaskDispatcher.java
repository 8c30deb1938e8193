/*
 * Stand-in for the Corona runtime's CoronaRuntimeTaskDispatcher. The runtime's thread is the main
 * looper here.
 */
package com.ansca.corona;

import android.os.Handler;
import android.os.Looper;

public class CoronaRuntimeTaskDispatcher {
	private final CoronaRuntime runtime;

	public CoronaRuntimeTaskDispatcher(CoronaRuntime runtime) {
		this.runtime = runtime;
	}

	/** Runs the task later on the runtime's thread. */
	public void send(final CoronaRuntimeTask task) {
		new Handler(Looper.getMainLooper()).post(() -> task.executeUsing(runtime));
	}
}
