package com.zendeno.agent.probe.hibernate;

import jakarta.persistence.criteria.CriteriaBuilder;
import jakarta.persistence.criteria.CriteriaQuery;
import jakarta.persistence.criteria.Root;
import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

import java.util.List;
import java.util.Map;

/**
 * A small Hibernate program on an in-memory H2 database, to run under the agent stand-in with the
 * Hibernate probe (README): queries (HQL, native SQL, criteria), entity work (find, a flush with
 * inserts in a JDBC batch, an update and a delete, stateless session operations) and calls on
 * mapped collections (add, addAll, put, putAll, a lazy initialisation).
 */
public class HibernateExample {
    public static SessionFactory sessionFactory(String database) {
        return new Configuration().addAnnotatedClass(Item.class).addAnnotatedClass(Cart.class)
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:" + database + ";DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .setProperty("hibernate.jdbc.batch_size", "10")
                .buildSessionFactory();
    }

    public static void main(String[] args) {
        try (SessionFactory factory = sessionFactory("example")) {
            Cart cart = new Cart("ann");
            cart.items.add(new Item("pen", 2));
            cart.items.add(new Item("ink", 1));
            cart.items.add(new Item("pad", 3));
            factory.inTransaction(session -> session.persist(cart));

            factory.inTransaction(session -> {
                session.createQuery("from Item i where i.price > :price", Item.class).setParameter("price", 1).list();
                session.createNativeQuery("select name from Item order by name", String.class).list();
                CriteriaBuilder builder = session.getCriteriaBuilder();
                CriteriaQuery<Item> criteria = builder.createQuery(Item.class);
                Root<Item> item = criteria.from(Item.class);
                session.createQuery(criteria.where(builder.lt(item.get("price"), 3))).list();

                Cart found = session.find(Cart.class, cart.id);
                Hibernate.initialize(found.items);
                Item pen = found.items.stream().filter(i -> i.name.equals("pen")).findFirst().orElseThrow();
                pen.price = 4;
                Item ink = found.items.stream().filter(i -> i.name.equals("ink")).findFirst().orElseThrow();
                found.items.remove(ink);
                session.remove(ink);
                found.items.add(new Item("cap", 5));
                found.items.addAll(List.of(new Item("box", 6), new Item("bag", 7)));
                found.notes.put("colour", "red");
                found.notes.putAll(Map.of("size", "small", "shape", "round", "fabric", "wool"));
            });

            factory.inStatelessTransaction(session -> {
                Item lid = new Item("lid", 8);
                session.insert(lid);
                lid.price = 9;
                session.update(lid);
                session.delete(lid);
            });
            System.out.println("Hibernate example done");
        }
    }
}
