package com.dralelix.sdk.core;

import com.dralelix.sdk.utils.DQLog;

/**
 * Growable circular byte buffer.
 */

@SuppressWarnings({"PointlessArithmeticExpression"})
public class GNOCCA {

    private static final String TAG = "GNOCCA";
    // Capacity ranges from 1024 to 131072 bytes. One slot is always left unused so that rIdx ==
    // wIdx means empty. bytesAvailable() is therefore length - count - 1.
    private static final int MIN_SIZE = 1 << 10;
    private static final int MAX_SIZE = 1 << 17;
    // Shrinking is only considered after 100 consecutive takes with fewer than quarterLength bytes
    // stored.
    private final int SHRINK_THR = 100;
    /**
     * count how many time we needed less then a quarter of the memory.
     * timer like behavior...
     */
    private int lessThenQuarterCount = 0;
    private byte[] buffer = new byte[MIN_SIZE];
    private int rIdx = 0;
    private int wIdx = 0;
    // Only read once length exceeds MIN_SIZE, and only grow() makes it exceed MIN_SIZE, setting
    // this to a quarter of the length.
    private int quarterLength = 4096;

    public int bytesCount() {
        // Handles wrap: length 1024, rIdx 1000, wIdx 10 gives (10 - 1000 + 1024) % 1024 = 34.
        return ((wIdx - rIdx) + buffer.length) % buffer.length;
    }

    public boolean isEmpty() {
        return rIdx == wIdx;
    }

    public int size() {
        return buffer.length;
    }

    public synchronized void put(byte[] data) throws IllegalArgumentException {
        // Anything under MAX_SIZE fits a MAX_SIZE buffer, which holds MAX_SIZE - 1 bytes.
        if (data.length >= MAX_SIZE) // more the cMaxBufferSize CAN'T BE! //golden rule
            throw new IllegalArgumentException("Data too large");

        if (bytesAvailable() >= data.length) {
            _put(data);
        } else { // We don't have enough bytes
            if (buffer.length == MAX_SIZE) { // No place! So we must override
                DQLog.wtf(TAG, "Warning!!! GNOCCA (oh yeah) can't take anymore!");

                /** We still need to take everything from the start.. rIdx is now in the middle...
                 * We override what we have two times for clarity, so now we only have MAX_SIZE array capacity
                 * this break the need of Integer type for index...
                 * **/
                _put(data); // saftly put the data. on first byte overriding.
                // At full size the new data overwrites the oldest bytes. Moving rIdx just past
                // wIdx leaves the buffer reading as full, with length - 1 bytes.
                rIdx = (wIdx + 1) % buffer.length;
            } else {

                //We are here because we must have more then a byte more then what we can take
                // Growth stops at MAX_SIZE; what still doesn't fit then takes the overriding path above.
                grow(Math.min(getNewSizeForStoring(buffer.length - bytesAvailable() + data.length), MAX_SIZE)); // in power of two.
                put(data);

            }
        }

    }

    /**
     * return bytes from the start without taking them
     *
     * @return byte
     */
    public byte getByte() throws IndexOutOfBoundsException {
        return getByte(0);
    }

    /**
     * return bytes from the offset without taking them
     *
     * @return byte
     */
    public synchronized byte getByte(int offset) throws IndexOutOfBoundsException {
        if (isEmpty()) throw new IndexOutOfBoundsException();
        if (offset >= buffer.length - bytesAvailable() - 1) throw new IndexOutOfBoundsException();
        return buffer[(rIdx + offset) % buffer.length];
    }

    /**
     * get array of bytes from the start without taking them
     *
     * @return byte array
     */
    public synchronized byte[] get(int l) throws IndexOutOfBoundsException {
        // Returns at most l bytes, fewer if fewer are stored. Throws on an empty buffer or l == 0.
        // The last branch covers a wrapped region.
        if (wIdx == rIdx || l == 0) {
            throw new IndexOutOfBoundsException();
        }
        byte[] data;

        if (rIdx < wIdx) { // just copy it
            data = new byte[Math.min(wIdx - rIdx, l)];
            System.arraycopy(this.buffer, rIdx, data, 0, data.length);
        } else if ((buffer.length - rIdx) >= l) {
            data = new byte[l];
            System.arraycopy(this.buffer, rIdx, data, 0, l);
        } else { // first copy until the end

            // Length 1024, rIdx 1000, wIdx 30, l 50: 24 tail bytes plus min(26, 30) head bytes
            // gives 50.
            data = new byte[(buffer.length - rIdx) + Math.min(l - (buffer.length - rIdx), wIdx)];
            System.arraycopy(this.buffer, rIdx, data, 0, buffer.length - rIdx);
            System.arraycopy(this.buffer, 0, data, buffer.length - rIdx, data.length - (buffer.length - rIdx));
        }
        return data;
    }

    /**
     * take the first index.
     *
     * @return
     * @throws IndexOutOfBoundsException
     */
    public synchronized byte take() throws IndexOutOfBoundsException {
        if (isEmpty()) throw new IndexOutOfBoundsException();

        byte b = buffer[rIdx];
        rIdx = (rIdx + 1) % buffer.length;
        // The target is twice the next power of two above the stored count.
        if (canShrink()) shrink(getNewSizeForStoring(bytesCount()) << 1);
        return b;
    }

    /**
     * take array of bytes from the start - (head)
     *
     * @param l int
     * @return byte[]
     * @throws IndexOutOfBoundsException
     */
    public synchronized byte[] take(int l) throws IndexOutOfBoundsException {
        if (wIdx == rIdx || l == 0) {
            throw new IndexOutOfBoundsException();
        }
        byte[] data;

        if (rIdx < wIdx) { // just copy it
            data = new byte[Math.min(wIdx - rIdx, l)];
            System.arraycopy(this.buffer, rIdx, data, 0, data.length);
            rIdx += data.length;
        } else if ((buffer.length - rIdx) >= l) {
            data = new byte[l];
            System.arraycopy(this.buffer, rIdx, data, 0, l);
            rIdx += l;
            rIdx %= buffer.length;
        } else { // first copy until the end

            data = new byte[(buffer.length - rIdx) + Math.min(l - (buffer.length - rIdx), wIdx)];
            System.arraycopy(this.buffer, rIdx, data, 0, buffer.length - rIdx);
            System.arraycopy(this.buffer, 0, data, buffer.length - rIdx, data.length - (buffer.length - rIdx));
            rIdx += data.length;
            rIdx %= buffer.length;
        }
        if (canShrink()) shrink(getNewSizeForStoring(bytesCount()) << 1);
        return data;
    }

    private int bytesAvailable() {
        return ((buffer.length - (wIdx - rIdx)) - 1) % buffer.length;
    }

    /**
     * TODO: find better way than this!!!
     *
     * @param size requested size
     * @return next power of 2 above size
     */
    private int getNewSizeForStoring(int size) {
        // 2 << floor(log2(size)) is always above size: 1500 gives 2048, and 1024 also gives 2048.
        return 2 << (int) (Math.log10(size) / Math.log10(2));
    }

    private void _put(byte[] data) {

        // The write does not fit before the end, so it is split between the tail and index 0.
        if (buffer.length - wIdx < data.length) {
            System.arraycopy(data, 0, buffer, wIdx, buffer.length - wIdx);
            System.arraycopy(data, buffer.length - wIdx, buffer, 0, data.length - (buffer.length - wIdx));
            wIdx = data.length - (buffer.length - wIdx);
        } else {
            System.arraycopy(data, 0, buffer, wIdx, data.length);
            wIdx = (wIdx + data.length) % buffer.length;
        }
    }

    /**
     * very simple decision maker.
     * in growing time there is no need to worry, we take wild breath... grow
     * but the shrink part can blow our static array and so...
     * the decision is done here.
     *
     * @return boolean
     */
    private boolean canShrink() {
        if (buffer.length > MIN_SIZE) { // we don't shrink to smaller then min size. even if waaaay empty
            if (bytesCount() < quarterLength) {
                lessThenQuarterCount++;
                if (lessThenQuarterCount >= SHRINK_THR) {
                    return true;
                }
            } else {
                lessThenQuarterCount = 0;
            }

        }
        return false;
    }

    /**
     * grow the array to the given size
     *
     * @param size requested size
     */
    private void grow(int size) {
        byte[] newBuffer = new byte[size];

        // Copy everything from rIdx to wIdx as is
        if (rIdx < wIdx) {
            //Possible boundary queue
            System.arraycopy(buffer, rIdx, newBuffer, rIdx, wIdx - rIdx);
        } else if (wIdx < rIdx) {
            //Definitely fragmented like 00000000011111122222222 rrrr www
            //         n.b                                         ^b
            try {
                // Bytes keep their indices. The wrapped head is copied right after the old end, so
                // wIdx becomes wIdx + old length. For example, old 1024, rIdx 1000, wIdx 30 gives
                // wIdx 1054 in a 2048 buffer.
                System.arraycopy(buffer, rIdx, newBuffer, rIdx, buffer.length - rIdx);
                System.arraycopy(buffer, 0, newBuffer, buffer.length, wIdx);
                wIdx = (wIdx + buffer.length) % newBuffer.length;
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        buffer = newBuffer;
        quarterLength = buffer.length >> 2;
    }

    /**
     * shrink the array to the smaller size (use getNewSizeForStoring for help
     *
     * @param size int
     */
    private void shrink(int size) {
        // never below the minimum capacity
        size = Math.max(size, MIN_SIZE);
        // dumb we can't shrink
        if (bytesCount() > size) return;

        byte[] newBuffer = new byte[size];
        try {
            // Copies the content in order to index 0. wIdx must be set before rIdx is reset,
            // because bytesCount() still uses the old indices.
            System.arraycopy(get(bytesCount()), 0, newBuffer, 0, bytesCount());
            wIdx = bytesCount();
            rIdx = 0;
            buffer = newBuffer;
            // Capped at MIN_SIZE, unlike grow, which uses a full quarter.
            quarterLength = Math.min(buffer.length >> 2, MIN_SIZE);
        } catch (IndexOutOfBoundsException e) {
            // cant copy! problem
        }
    }
}
