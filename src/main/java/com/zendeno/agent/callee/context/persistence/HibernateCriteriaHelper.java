/*
 * Describes Hibernate 5 criteria as text: the criteria itself through its provider (entity,
 * alias, subcriteria, restrictions, projection), a restriction entry through its criterion, and
 * anything else (subcriteria, criteria) by its own text.
 */
package com.zendeno.agent.callee.context.persistence;

import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

final class HibernateCriteriaHelper {
    private static final String CRITERIA_IMPL_CLASS = "org.hibernate.internal.CriteriaImpl";

    private HibernateCriteriaHelper() {
    }

    interface CriteriaImplProvider {
        String getCriterionString(Object criterionEntry) throws InvocationTargetException, IllegalAccessException;

        String getCriteriaImplString(Object criteria);
    }

    static String describe(Object item, CriteriaImplProvider provider) {
        if (item == null) {
            return null;
        }
        try {
            String className = item.getClass().getName();
            if (className.equals(CRITERIA_IMPL_CLASS)) {
                return provider.getCriteriaImplString(item);
            } else if (className.equals(CRITERIA_IMPL_CLASS + "$CriterionEntry")) {
                return provider.getCriterionString(item);
            }
        } catch (InvocationTargetException | IllegalAccessException e) {
            return null;
        }
        return item.toString();
    }

    /**
     * Each item's description after a space.
     */
    static String describeAll(Iterator<?> items, CriteriaImplProvider provider) {
        StringBuilder descriptions = new StringBuilder();
        while (items.hasNext()) {
            descriptions.append(' ').append(describe(items.next(), provider));
        }
        return descriptions.toString();
    }
}
