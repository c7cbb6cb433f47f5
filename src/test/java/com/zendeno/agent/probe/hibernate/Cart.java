package com.zendeno.agent.probe.hibernate;

import jakarta.persistence.CascadeType;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToMany;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An entity of the Hibernate example with mapped collections: its items (a set) and its notes (a
 * map), both loaded lazily.
 */
@Entity
public class Cart {
    @Id
    @GeneratedValue(strategy = GenerationType.SEQUENCE)
    public Long id;
    public String owner;
    @OneToMany(cascade = CascadeType.ALL)
    @JoinColumn(name = "cart_id")
    public Set<Item> items = new HashSet<>();
    @ElementCollection
    public Map<String, String> notes = new HashMap<>();

    protected Cart() {
    }

    public Cart(String owner) {
        this.owner = owner;
    }
}
