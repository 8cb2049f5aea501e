package com.brivavel.analytics.constraint;

import com.brivavel.analytics.aql.statement.AbstractBagExpression;
import com.brivavel.analytics.model.Component;
import com.brivavel.analytics.model.StringType;
import com.brivavel.analytics.model.dim.BagDim;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds constraints that combine others, or test bags.
 */
public class ConstraintFactory {

    /** Accepts a value that any of the constraints accepts. */
    @SafeVarargs
    public static <T> Constraint<T> disjunction(final Constraint<T>... c) {
        return new Constraint<T>() {
            @Override
            public boolean apply(T x) {
                for (Constraint<T> constraint : c) {
                    if (constraint.apply(x))
                        return true;
                }
                return false;
            }

            @Override
            public String toString() {
                return "any" + Arrays.toString(c);
            }
        };
    }

    /**
     * Accepts a bag, or a single word of a bag split into words, whose words match the bag
     * expression.
     */
    @SuppressWarnings("rawtypes")
    public static Constraint fromBagConstraint(final AbstractBagExpression e) {
        return new Constraint<Component>() {
            @Override
            public boolean apply(Component x) {
                return x != null && e.matches(words(x));
            }

            @Override
            public String toString() {
                return "bag(" + e + ")";
            }
        };
    }

    /**
     * Accepts a bag, or a single word of a bag split into words, that has a word in common with
     * the given bag.
     */
    @SuppressWarnings("rawtypes")
    public static Constraint matchAny(final BagDim.BagType bag) {
        final Set<String> bagWords = words(bag);
        return new Constraint<Component>() {
            @Override
            public boolean apply(Component x) {
                if (x == null)
                    return false;
                for (String word : words(x)) {
                    if (bagWords.contains(word))
                        return true;
                }
                return false;
            }

            @Override
            public String toString() {
                return "any" + bagWords;
            }
        };
    }

    @SuppressWarnings("rawtypes")
    private static Set<String> words(Component x) {
        Set<String> words = new HashSet<String>();
        if (x instanceof BagDim.BagType) {
            for (StringType word : ((BagDim.BagType) x).words)
                words.add(word.value());
        } else {
            words.add(((StringType) x).value());
        }
        return words;
    }
}
