/*
 * Passes bytes from one thread to another through a fixed ring buffer whose live bytes start at
 * head and run for size, wrapping at the end of the array. Every method holds the queue's monitor.
 * write waits on it for room and read waits for data, and each calls notifyAll after every chunk
 * it moves, so a write longer than the capacity and a read longer than what is queued both finish
 * in pieces.
 */
package com.netease.LSMediaCapture.util;

/**
 * A bounded FIFO of bytes between one writer and one reader thread: write blocks while the queue
 * is full, read blocks until it has got all the bytes it asked for.
 */
public final class ByteQueue {
    private final byte[] buffer;
    private int head;
    private int size;

    public ByteQueue(int capacity) {
        buffer = new byte[capacity];
    }

    public synchronized int getBytesAvailable() {
        return size;
    }

    public synchronized void write(byte[] src, int offset, int length) throws InterruptedException {
        while (length > 0) {
            while (size == buffer.length) {
                wait();
            }
            int n = Math.min(length, buffer.length - size);
            // The free region starts right after the live bytes: with capacity 8, head 6 and size
            // 3, tail is (6 + 3) % 8 = 1.
            int tail = (head + size) % buffer.length;
            int first = Math.min(n, buffer.length - tail);
            System.arraycopy(src, offset, buffer, tail, first);
            System.arraycopy(src, offset + first, buffer, 0, n - first);
            size += n;
            offset += n;
            length -= n;
            notifyAll();
        }
    }

    public synchronized void read(byte[] dst, int offset, int length) throws InterruptedException {
        while (length > 0) {
            while (size == 0) {
                wait();
            }
            int n = Math.min(length, size);
            int first = Math.min(n, buffer.length - head);
            System.arraycopy(buffer, head, dst, offset, first);
            System.arraycopy(buffer, 0, dst, offset + first, n - first);
            head = (head + n) % buffer.length;
            size -= n;
            offset += n;
            length -= n;
            notifyAll();
        }
    }
}
