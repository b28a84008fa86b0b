// Stand-in for J2V8's V8 runtime (J2V8 runs only on Android's native code): the members the map library calls,
// handed on to the GraalJS polyglot engine (pure Java, interpreter mode on a stock JDK).
package com.eclipsesource.v8;

import java.lang.ref.Cleaner;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Engine;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;

public class V8 {

    static {
        // the plain interpreter runtime: the optimizing one loads a native library that only one class loader may hold
        System.setProperty("truffle.UseFallbackRuntime", "true");
    }

    // One engine for all runtimes, so a script evaluated again (turf.js) is parsed once.
    private static final Engine ENGINE = Engine.newBuilder("js").option("engine.WarnInterpreterOnly", "false").build();
    private static final Cleaner CLEANER = Cleaner.create();

    private final Context context;

    private V8() {
        context = Context.newBuilder("js").engine(ENGINE).build();
        Context toClose = context;
        // a runtime that is not released has its context closed once it is unreachable
        CLEANER.register(this, toClose::close);
    }

    public static V8 createV8Runtime() {
        return new V8();
    }

    /** Frees the runtime; it takes no more scripts. */
    public void release() {
        context.close();
    }

    public void executeVoidScript(String script) {
        eval(script);
    }

    /** The script's value: a String, Integer, Double or Boolean; null for null and undefined. */
    public Object executeScript(String script) {
        Value value = eval(script);
        if (value.isString()) return value.asString();
        if (value.isBoolean()) return value.asBoolean();
        if (value.isNumber()) return value.fitsInInt() ? (Object) value.asInt() : (Object) value.asDouble();
        if (value.isNull()) return null;
        return value.toString();
    }

    private Value eval(String script) {
        return context.eval(Source.newBuilder("js", script, "script.js").cached(true).buildLiteral());
    }
}
