package com.zendeno.agent.callee.context.persistence;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import org.apache.openjpa.jdbc.kernel.OperationOrderUpdateManager;
import org.apache.openjpa.jdbc.kernel.PreparedStatementManager;
import org.apache.openjpa.jdbc.sql.Row;
import org.apache.openjpa.jdbc.sql.RowManager;
import org.apache.openjpa.jdbc.sql.RowManagerImpl;
import org.apache.openjpa.kernel.jpql.JPQLParser;
import org.apache.openjpa.meta.FieldMetaData;
import org.apache.openjpa.persistence.JPAFacadeHelper;
import org.apache.openjpa.persistence.OpenJPAPersistence;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * OpenJpaContextImpl's getters on real OpenJPA objects of a JPA program on H2: no code path of
 * the agent reaches the OpenJPA context, so its getters are its job.
 */
class OpenJpaContextImplTest {
    /**
     * The rows of each flush, as OpenJPA's update manager writes them.
     */
    public static class RowCapture extends OperationOrderUpdateManager {
        static final List<Row> rows = new ArrayList<>();

        @Override
        protected Collection flush(RowManager rowManager, PreparedStatementManager statements, Collection exceptions) {
            RowManagerImpl manager = (RowManagerImpl) rowManager;
            rows.addAll(manager.getInserts());
            rows.addAll(manager.getUpdates());
            rows.addAll(manager.getDeletes());
            return super.flush(rowManager, statements, exceptions);
        }
    }

    @Test
    void gettersReadQueriesStateManagersRowsAndFields() {
        OpenJpaContextImpl context = OpenJpaContextImpl.INSTANCE;
        EntityManagerFactory factory = OpenJPAPersistence.createEntityManagerFactory("openjpa-test",
                "META-INF/openjpa-test.xml");
        try (factory; EntityManager manager = factory.createEntityManager()) {
            Author author = new Author();
            Book book = new Book();
            book.author = author;
            manager.getTransaction().begin();
            manager.persist(author);
            manager.persist(book);
            manager.flush();
            book.title = "Emma";
            manager.flush();
            manager.remove(book);
            manager.getTransaction().commit();

            assertEquals(JPQLParser.LANG_JPQL, context.getQueryLanguage(manager.createQuery("select b from Book b")));
            Object stateManager = JPAFacadeHelper.toBroker(manager).getStateManager(author);
            assertSame(author, context.getManagedInstance(stateManager));
            List<String> actions = RowCapture.rows.stream().map(row -> context.getRowAction(row) + " "
                    + context.getManagedInstance(context.getPrimaryKey(row)).getClass().getSimpleName()).toList();
            assertEquals(List.of(Row.ACTION_INSERT + " Author", Row.ACTION_INSERT + " Book", Row.ACTION_UPDATE + " Book",
                    Row.ACTION_DELETE + " Book"), actions);
            FieldMetaData field = JPAFacadeHelper.getMetaData(manager, Book.class).getField("author");
            assertEquals(FieldMetaData.MANY_TO_ONE, context.getAssociationType(field));
            assertNull(context.getRowAction(field));
        }
    }
}
