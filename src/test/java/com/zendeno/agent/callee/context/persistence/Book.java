package com.zendeno.agent.callee.context.persistence;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

/**
 * A book by an author, an entity of OpenJpaContextImplTest.
 */
@Entity
public class Book {
    @Id
    @GeneratedValue
    public long id;
    public String title;
    @ManyToOne
    public Author author;

    public Book() {
    }
}
