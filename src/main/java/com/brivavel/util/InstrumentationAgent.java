package com.brivavel.util;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Stack;

/**
 * Provides methods to calculate the size of an arbitrary object.
 * Uses an Instrumentation agent that is added with the -javaagent flag.
 */
public class InstrumentationAgent {

    private static Instrumentation inst = null;

    private static final long minIntervalBetweenGc=10000L;
    private static long lastGcAttempt=0L;
    
    static {
      // Fall back to the instrumentation stored in the system properties by premain().
      if (inst == null) {
        inst = (Instrumentation)System.getProperties().get("com.brivavel.util.InstrumentationAgent.Instrumentation");
      }
    }
    
    public static void premain(String args, Instrumentation _inst) {
        inst = _inst;
        // The property lets the static initializer of any other loading of this class pick up the
        // same agent.
        System.getProperties().put("com.brivavel.util.InstrumentationAgent.Instrumentation",_inst);
    }

    /**
     * Returns the (shallow) size of the specified object, in bytes, or 0 if the JVM was not run with
     * an instrumentation agent.
     * @param obj
     * @return object size on heap, in bytes, or 0 if no instrumentation agent
     */
    public static long getObjectSize(Object obj) {
        // Without an agent every size is 0, so estimates stay 0.
        if (inst==null) return 0;
        return inst.getObjectSize(obj);
    }

    /**
     * Returns the total estimated memory size of an object, its references, and any 
     *  referenced objects recursively.
     * 
     * @param rootObj root object to be measured
     * @return the total size of all of the objects reachable from the root
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static long calculateDeepSize(Object rootObj) throws IllegalArgumentException, IllegalAccessException {
        if (inst==null) return 0;
        long size = 0;
        // Objects are tracked by identity, not equals(), so shared or cyclic references are
        // counted once and the walk terminates.
        Map<Object, Void> seen = new IdentityHashMap<Object, Void>();
        // An explicit stack rather than recursion keeps long reference chains from overflowing the
        // thread stack.
        Stack<Object> stack = new Stack<Object>();
        stack.push(rootObj);
        while (!stack.isEmpty()) {
            Object cur = stack.pop();
            if (cur == null || seen.containsKey(cur))
                continue;
            seen.put(cur, null);
            long osize = getObjectSize(cur);
            size += osize;
            Class<?> clazz = cur.getClass();
            // Primitive arrays hold no references, and their shallow size already covers the
            // elements.
            if (clazz.isArray() && clazz.getComponentType().isPrimitive())
                continue;
            if (clazz.isArray()) {
                // Null elements are pushed too and skipped when popped.
                for (Object o2 : (Object[])cur) stack.push(o2);
                continue;
            }
            // getDeclaredFields returns only one class's own fields, so superclasses are walked to
            // reach inherited references.
            while (clazz != null) {
                for (Field f : clazz.getDeclaredFields()) {
                    // Static fields belong to the class, not this instance. Primitive fields are
                    // already part of the shallow size.
                    if ((f.getModifiers() & Modifier.STATIC) == 0 && !f.getType().isPrimitive()) {
                        f.setAccessible(true);
                        stack.push(f.get(cur));
                    }
                }
                clazz = clazz.getSuperclass();
            }
        }
        return size;
    }
    
    /**
     * This class calculates sizes of objects by extrapolating from a sample:
     * only every sampleInterval-th accumulation is actually measured. This class
     * is not thread-safe.
     * 
     */
    public static class SampledSizeEstimator
    {
        private final int sampleInterval;
        private int count = 0;
        private int samples = 0;
        private long sampledSize = 0;

        public SampledSizeEstimator(int sampleInterval) {
            this.sampleInterval = sampleInterval;
        }
        
        /**
         * Accumulates a sample based on the supplied factor and objects, if appropriate.
         * 
         * @param overhead
         * @param objs
         * @throws IllegalArgumentException
         * @throws IllegalAccessException
         */
        public void accumulate(long overhead, Object... objs) throws IllegalArgumentException, IllegalAccessException {
            // The first call is always sampled. A sampleInterval of zero makes this modulo throw
            // ArithmeticException.
            if (count++ % sampleInterval == 0) {
                sampledSize += overhead;
                for (Object o : objs) {
                    sampledSize += calculateDeepSize(o);
                }
                samples++;
            }
        }

        /**
         * Gets a size estimate based on the observed sizes and number of objects accumulated.
         * @return the extrapolated total size, or 0 if nothing was sampled
         */
        public long getTotalSizeEstimate() {
            if (samples == 0) {
                return 0;
            }
            // Multiplying before dividing keeps integer division from truncating the per-sample
            // average. With an interval of 10 and 25 accumulations, samples are taken at counts 0,
            // 10 and 20; if they total 300 bytes, the estimate is 25 * 300 / 3 = 2500.
            return count * sampledSize / samples;
        }
    }
    
    /**
     * 
     * @return a heuristic of how much memory we are allowed to use: the maximum heap
     * size minus the memory currently in use.
     * 
     */
    public static long getMemoryLimitHeuristic()
    {
        // Max minus used memory, where used is total minus free. For example, max 1000, total 600
        // and free 200 give 1000 - 400 = 600.
        return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory()
                + Runtime.getRuntime().freeMemory();
    }

    /**
     * Maybe collect some garbage. Requests a GC if none was requested within the last
     * minIntervalBetweenGc milliseconds, then, if the last request was recent, waits up to
     * a second for the free memory to change.
     * 
     */
    private static synchronized void tryGarbageCollect()
    {
        long freeMemory = Runtime.getRuntime().freeMemory();
        // System.gc() is requested at most once per minIntervalBetweenGc milliseconds.
        if (System.currentTimeMillis() - lastGcAttempt > minIntervalBetweenGc) {
            System.gc();
            lastGcAttempt = System.currentTimeMillis();
        }
        long waitTime = 1000L;    // 1 second
        // Waits only after a recent request, polling every 100 ms, at most ten times, until free
        // memory changes.
        if (System.currentTimeMillis() - lastGcAttempt < waitTime) {
            try {
                while (waitTime > 0 && Runtime.getRuntime().freeMemory() == freeMemory) {
                    Thread.sleep(100);  
                    waitTime = waitTime - 100;  
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status so callers can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    /**
     * Checks whether a heuristic we have of "how much memory we can definitely consume" is adequate
     * to handle an allocation that's planned. Throws an exception if not, and otherwise just returns.
     * 
     */
    public static void checkMemoryLimitHeuristic(SampledSizeEstimator estimatedSize)
    {
        long totalSizeEstimate = estimatedSize.getTotalSizeEstimate(); 
        long memoryLimitHeuristic = getMemoryLimitHeuristic();
        
        if (totalSizeEstimate > memoryLimitHeuristic)
        {
            // try and collect some memory by polling the GC
            tryGarbageCollect();

            // re-check the heuristic
            memoryLimitHeuristic = getMemoryLimitHeuristic();

            if (totalSizeEstimate > memoryLimitHeuristic)
            {
                System.out.println("Low memory condition: query: " + totalSizeEstimate
                        + ", limit: " + memoryLimitHeuristic + ", max: "
                        + Runtime.getRuntime().maxMemory() + ", total: "
                        + Runtime.getRuntime().totalMemory() + ", free: "
                        + Runtime.getRuntime().freeMemory());
                throw new InstrumentationException("Insufficient memory available to complete query ("
                        + totalSizeEstimate + " bytes used so far, " + memoryLimitHeuristic
                        + " bytes permitted for this query)");
            }
        }
    }

    /**
     * Thrown when a query would exceed the memory available.
     *
     */
    public static class InstrumentationException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public InstrumentationException(String msg)
        {
            super(msg);
        }
    }
}
