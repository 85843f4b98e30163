/*
 * Stores a fixed-length byte array as a table of pages that are created only when a nonzero byte
 * or a block is written, so untouched regions cost no memory and read back as zeros. The
 * constructor fixes the page size and splits the length into full pages plus a shorter tail page.
 * Single bytes go through setByte and getByte. The block copies in writeBytes, readBytes and
 * forwardTo first cut the range at page boundaries, then move each piece with one arraycopy or one
 * sink write.
 */
package unnamed;

import java.util.Vector;

public final class PagedByteArray extends BufferUtil implements ByteSink {

    private int pageSize = 500;
    private int size;

    /**
     * One slot per page, where a null slot stands for a page of zeros.
     */
    private final byte[][] pages;
    private final int pageCount;
    /**
     * Length of the last page when size is not a multiple of pageSize, otherwise 0 and every page
     * is full.
     */
    private final int tailLength;
    /**
     * Running total of the bytes in pages that setByte has allocated.
     */
    private int allocated;

    public PagedByteArray(int size, String debugInfo) {
        this(size, 500, debugInfo);
    }

    public PagedByteArray(int size, int pageSize, String debugInfo) {
        this.pageSize = pageSize;
        this.size = size;
        if (this.pageSize <= 0) {
            this.pageSize = 100;
        }
        // A buffer smaller than one page gets a single page exactly its size.
        if (size > 0)
            this.pageSize = Math.min(this.pageSize, size);
        if (size >= 0) {
            // Example: size 1200 and page size 500 give 2 full pages and a tail of 200, so 3
            // pages.
            int count = this.size / this.pageSize;
            this.tailLength = this.size - count * this.pageSize;
            if (tailLength > 0) count++;
            this.pageCount = count;
            pages = new byte[pageCount][];
        } else {
            // A negative size leaves no page table at all.
            pages = null;
            pageCount = 0;
            tailLength = 0;
        }
    }

    public final int getSize() {
        return size;
    }

    public final void setByte(int pos, byte val) {
        int page = pos / pageSize;
        // Writing zero to an absent page is skipped, since absent pages already read as zero.
        if (pages[page] == null && val != 0) {
            int len;
            // Only the last page is shortened to tailLength.
            if (page == pages.length - 1 && tailLength > 0) {
                len = tailLength;
            } else {
                len = pageSize;
            }
            pages[page] = new byte[len];
            allocated += len;
        }
        if (pages[page] != null) {
            int cell = pos % pageSize;
            pages[page][cell] = val;
        }
    }

    public final byte getByte(int pos) {
        int page = pos / pageSize;
        int cell = pos % pageSize;
        if (pages[page] == null)
            return 0;
        return pages[page][cell];
    }

    /**
     * Write the bytes in the given block into this range starting at `offset`
     */
    public final void writeBytes(byte[] block, int blockStart, int offset, int length) {
        int blockEnd = blockStart + length;

        Vector v = new Vector();
        // Page boundaries are tracked in source coordinates, so a destination edge at d maps to
        // source index d minus delta.
        final int delta = offset - blockStart;

        int d1 = (offset / pageSize) * pageSize;
        // Example: page size 500, offset 480, blockStart 0 and length 100 give delta 480 and a
        // first boundary of 20. The pieces are then 0..19 into page 0 at cell 480, and 20..99 into
        // page 1 at cell 0.
        int pageBoundary = d1 - delta + pageSize;
        v.addElement(new Integer(blockStart));
        while (pageBoundary < blockEnd) {
            int cand = intAt(v.size() - 1, v);
            // Keeps a boundary from being recorded twice when it equals the last cut point.
            if (cand < pageBoundary) {
                v.addElement(new Integer(pageBoundary));
            }
            pageBoundary += pageSize;
        }
        v.addElement(new Integer(blockEnd));

        for (int i = 0; i < v.size() - 1; i++) {
            int start = ((Integer)v.elementAt(i)).intValue();
            int end = ((Integer)v.elementAt(i + 1)).intValue() - 1;
            int len = end - start + 1;

            int dpos = start + delta;
            int page = dpos / pageSize;
            int cell = dpos % pageSize;
            if (pages[page] == null) {
                // A nonzero setByte forces the page to be allocated, and the copy below then
                // overwrites that byte.
                setByte(dpos, (byte) 0xff);
            }
            System.arraycopy(block, start, pages[page], cell, len);
        }
    }


    /**
     * Load the bytes in this block into the given block of bytes starting at `offset`
     */
    public final void readBytes(int blockStart, byte[] dst, int offset, int length) {
        int blockEnd = blockStart + length;

        Vector v = new Vector();
        final int delta = offset - blockStart;

        // Here boundaries are in this buffer's coordinates, because blockStart indexes the pages
        // and delta shifts each piece into dst.
        int d1 = (blockStart / pageSize) * pageSize;
        int pageBoundary = d1 + pageSize;
        v.addElement(new Integer(blockStart));
        while (pageBoundary < blockEnd) {
            int cand = intAt(v.size() - 1, v);
            if (cand < pageBoundary) {
                v.addElement(new Integer(pageBoundary));
            }
            pageBoundary += pageSize;
        }
        v.addElement(new Integer(blockEnd));

        for (int i = 0; i < v.size() - 1; i++) {
            int start = ((Integer)v.elementAt(i)).intValue();
            int end = ((Integer)v.elementAt(i + 1)).intValue() - 1;
            int len = end - start + 1;

            int page = start / pageSize;
            int cell = start % pageSize;

            int dpos = start + delta;
            if (pages[page] != null) {
                System.arraycopy(pages[page], cell, dst, dpos, len);
            } else {
                // Absent pages yield zeros in dst.
                zeroFill(dst, dpos, len);
            }
        }
    }

    /**
     * Write the current contents to the given sink starting at `sinkPos` and also beginning at the given offset
     * of this buffer.
     */
    public final void forwardTo(int offset, ByteSink sink, int sinkPos, int length) {
        int blockStart = offset;
        int blockEnd = blockStart + length;

        Vector v = new Vector();
        final int delta = sinkPos - offset;

        int d1 = (offset / pageSize) * pageSize;
        int pageBoundary = d1 + pageSize;
        v.addElement(new Integer(blockStart));
        while (pageBoundary < blockEnd) {
            int cand = intAt(v.size() - 1, v);
            if (cand < pageBoundary) {
                v.addElement(new Integer(pageBoundary));
            }
            pageBoundary += pageSize;
        }
        v.addElement(new Integer(blockEnd));

        for (int i = 0; i < v.size() - 1; i++) {
            int start = ((Integer)v.elementAt(i)).intValue();
            int end = ((Integer)v.elementAt(i + 1)).intValue() - 1;
            int len = end - start + 1;

            int page = start / pageSize;
            int cell = start % pageSize;

            int dpos = start + delta;
            if (pages[page] != null) {
                sink.writeBytes(pages[page], cell, dpos, len);
            } else {
                // An absent page is sent as a fresh zero array of the piece length.
                sink.writeBytes(new byte[len], 0, dpos, len);
            }
        }
    }

    public final void clearFrom(int pos) {
        // Writes zero chunks of up to 50 bytes from pos to the end, skipping chunks that start at
        // or past size. Because writeBytes allocates pages, every page in the cleared range ends
        // up allocated.
        byte[] page = new byte[Math.min(50, size)];
        int count = size / page.length;
        for (int i = 0; i <= count; i++) {
            int to = pos + i * page.length;
            if (to < size)
                writeBytes(page, 0, to, Math.min(page.length, size - to));
        }
    }

    private static final void zeroFill(byte[] data, int from, int length) {
        byte[] zeroes = new byte[Math.min(50, length)];
        // Copies zero chunks of up to 50 bytes, and the last chunk is trimmed to end at from plus
        // length.
        int count = length / zeroes.length;
        for (int i = 0; i <= count; i++) {
            int to = from + i * zeroes.length;
            if (to < from + length)
                System.arraycopy(zeroes, 0, data, to, Math.min(zeroes.length, from + length - to));
        }
    }

    private static final int intAt(int index, Vector v) {
        return ((Integer)v.elementAt(index)).intValue();
    }
}
