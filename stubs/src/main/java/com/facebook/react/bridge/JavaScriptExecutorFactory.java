/* Stand-in for React Native's runtime, which can't run here (its JavaScript engine is native): only the members that this project calls. */
package com.facebook.react.bridge;

public interface JavaScriptExecutorFactory {
}
