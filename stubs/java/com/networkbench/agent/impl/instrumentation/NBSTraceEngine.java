// Stands in for the APM agent's (com.networkbench) trace engine; tracing does nothing.
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceEngine {

    public static void startTracing(String name) {
    }

    public static void startTracingInFragment(String name) {
    }
}
