/*
 * Stand-in for the JNLua binding's LuaState. It keeps the Lua C API's stack model and hands all Lua
 * work on to LuaJ.
 */
package com.naef.jnlua;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.JsePlatform;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class LuaState {
	/** The pseudo-index of the registry table. */
	public static final int REGISTRYINDEX = -10000;

	private final Globals globals = JsePlatform.standardGlobals();
	private final LuaTable registry = new LuaTable();
	private final List<LuaValue> stack = new ArrayList<LuaValue>();
	/** Where the frame of the Java function being called starts in the stack; index 1 is there. */
	private int base = 0;

	// ---------------------------------------------------------------------------
	// Stack indices
	// ---------------------------------------------------------------------------

	private LuaValue get(int index) {
		if (index == REGISTRYINDEX) {
			return registry;
		}
		int i = index > 0 ? base + index - 1 : stack.size() + index;
		return i >= base && i < stack.size() ? stack.get(i) : LuaValue.NIL;
	}

	private void push(LuaValue value) {
		stack.add(value);
	}

	private LuaValue pop() {
		return stack.remove(stack.size() - 1);
	}

	public int getTop() {
		return stack.size() - base;
	}

	public void pop(int count) {
		stack.subList(stack.size() - count, stack.size()).clear();
	}

	public void pushValue(int index) {
		push(get(index));
	}

	// ---------------------------------------------------------------------------
	// Values
	// ---------------------------------------------------------------------------

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushInteger(int n) {
		push(LuaValue.valueOf(n));
	}

	public void pushNumber(double n) {
		push(LuaValue.valueOf(n));
	}

	/** Pushes a Lua function that calls f with its arguments as a fresh frame. */
	public void pushJavaFunction(JavaFunction f) {
		push(function(f));
	}

	public boolean isFunction(int index) {
		return get(index).isfunction();
	}

	public boolean isTable(int index) {
		return get(index).istable();
	}

	/** The value as a string when it is a string or a number, else null. */
	public String toString(int index) {
		LuaValue value = get(index);
		return value.isstring() ? value.tojstring() : null;
	}

	// ---------------------------------------------------------------------------
	// Tables
	// ---------------------------------------------------------------------------

	public void newTable(int arrayCount, int recordCount) {
		push(new LuaTable(arrayCount, recordCount));
	}

	public void getField(int index, String key) {
		push(get(index).get(key));
	}

	/** Pops the top value into the table at index under key. */
	public void setField(int index, String key) {
		LuaValue table = get(index);
		table.set(key, pop());
	}

	public void rawGet(int index, int key) {
		push(get(index).rawget(key));
	}

	/** Pops the top value into the table at index under a new positive key, which it returns. */
	public int ref(int index) {
		LuaValue table = get(index);
		int reference = table.length() + 1;
		table.rawset(reference, pop());
		return reference;
	}

	public void unref(int index, int reference) {
		get(index).rawset(reference, LuaValue.NIL);
	}

	/** Pushes a table holding each function under its name. */
	public void register(String moduleName, NamedJavaFunction[] functions) {
		LuaTable module = new LuaTable();
		for (NamedJavaFunction f : functions) {
			module.set(f.getName(), function(f));
		}
		push(module);
	}

	// ---------------------------------------------------------------------------
	// Calls
	// ---------------------------------------------------------------------------

	/** Pushes the chunk read from the stream as a function. */
	public void load(InputStream in, String chunkname) {
		push(globals.load(in, chunkname, "t", globals));
	}

	/** Pops the function and its arguments, calls it and pushes its first nresults results. */
	public void call(int nargs, int nresults) {
		LuaValue[] args = new LuaValue[nargs];
		for (int i = nargs - 1; i >= 0; i--) {
			args[i] = pop();
		}
		Varargs results = pop().invoke(args);
		for (int i = 1; i <= nresults; i++) {
			push(results.arg(i));
		}
	}

	private LuaValue function(final JavaFunction f) {
		return new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				int callerBase = base;
				base = stack.size();
				try {
					for (int i = 1; i <= args.narg(); i++) {
						push(args.arg(i));
					}
					int count = f.invoke(LuaState.this);
					List<LuaValue> results = stack.subList(stack.size() - count, stack.size());
					return LuaValue.varargsOf(results.toArray(new LuaValue[count]));
				} finally {
					stack.subList(base, stack.size()).clear();
					base = callerBase;
				}
			}
		};
	}
}
