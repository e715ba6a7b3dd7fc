/*
 * Holds a FIFO of doubles in a LinkedBlockingQueue. FeedbackGenerator uses it as a rolling
 * history, and toArray copies it in head-to-tail order.
 */
package com.evribex.audiohaptic;

import java.util.concurrent.LinkedBlockingQueue;

public class CustomQueue {
    private LinkedBlockingQueue<Double> queue = new LinkedBlockingQueue<>();

    public void enqueue(double value)
    {
        // offer on this unbounded queue never rejects, so callers must trim with dequeue
        // themselves.
        queue.offer(value);
    }

    public int getCount()
    {
        return queue.size();
    }

    public void dequeue()
    {
        queue.poll();
    }

    public double[] toArray() {
        double[] newArray = new double[queue.size()];

        Object[] temp =  queue.toArray();

        for (int i = 0; i < queue.size(); i++) {
            newArray[i] = (double) temp[i];
        }

        return newArray;
    }
}
