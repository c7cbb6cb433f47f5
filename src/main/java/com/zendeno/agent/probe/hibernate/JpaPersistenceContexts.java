/*
 * The callee contexts of the JPA providers other than Hibernate.
 */
package com.zendeno.agent.probe.hibernate;

public final class JpaPersistenceContexts {
    private JpaPersistenceContexts() {
    }

    /**
     * Reads a JPA provider's objects by reflection: null where the provider is missing or the
     * object is not of the provider's type.
     */
    public interface JpaContextResolver {
        /**
         * The kind of association of a mapped field.
         */
        Integer getAssociationType(Object field);

        /**
         * The entity a state manager manages.
         */
        Object getManagedInstance(Object stateManager);

        /**
         * The language of a query, e.g. JPQL.
         */
        Object getQueryLanguage(Object query);

        /**
         * The state manager of the entity a row is written for.
         */
        Object getPrimaryKey(Object row);

        /**
         * Whether a row is inserted, updated or deleted.
         */
        Integer getRowAction(Object row);
    }
}
