package com.zendeno.agent.probe.hibernate;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * An entity of the Hibernate example: an item with a price.
 */
@Entity
public class Item {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    public Long id;
    public String name;
    public int price;

    protected Item() {
    }

    public Item(String name, int price) {
        this.name = name;
        this.price = price;
    }
}
