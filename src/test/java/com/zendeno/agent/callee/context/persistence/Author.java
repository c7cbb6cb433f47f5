package com.zendeno.agent.callee.context.persistence;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

/**
 * An author, an entity of OpenJpaContextImplTest.
 */
@Entity
public class Author {
    @Id
    @GeneratedValue
    public long id;

    public Author() {
    }
}
