/*
 * Holds one object and gives the superclass constructor an interface name string and the value 2.
 */
package app.wrapper;

import e3.j_2;

public final class ObjectWrapper extends j_2 {

    public final Object wrapped;

    public ObjectWrapper(Object wrapped) {
        super("com.google.android.gms.dynamic.IObjectWrapper", 2);
        this.wrapped = wrapped;
    }
}
