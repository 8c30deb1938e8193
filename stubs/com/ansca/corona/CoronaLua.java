/*
 * Stand-in for the Corona runtime's CoronaLua helpers.
 */
package com.ansca.corona;

import com.naef.jnlua.LuaState;

public final class CoronaLua {
	private CoronaLua() {
	}

	/** True for a function, or for a table whose field eventName is a function. */
	public static boolean isListener(LuaState L, int index, String eventName) {
		if (L.isFunction(index)) {
			return true;
		}
		if (!L.isTable(index)) {
			return false;
		}
		L.getField(index, eventName);
		boolean listener = L.isFunction(-1);
		L.pop(1);
		return listener;
	}

	/** Keeps the value at index in the registry and returns its positive reference. */
	public static int newRef(LuaState L, int index) {
		L.pushValue(index);
		return L.ref(LuaState.REGISTRYINDEX);
	}

	public static void deleteRef(LuaState L, int ref) {
		if (ref > 0) {
			L.unref(LuaState.REGISTRYINDEX, ref);
		}
	}
}
