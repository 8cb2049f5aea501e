package com.brivavel.analytics.constraint;

import com.brivavel.analytics.model.Component;

/**
 * A test on one value: a component of one dimension, or a whole key.
 */
public interface Constraint<X> {

    boolean apply(X x);

    /** Accepts every value, including null. */
    @SuppressWarnings("rawtypes")
    Constraint everything = new Constraint() {
        @Override
        public boolean apply(Object x) {
            return true;
        }

        @Override
        public String toString() {
            return "everything";
        }
    };

    /**
     * Accepts values equal to the given one. Components are compared by value, so their bucket
     * ids do not matter.
     */
    public static class Equality<T> implements Constraint<T> {
        private final T value;

        public Equality(T value) {
            this.value = value;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        @Override
        public boolean apply(T x) {
            if (value == null || x == null)
                return value == x;
            if (value instanceof Component)
                return ((Component) value).equalsByValue((Component) x);
            return value.equals(x);
        }

        @Override
        public String toString() {
            return "=" + value;
        }
    }

    /**
     * Accepts components whose value, as text, starts with the prefix.
     */
    public static class StartsWith implements Constraint<Object> {
        private final String prefix;

        public StartsWith(String prefix) {
            this.prefix = prefix;
        }

        @Override
        public boolean apply(Object x) {
            return x != null && ((Component<?, ?>) x).value().toString().startsWith(prefix);
        }

        @Override
        public String toString() {
            return "startsWith(" + prefix + ")";
        }
    }
}
