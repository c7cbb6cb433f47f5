/*
 * Wraps a ResourceScope that it creates and owns and passes every set operation through to it;
 * close releases that set's table.
 */
package com.zendeno.core.util.collections;

import com.zendeno.agent.collections.primitive.IntCollection;
import com.zendeno.agent.collections.primitive.IntIterator;

import java.util.Iterator;

public class SetBuilder implements IntSet, AutoCloseable {
   private final ResourceScope set;

   public SetBuilder() {
      this.set = new ResourceScope();
   }

   public SetBuilder(int capacity) {
      // The capacity goes to ResourceScope, which rounds it before allocating.
      this.set = new ResourceScope(capacity);
   }

   /**
    * Returns this for chaining; a policy that refuses growth makes a later add throw
    * OverflowException.
    */
   public SetBuilder setRehashPolicy(ResourceScope.RehashPolicy policy) {
      set.setRehashPolicy(policy);
      return this;
   }

   @Override
   public int size() {
      return set.size();
   }

   @Override
   public void put(int i) {
      // Same as add but drops the result that tells whether the value was new.
      set.add(i);
   }

   @Override
   public boolean add(int i) {
      return set.add(i);
   }

   @Override
   public boolean containsAll(IntCollection intCollection) {
      return set.containsAll(intCollection);
   }

   @Override
   public void clear() {
      set.clear();
   }

   @Override
   public boolean contains(int i) {
      return set.contains(i);
   }

   @Override
   public boolean addAll(IntCollection intCollection) {
      return set.addAll(intCollection);
   }

   @Override
   public boolean	isEmpty() {
      return set.isEmpty();
   }

   @Override
   public IntIterator intIterator() {
      return set.intIterator();
   }

   @Override
   public boolean rem(int i) {
      return set.remove(i);
   }

   @Override
   public boolean removeAll(IntCollection intCollection) {
      return set.removeAll(intCollection);
   }

   @Override
   public boolean retainAll(IntCollection intCollection) {
      return set.retainAll(intCollection);
   }

   @Override
   public int[] toIntArray() {
      return set.toIntArray();
   }

   @Override
   public int[] toArray(int[] ints) {
      return set.toArray(ints);
   }

   @Override
   public void close() {
      set.close();
   }

   @Override
   public IntIterator iterator() {
      // Hands out intIterator(), so values come in the wrapped set's table order.
      return intIterator();
   }
}
