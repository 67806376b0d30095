package com.quaretec.rpbean.concurrent;

/**
 * Computational Tasks returning values.
 * <p>
 * <b>Sample Usage.</b>
 * <pre>
 *
 * class CallableSieve implements Callable {
 *   private final boolean[] sieve;
 *   private final int size;
 *   CallableSieve(int n) { sieve = new boolean[n+1]; size = n; }
 *   public Object call() {
 *     for (int i = 2; i * i <= size; ++i) {
 *       if (sieve[i] == false) {
 *         for (int j = 2 * i; j <= size; j += i) sieve[j] = true;
 *       }
 *     }
 *     int pc = 0;
 *     for (int i = 2; i <= size; ++i)
 *       if (sieve[i] == false) ++pc;
 *     int[] primes = new int[pc];
 *     int k = 0;
 *     for (int i = 2; i <= size; ++i) {
 *       if (sieve[i] == false)
 *         primes[k++] = i;
 *     }
 *     return primes;
 *   }
 * }
 * </pre>
 */

public interface Callable {
	/**
	 * Performs the computation.
	 *
	 * @return some result object
	 * @throws Exception if the result cannot be computed
	 **/
	Object call() throws Exception;
}
