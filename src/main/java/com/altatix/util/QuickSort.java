package com.altatix.util;

public abstract class QuickSort {

  public QuickSort() {
  }

  public abstract int compareTo(int k, int n);

  public abstract void swap(int k, int n);

  /**
   * Sorts indices k through n inclusive. The pivot is compared by index, not as a copied value, so
   * its index must follow it through every swap.
   */
  public void sort(int k, int n) {
    int n1, k1;
    while (true) {
      int i1 = (k + n) >> 1; // the middle index
      n1 = n;
      k1 = k;
      while (true) {
        while (compareTo(k1, i1) < 0) // from the beginning towards the middle
        {
          ++k1;
        }
        while (compareTo(n1, i1) > 0) // from the end towards the middle
        {
          --n1;
        }
        if (k1 <= n1) // swap the pair found on the wrong sides
        {
          swap(k1, n1);

          // keep following the middle element after the swap
          if (i1 == k1) {
            i1 = n1;
          } else if (i1 == n1) {
            i1 = k1;
          }

          // next iteration
          ++k1;
          --n1;
        }
        if (k1 > n1) { // if they've met...
          break;
        }
      }
      // Recurses only into the left part and loops on the right one.
      if (k < n1) {
        sort(k, n1);
      }
      if (k1 >= n) {
        break;
      }
      k = k1;
    }
    return;
  }

}
