package com.sytaren.supersaveuserapp;

/**
 * Fixed-capacity byte ring buffer with no synchronization. beg_index_ is the next byte to read and
 * end_index_ is the next free slot.
 */
public class CircularBuffer {
    private int capacity_;
    private int size_;

    private byte data_[];
    private int beg_index_;
    private int end_index_;

    public CircularBuffer(int capacity)
    {
        beg_index_ = 0;
        end_index_ = 0;
        size_ = 0;
        capacity_ = capacity;
        data_ = new byte[capacity];
    }

    @Override
    protected void finalize() throws Throwable
    {
        super.finalize();
        data_ = null;
    }

    private void memcpy(byte dst[], int dpos, byte src[], int spos, int len) {
        for(int i=0; i<len; i++) {
            dst[dpos+i] = src[spos+i];
        }
    }

    public int size()
    {
        return size_;
    }

    public int capacity()
    {
        return capacity_;
    }

    /**
     * Stores at most the free space and returns how many bytes it took; the rest is dropped
     * without notice. With capacity 10 and size 8, writing 5 bytes stores 2.
     */
    public int write(byte[] data, int bytes)
    {
        if (bytes == 0) return 0;

        int capacity = capacity_;
        int bytes_to_write = Math.min(bytes, capacity - size_);

        // 1st step: from the 1st free block till the end of the data buffer.
        if (bytes_to_write <= capacity - end_index_) {
            memcpy(data_, end_index_, data, 0, bytes_to_write);
            end_index_ += bytes_to_write;
            if (end_index_ == capacity) end_index_ = 0;
        }
        // 2nd step: write the remaining from the begingnning of the data buffer.
        else {
            // Wrapping case: with capacity 10, end_index_ 8 and 5 bytes, 2 go to slots 8..9 and 3
            // to slots 0..2, leaving end_index_ at 3.
            int size_1 = capacity - end_index_;
            memcpy(data_, end_index_, data, 0, size_1);

            int size_2 = bytes_to_write - size_1;
            memcpy(data_, 0, data, size_1, size_2);
            end_index_ = size_2;
        }
        size_ += bytes_to_write;
        return bytes_to_write;
    }

    /**
     * Copies at most size() bytes into data starting at index 0 and returns how many were copied.
     */
    public int read(byte[] data, int bytes)
    {
        if (bytes == 0) return 0;

        int capacity = capacity_;
        int bytes_to_read = Math.min(bytes, size_);

        // 1st step: read to the end of the buffer
        if (bytes_to_read <= capacity - beg_index_) {
            memcpy(data, 0, data_, beg_index_, bytes_to_read);
            beg_index_ += bytes_to_read;
            if (beg_index_ == capacity) beg_index_ = 0;
        }
        // 2nd step: read the remaining from the beginning of the buffer.
        else {
            int size_1 = capacity - beg_index_;
            memcpy(data, 0, data_, beg_index_, size_1);

            int size_2 = bytes_to_read - size_1;
            memcpy(data, size_1, data_, 0, size_2);
            beg_index_ = size_2;
        }
        size_ -= bytes_to_read;
        return bytes_to_read;
    }

    /**
     * Performs the same copy as read but leaves beg_index_ and size_ unchanged, so the bytes stay
     * buffered.
     */
    public long peek(byte[] data, int bytes)
    {
        if (bytes == 0) return 0;

        int capacity = capacity_;
        int bytes_to_read = Math.min(bytes, size_);

        // 1st step: read to the end of the buffer
        if (bytes_to_read <= capacity - beg_index_) {
            memcpy(data, 0, data_, beg_index_, bytes_to_read);
        }
        // 2nd step: read the remaining from the beginning of the buffer.
        else {
            int size_1 = capacity - beg_index_;
            memcpy(data, 0, data_, beg_index_, size_1);

            int size_2 = bytes_to_read - size_1;
            memcpy(data, size_1, data_, 0, size_2);
        }
        return bytes_to_read;
    }
};
