/*
 * A growable bit set stored as 64-bit words in a LongArray. wordsInUse counts words up to the
 * highest non-zero one, and every word past it is zero. set may grow the array and raise
 * wordsInUse, clear and clearAll lower it, and queries only read words below it, so bits past it
 * read as clear. close releases the array.
 */
package com.zendeno.core.util.collections;

import com.zendeno.core.storage.offheap.arrays.LongArray;

public class BitVector
        implements AutoCloseable {

   /*
    * The bits are packed into an array of "words". A word is
    * a long, which consists of 64 bits, requiring 6 address bits.
    */
   private final static int LOG_BITS = 6;

   /** Number of bits in a word */
   private final static int BITS_PER_WORD = 1 << LOG_BITS;

   /** All ones in a word */
   private final static long ALL_ONES = 0xffffffffffffffffL;

   /** The longs that represent the bits */
   private LongArray words;

   /** The number of words in use */
   private transient int wordsInUse = 0;

   /**
    * Given a bit index return word index containing it.
    */
   private static int wordIndex(int bitIndex) {
      // Example: bit 130 >> 6 gives word 2; callers reject negative indexes first.
      return bitIndex >> LOG_BITS;
   }

   /**
    * This is used to perform correctness checks.
    */
   private void checkInvariants() {
      assert(wordsInUse == 0 || words.get(wordsInUse - 1) != 0);
      assert(wordsInUse >= 0 && wordsInUse <= words.length());
      // Words past wordsInUse must stay zero so that raising wordsInUse later exposes no old bits.
      assert(wordsInUse == words.length() || words.get(wordsInUse) == 0);
   }

   /**
    * Sets the field wordsInUse to the logical size in words of the bit set.
    * WARNING:This method assumes that the number of words actually in use is
    * less than or equal to the current value of wordsInUse!
    */
   private void trimToSize() {
      int i;
      for (i = wordsInUse - 1; i >= 0; i--) {
         if (words.get(i) != 0)
            break;
      }

      // If every word is zero, the loop ends at -1 and wordsInUse becomes 0.
      wordsInUse = i+1; // The new logical size
   }


   public BitVector() {
      initWords(BITS_PER_WORD);
   }

   public BitVector(int nbits) {
      // nbits can't be negative; size 0 is OK
      if (nbits < 0)
         throw new NegativeArraySizeException("nbits < 0: " + nbits);

      initWords(nbits);
   }

   private synchronized void initWords(int nbits) {
      // nbits 0 gives wordIndex(-1) + 1 = 0 words, 64 gives 1 word and 65 gives 2.
      words = new LongArray(wordIndex(nbits - 1) + 1);
   }

   /**
    * Ensures that the LongArray can hold enough words.
    * @param wordsRequired the minimum acceptable number of words.
    */
   private void ensureWords(int wordsRequired) {
      // Example: a 4-word array asked for 5 grows to 8; an empty one grows straight to the
      // required count.
      if (words.length() < wordsRequired) {
         // Allocate larger of doubled size or required size
         int request = Math.max(2 * words.length(), wordsRequired);
         // The field is swapped under the same lock that initWords and close use.
         synchronized (this) {
            words = words.resize(request);
         }
      }
   }

   /**
    * Ensures that the LongArray can accommodate a given word index,
    * temporarily violating the invariants.  The caller must
    * restore the invariants before returning to the user.
    * @param index the word index to be accommodated.
    */
   private void ensureCapacity(int index) {
      int required = index + 1;
      if (wordsInUse < required) {
         ensureWords(required);
         // The new top word may still be zero here; set writes its bit right after, which restores
         // the invariants.
         wordsInUse = required;
      }
   }

   public void set(int bitIndex) {
      if (bitIndex < 0)
         throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

      int wordIndex = wordIndex(bitIndex);
      ensureCapacity(wordIndex);
      // A long shift uses only the low 6 bits of its count, so bit 130 sets bit 2 of word 2.
      words.set(wordIndex, words.get(wordIndex) | (1L << bitIndex)); // Restores invariants

      checkInvariants();
   }

   /**
    * Sets the bit at the specified index to the specified value.
    *
    * @param  bitIndex a bit index
    * @param  value a boolean value to set
    * @throws IndexOutOfBoundsException if the specified index is negative
    */
   public void set(int bitIndex, boolean value) {
      if (value)
         set(bitIndex);
      else
         clear(bitIndex);
   }

   /**
    * Sets the bit specified by the index to {@code false}.
    * @param bitIndex the index of the bit to be cleared.
    * @throws IndexOutOfBoundsException if the specified index is negative.
    */
   public void clear(int bitIndex) {
      if (bitIndex < 0)
         throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

      int wordIndex = wordIndex(bitIndex);
      // Such a bit is already clear, so nothing grows.
      if (wordIndex >= wordsInUse)
         return;

      words.set(wordIndex, words.get(wordIndex) & ~(1L << bitIndex));
      // Clearing may zero the top word, so wordsInUse must be recomputed.
      trimToSize(); // Restores invariants

      checkInvariants();
   }

   /**
    * Sets all of the bits in this BitSet to {@code false}.
    */
   public void clearAll() {
      // Zeroes each in-use word while shrinking the count; the array keeps its length.
      while (wordsInUse > 0)
         words.set(--wordsInUse, 0L);
   }

   public boolean get(int bitIndex) {
      if (bitIndex < 0)
         throw new IndexOutOfBoundsException("bitIndex < 0: " + bitIndex);

      checkInvariants();

      int wordIndex = wordIndex(bitIndex);
      return ((wordIndex < wordsInUse) && ((words.get(wordIndex) & (1L << bitIndex)) != 0));
   }

   public int nextSetBit(int fromIndex) {
      if (fromIndex < 0)
         throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);

      checkInvariants();

      int u = wordIndex(fromIndex);
      if (u >= wordsInUse)
         return -1;

      // The shift count is taken mod 64, so the mask drops the bits below fromIndex in its word;
      // e.g. fromIndex 70 drops the low 6 bits of word 1.
      long word = words.get(u) & (ALL_ONES << fromIndex);
      while (true) {
         // Example: u of 1 with 3 trailing zeros gives 67.
         if (word != 0)
            return (u * BITS_PER_WORD) + Long.numberOfTrailingZeros(word);
         if (++u == wordsInUse)
            return -1;
         word = words.get(u);
      }
   }

   public int nextClearBit(int fromIndex) {
      if (fromIndex < 0)
         throw new IndexOutOfBoundsException("fromIndex < 0: " + fromIndex);

      checkInvariants();

      int u = wordIndex(fromIndex);
      // Bits past the in-use words are all clear, so fromIndex itself qualifies.
      if (u >= wordsInUse)
         return fromIndex;

      long word = ~words.get(u) & (ALL_ONES << fromIndex);

      while (true) {
         if (word != 0)
            return (u * BITS_PER_WORD) + Long.numberOfTrailingZeros(word);
         // If all in-use words are full, the answer lies just past them, e.g. 128 for two words.
         if (++u == wordsInUse)
            return wordsInUse * BITS_PER_WORD;
         word = ~words.get(u);
      }
   }

   public int previousSetBit(int fromIndex) {
      if (fromIndex < 0) {
         // -1 is accepted and answered with -1, so callers stepping downward can stop there.
         if (fromIndex == -1)
            return -1;
         throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
      }

      checkInvariants();

      int u = wordIndex(fromIndex);
      // Past the in-use words the answer is the highest set bit, length() - 1, which is -1 when
      // empty.
      if (u >= wordsInUse)
         return length() - 1;

      // -(fromIndex+1) mod 64 keeps bits 0 through fromIndex mod 64; fromIndex 5 shifts by 58,
      // leaving the six low bits.
      long word = words.get(u) & (ALL_ONES >>> -(fromIndex+1));

      while (true) {
         // Example: word 0 with highest bit 5 has 58 leading zeros, giving 64 - 1 - 58 = 5.
         if (word != 0)
            return (u + 1) * BITS_PER_WORD - 1 - Long.numberOfLeadingZeros(word);
         // Tests before decrementing, so word 0 is still examined before the search ends.
         if (u-- == 0)
            return -1;
         word = words.get(u);
      }
   }

   public int previousClearBit(int fromIndex) {
      if (fromIndex < 0) {
         if (fromIndex == -1)
            return -1;
         throw new IndexOutOfBoundsException("fromIndex < -1: " + fromIndex);
      }

      checkInvariants();

      int u = wordIndex(fromIndex);
      if (u >= wordsInUse)
         return fromIndex;

      long word = ~words.get(u) & (ALL_ONES >>> -(fromIndex+1));

      while (true) {
         if (word != 0)
            return (u + 1) * BITS_PER_WORD - 1 - Long.numberOfLeadingZeros(word);
         if (u-- == 0)
            return -1;
         word = ~words.get(u);
      }
   }

   public int length() {
      if (wordsInUse == 0)
         return 0;

      // Index of the highest set bit plus one; two words in use with a top word of 0b101 give 64 +
      // 3 = 67.
      return BITS_PER_WORD * (wordsInUse - 1) +
              (BITS_PER_WORD - Long.numberOfLeadingZeros(words.get(wordsInUse - 1)));
   }

   // Query Operations

   public boolean isEmpty() {
      return wordsInUse == 0;
   }

   public int cardinality() {
      int sum = 0;
      for (int i = 0; i < wordsInUse; i++)
         sum += Long.bitCount(words.get(i));
      return sum;
   }

   public int capacity() {
      // Counts allocated bits, which can exceed length().
      return words.length() * BITS_PER_WORD;
   }

   @Override
   public synchronized void close() {
      words.close();
   }
}
