/*
 * Holds a pair of ints and writes them big-endian for an IPP rangeOfInteger value, bottom first
 * and then top, eight bytes in all. getBytes(int) writes a single int the same way in four bytes.
 * The private helpers split an int into high and low shorts, and a short into high and low bytes.
 */
package com.novell.iprint.android.ipp;

public class IPPRange implements Cloneable {

    final int bottom;
    final int top;

    public IPPRange(int bottom, int top) {
        this.bottom = bottom;
        this.top = top;
    } // Constructor

    @Override
    public Object clone() {
        try {
            super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        // A fresh instance is returned whatever super.clone() does; both fields are final ints, so
        // nothing is shared.
        return new IPPRange(bottom, top);
    } // clone

    public byte[] getBytes() {
        byte[] b = new byte[8];

        b[0] = HIBYTE(HISHORT(bottom));
        b[1] = LOBYTE(HISHORT(bottom));
        b[2] = HIBYTE(LOSHORT(bottom));
        b[3] = LOBYTE(LOSHORT(bottom));
        b[4] = HIBYTE(HISHORT(top));
        b[5] = LOBYTE(HISHORT(top));
        b[6] = HIBYTE(LOSHORT(top));
        b[7] = LOBYTE(LOSHORT(top));

        return b;
    } // getBytes

    /**
     * Ignores the stored range and encodes only param; e.g. 258 gives 00 00 01 02.
     */
    public byte[] getBytes(int param) {
        byte[] b = new byte[4];

        b[0] = HIBYTE(HISHORT(param));
        b[1] = LOBYTE(HISHORT(param));
        b[2] = HIBYTE(LOSHORT(param));
        b[3] = LOBYTE(LOSHORT(param));

        return b;

    } // getBytes

    private byte HIBYTE(short param) {
        // The mask drops the sign bits that shifting a negative short brings in; e.g. (short)
        // 0xFF00 yields 0xFF.
        return (byte) (((param) >> 8) & 0xFF);
    } // HIBYTE

    private short HISHORT(int param) {
        return (short) (((param) >> 16) & 0xFFFF);
    } // HISHORT

    private byte LOBYTE(short param) {
        return (byte) ((param) & 0xFF);
    } // LOBYTE

    private short LOSHORT(int param) {
        return (short) ((param) & 0xFFFF);
    } // LOSHORT


} // class IPPRange
