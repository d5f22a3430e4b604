/*
 * Abstract BinderStubBase that also implements ServiceInterface, passing null and 0 to its
 * superclass.
 */
package service;

import binder.BinderStubBase;

public abstract class AbstractBinderStub extends BinderStubBase implements ServiceInterface {
    public static final int DEFAULT_FLAGS = 0;

    protected AbstractBinderStub() {
        super(null, 0);
    }
}
