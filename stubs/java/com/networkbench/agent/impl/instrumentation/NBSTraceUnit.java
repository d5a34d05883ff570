// Stands in for the APM agent's (com.networkbench) trace record; the stand-in records nothing.
package com.networkbench.agent.impl.instrumentation;

public class NBSTraceUnit {
}
