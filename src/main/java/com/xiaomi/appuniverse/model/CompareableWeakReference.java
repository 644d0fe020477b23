/*
 * A weak reference whose equality rests on the referent's hash code, captured at construction, so
 * it still works as a hash key after the referent is collected.
 */
package com.xiaomi.appuniverse.model;

import java.lang.ref.WeakReference;

public class CompareableWeakReference<T> extends WeakReference<T> {
    private final int mHashCode;

    /**
     * The referent must be non-null, because its hashCode is read here.
     */
    public CompareableWeakReference(T referent) {
        super(referent);
        this.mHashCode = referent.hashCode();
    }

    @Override
    public boolean equals(Object object) {
        // Equal when both are exactly this class and their stored hash codes match; the referents
        // themselves are never compared.
        return object != null && CompareableWeakReference.class == object.getClass() && hashCode() == object.hashCode();
    }

    @Override
    public int hashCode() {
        return this.mHashCode;
    }
}
