/*
 * Stand-in for the Corona runtime: a Lua state whose require loads plugin.X from the Java class
 * plugin.X.LuaLoader.
 */
package com.ansca.corona;

import com.naef.jnlua.JavaFunction;
import com.naef.jnlua.LuaState;

import java.io.ByteArrayInputStream;

public class CoronaRuntime {
	private final LuaState luaState = new LuaState();

	CoronaRuntime() {
		// Adds a searcher to require that finds the module's Java loader, called as the module's
		// loader with its name.
		luaState.load(new ByteArrayInputStream("table.insert(package.searchers, ...)".getBytes()), "=runtime");
		luaState.pushJavaFunction(L -> {
			String className = L.toString(1) + ".LuaLoader";
			try {
				L.pushJavaFunction((JavaFunction) Class.forName(className).getConstructor().newInstance());
			} catch (ReflectiveOperationException e) {
				L.pushString("\n\tno plug-in " + className + ": " + e);
			}
			return 1;
		});
		luaState.call(1, 0);
	}

	public LuaState getLuaState() {
		return luaState;
	}
}
