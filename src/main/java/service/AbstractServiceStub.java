/*
 * Abstract BinderStubBase that also implements AppStorage, passing null and 0 to its superclass.
 */
package service;

import binder.BinderStubBase;

public abstract class AbstractServiceStub extends BinderStubBase implements AppStorage {
    public static final int DEFAULT_FLAGS = 0;

    protected AbstractServiceStub() {
        super(null, 0);
    }
}
