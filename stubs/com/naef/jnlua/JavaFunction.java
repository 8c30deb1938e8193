/*
 * Stand-in for the JNLua binding's JavaFunction: a Java function that Lua calls through a LuaState.
 */
package com.naef.jnlua;

public interface JavaFunction {
	/** Takes its arguments from the stack and returns how many values on its top are results. */
	int invoke(LuaState L);
}
