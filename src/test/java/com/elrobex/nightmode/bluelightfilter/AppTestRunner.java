/*
 * The runner that the test classes here name in @RunWith. It changes only the class-loader
 * configuration and otherwise runs tests exactly as RobolectricTestRunner does.
 */
package com.elrobex.nightmode.bluelightfilter;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, keeping NativeUtil out of the sandbox: libblfhelper loads into one class
 * loader only, and every Robolectric configuration makes a sandbox loader of its own.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Extends the default configuration built for each test method and marks the named class
        // as not acquired, so it is loaded by the outer loader that all sandboxes share.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquireClass("com.cylalor.blfhelper.NativeUtil")
                .build();
    }
}
