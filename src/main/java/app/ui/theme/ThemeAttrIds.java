/*
 * Holds fixed lookup tables and nothing else: int constants that serve as positions, and int
 * arrays of attribute ids that those positions index into. There are no methods and no mutable
 * fields other than the array elements, so the only coupling is between a position constant and
 * the array it is paired with elsewhere, and reading array[position] yields the id at that slot.
 * Every array lists its ids in strictly ascending order, so no id repeats within one array, though
 * many ids recur across arrays at different positions. Position constants range from 0x00 to 0x3E,
 * and many of them share a value, so a constant only means something together with its array.
 */
package app.ui.theme;

// Styleable attribute indices and the attribute id arrays they index into.
public final class ThemeAttrIds {
    /**
     * Every position constant here is a static final int with a constant initializer, so javac
     * copies the literal into each class that reads it. Changing a value only takes effect in
     * callers once they are recompiled. Reading one of these constants also does not trigger this
     * class's static initialization. 0x1E is 30, so this constant selects the 31st element of
     * whatever array it is used with.
     */
    public static final int themeAttrA0 = 0x1E;
    public static final int themeAttrA2 = 0x0B;
    /**
     * Value 0 selects the first element. Many constants hold 0x00 (this one, themeAttrC6,
     * themeAttrH, themeAttrI1, themeAttrJ2 and others), so equal values say nothing about which
     * array a constant belongs to.
     */
    public static final int themeAttrA3 = 0x00;
    public static final int themeAttrA4 = 0x04;
    public static final int themeAttrA5 = 0x08;
    /**
     * 0x3E is 62, the largest position in the class. An array needs at least 63 entries before
     * index 62 can be read without an ArrayIndexOutOfBoundsException.
     */
    public static final int themeAttrA6 = 0x3E;
    public static final int themeAttrB0 = 0x1F;
    public static final int themeAttrB2 = 0x0C;
    public static final int themeAttrB4 = 0x05;
    public static final int themeAttrB5 = 0x09;
    public static final int themeAttrC0 = 0x20;
    public static final int themeAttrC2 = 0x0D;
    public static final int themeAttrC4 = 0x06;
    public static final int themeAttrC5 = 0x0A;
    public static final int themeAttrC6 = 0x00;
    public static final int themeAttrD0 = 0x21;
    public static final int themeAttrD2 = 0x0E;
    public static final int themeAttrD4 = 0x07;
    public static final int themeAttrD5 = 0x0B;
    public static final int themeAttrD6 = 0x01;
    public static final int themeAttrE0 = 0x22;
    public static final int themeAttrE2 = 0x0F;
    public static final int themeAttrE4 = 0x08;
    public static final int themeAttrE5 = 0x0C;
    public static final int themeAttrE6 = 0x02;
    public static final int themeAttrF0 = 0x23;
    public static final int themeAttrF2 = 0x10;
    public static final int themeAttrF4 = 0x09;
    public static final int themeAttrF5 = 0x0D;
    public static final int themeAttrG0 = 0x24;
    public static final int themeAttrG2 = 0x13;
    public static final int themeAttrG5 = 0x0E;
    /**
     * The constants with no digit suffix, themeAttrH through themeAttrS, step through 0x00 to 0x0B
     * one at a time, so each is its letter's offset from H. For example, themeAttrM is 0x05 and
     * selects the sixth element.
     */
    public static final int themeAttrH = 0x00;
    public static final int themeAttrH0 = 0x25;
    public static final int themeAttrH2 = 0x14;
    public static final int themeAttrH5 = 0x0F;
    public static final int themeAttrI = 0x01;
    public static final int themeAttrI0 = 0x27;
    public static final int themeAttrI1 = 0x00;
    public static final int themeAttrI5 = 0x10;
    public static final int themeAttrJ = 0x02;
    public static final int themeAttrJ0 = 0x28;
    public static final int themeAttrJ1 = 0x01;
    public static final int themeAttrJ2 = 0x00;
    public static final int themeAttrJ5 = 0x11;
    public static final int themeAttrK = 0x03;
    public static final int themeAttrK0 = 0x29;
    public static final int themeAttrK2 = 0x01;
    public static final int themeAttrK4 = 0x00;
    public static final int themeAttrK5 = 0x12;
    public static final int themeAttrL = 0x04;
    public static final int themeAttrL2 = 0x02;
    public static final int themeAttrL3 = 0x00;
    public static final int themeAttrL4 = 0x01;
    public static final int themeAttrL5 = 0x13;
    public static final int themeAttrM = 0x05;
    /**
     * themeAttrM0 and themeAttrM1 are both 0. Neighbouring names can share a value because each
     * suffix series counts from its own start.
     */
    public static final int themeAttrM0 = 0x00;
    public static final int themeAttrM1 = 0x00;
    public static final int themeAttrM3 = 0x01;
    public static final int themeAttrM4 = 0x02;
    public static final int themeAttrM5 = 0x14;
    public static final int themeAttrN = 0x06;
    public static final int themeAttrN0 = 0x01;
    public static final int themeAttrN2 = 0x01;
    public static final int themeAttrN3 = 0x02;
    public static final int themeAttrN4 = 0x03;
    public static final int themeAttrN5 = 0x15;
    public static final int themeAttrO = 0x07;
    public static final int themeAttrO0 = 0x02;
    public static final int themeAttrO1 = 0x00;
    public static final int themeAttrO2 = 0x02;
    public static final int themeAttrO3 = 0x03;
    public static final int themeAttrO4 = 0x04;
    public static final int themeAttrO5 = 0x16;
    public static final int themeAttrP = 0x08;
    public static final int themeAttrP0 = 0x03;
    public static final int themeAttrP1 = 0x01;
    public static final int themeAttrP2 = 0x03;
    public static final int themeAttrP3 = 0x04;
    public static final int themeAttrP4 = 0x05;
    public static final int themeAttrP5 = 0x17;
    public static final int themeAttrQ = 0x09;
    public static final int themeAttrQ0 = 0x04;
    public static final int themeAttrQ2 = 0x04;
    public static final int themeAttrQ3 = 0x05;
    public static final int themeAttrQ4 = 0x06;
    public static final int themeAttrQ5 = 0x18;
    public static final int themeAttrR = 0x0A;
    public static final int themeAttrR0 = 0x05;
    public static final int themeAttrR2 = 0x06;
    public static final int themeAttrR3 = 0x06;
    public static final int themeAttrR4 = 0x07;
    public static final int themeAttrR5 = 0x19;
    public static final int themeAttrS = 0x0B;
    public static final int themeAttrS0 = 0x06;
    public static final int themeAttrS2 = 0x07;
    public static final int themeAttrS3 = 0x07;
    public static final int themeAttrS5 = 0x1A;
    public static final int themeAttrT1 = 0x00;
    public static final int themeAttrT2 = 0x08;
    public static final int themeAttrT3 = 0x08;
    public static final int themeAttrT5 = 0x1B;
    public static final int themeAttrU1 = 0x01;
    public static final int themeAttrU2 = 0x09;
    public static final int themeAttrU3 = 0x09;
    public static final int themeAttrU5 = 0x1C;
    /**
     * The lowercase-free 5 series that starts at themeAttrA5 = 0x08 runs up to themeAttrZ5 = 0x21.
     * It then continues with themeAttra6 = 0x22, so names change letter case where the count keeps
     * rising.
     */
    public static final int themeAttrV0 = 0x00;
    public static final int themeAttrV1 = 0x02;
    public static final int themeAttrV3 = 0x0A;
    public static final int themeAttrV5 = 0x1D;
    public static final int themeAttrW = 0x00;
    public static final int themeAttrW0 = 0x01;
    public static final int themeAttrW2 = 0x00;
    public static final int themeAttrW3 = 0x0B;
    public static final int themeAttrW5 = 0x1E;
    public static final int themeAttrX = 0x01;
    public static final int themeAttrX2 = 0x01;
    public static final int themeAttrX3 = 0x0C;
    public static final int themeAttrX5 = 0x1F;
    public static final int themeAttrY = 0x02;
    public static final int themeAttrY0 = 0x00;
    public static final int themeAttrY2 = 0x02;
    public static final int themeAttrY3 = 0x0D;
    public static final int themeAttrY5 = 0x20;
    public static final int themeAttrZ = 0x03;
    public static final int themeAttrZ0 = 0x01;
    public static final int themeAttrZ2 = 0x03;
    public static final int themeAttrZ3 = 0x0E;
    public static final int themeAttrZ5 = 0x21;
    public static final int themeAttra0 = 0x04;
    public static final int themeAttra1 = 0x02;
    public static final int themeAttra3 = 0x04;
    public static final int themeAttra4 = 0x0F;
    public static final int themeAttra6 = 0x22;
    public static final int themeAttrb0 = 0x05;
    public static final int themeAttrb3 = 0x05;
    public static final int themeAttrb4 = 0x10;
    public static final int themeAttrb6 = 0x23;
    public static final int themeAttrc0 = 0x06;
    public static final int themeAttrc1 = 0x00;
    public static final int themeAttrc3 = 0x06;
    public static final int themeAttrc4 = 0x11;
    /**
     * themeAttrc5 restarts the lowercase 5 series at 0. It is a separate count from the uppercase
     * 5 series above, which had already reached 0x21.
     */
    public static final int themeAttrc5 = 0x00;
    public static final int themeAttrc6 = 0x24;
    public static final int themeAttrd0 = 0x07;
    public static final int themeAttrd1 = 0x01;
    public static final int themeAttrd3 = 0x07;
    public static final int themeAttrd4 = 0x12;
    public static final int themeAttrd5 = 0x01;
    public static final int themeAttrd6 = 0x25;
    public static final int themeAttre0 = 0x08;
    public static final int themeAttre1 = 0x02;
    public static final int themeAttre3 = 0x08;
    public static final int themeAttre4 = 0x13;
    public static final int themeAttre5 = 0x02;
    public static final int themeAttre6 = 0x26;
    public static final int themeAttrf0 = 0x09;
    public static final int themeAttrf1 = 0x03;
    public static final int themeAttrf3 = 0x09;
    public static final int themeAttrf4 = 0x14;
    public static final int themeAttrf5 = 0x03;
    public static final int themeAttrf6 = 0x27;
    public static final int themeAttrg0 = 0x0A;
    public static final int themeAttrg1 = 0x04;
    public static final int themeAttrg5 = 0x04;
    public static final int themeAttrg6 = 0x28;
    public static final int themeAttrh0 = 0x0B;
    public static final int themeAttrh1 = 0x05;
    public static final int themeAttrh5 = 0x05;
    public static final int themeAttrh6 = 0x29;
    public static final int themeAttri0 = 0x0C;
    public static final int themeAttri1 = 0x06;
    public static final int themeAttri3 = 0x00;
    public static final int themeAttri5 = 0x06;
    public static final int themeAttri6 = 0x2A;
    public static final int themeAttrj0 = 0x0D;
    public static final int themeAttrj1 = 0x07;
    public static final int themeAttrj3 = 0x01;
    public static final int themeAttrj5 = 0x07;
    public static final int themeAttrj6 = 0x2B;
    public static final int themeAttrk0 = 0x0E;
    public static final int themeAttrk1 = 0x08;
    public static final int themeAttrk5 = 0x08;
    public static final int themeAttrk6 = 0x2C;
    /**
     * themeAttrl, themeAttrm, themeAttrn and onward climb from 0x00 one step per letter, just like
     * the uppercase H to S run.
     */
    public static final int themeAttrl = 0x00;
    public static final int themeAttrl0 = 0x0F;
    public static final int themeAttrl1 = 0x09;
    public static final int themeAttrl3 = 0x00;
    public static final int themeAttrl5 = 0x09;
    public static final int themeAttrl6 = 0x2D;
    public static final int themeAttrm = 0x01;
    public static final int themeAttrm0 = 0x10;
    public static final int themeAttrm1 = 0x0A;
    public static final int themeAttrm3 = 0x01;
    public static final int themeAttrm4 = 0x00;
    public static final int themeAttrm5 = 0x0A;
    public static final int themeAttrm6 = 0x2E;
    public static final int themeAttrn = 0x02;
    public static final int themeAttrn0 = 0x11;
    public static final int themeAttrn1 = 0x0B;
    public static final int themeAttrn2 = 0x00;
    public static final int themeAttrn5 = 0x0C;
    public static final int themeAttrn6 = 0x2F;
    public static final int themeAttro = 0x03;
    public static final int themeAttro0 = 0x12;
    public static final int themeAttro1 = 0x0C;
    public static final int themeAttro3 = 0x00;
    public static final int themeAttro5 = 0x0E;
    public static final int themeAttro6 = 0x30;
    public static final int themeAttrp = 0x04;
    public static final int themeAttrp0 = 0x13;
    public static final int themeAttrp1 = 0x0D;
    public static final int themeAttrp2 = 0x00;
    public static final int themeAttrp3 = 0x01;
    public static final int themeAttrp6 = 0x31;
    public static final int themeAttrq = 0x05;
    public static final int themeAttrq0 = 0x14;
    public static final int themeAttrq1 = 0x0E;
    public static final int themeAttrq2 = 0x01;
    public static final int themeAttrq5 = 0x00;
    public static final int themeAttrq6 = 0x32;
    public static final int themeAttrr = 0x06;
    public static final int themeAttrr0 = 0x15;
    public static final int themeAttrr1 = 0x0F;
    public static final int themeAttrr2 = 0x02;
    public static final int themeAttrr3 = 0x00;
    public static final int themeAttrr4 = 0x00;
    public static final int themeAttrr6 = 0x33;
    public static final int themeAttrs = 0x07;
    public static final int themeAttrs0 = 0x16;
    public static final int themeAttrs1 = 0x10;
    public static final int themeAttrs2 = 0x03;
    public static final int themeAttrs3 = 0x01;
    public static final int themeAttrs5 = 0x00;
    public static final int themeAttrs6 = 0x34;
    public static final int themeAttrt0 = 0x17;
    public static final int themeAttrt2 = 0x04;
    public static final int themeAttrt3 = 0x02;
    public static final int themeAttrt4 = 0x00;
    public static final int themeAttrt5 = 0x01;
    /**
     * themeAttrt6 is 0x37 = 55, while themeAttrs6 just before it is 0x34 = 52. Values in one
     * series are therefore not always consecutive, so a position cannot be derived from a letter's
     * place in the alphabet.
     */
    public static final int themeAttrt6 = 0x37;
    public static final int themeAttru0 = 0x18;
    public static final int themeAttru1 = 0x00;
    public static final int themeAttru2 = 0x05;
    public static final int themeAttru5 = 0x02;
    public static final int themeAttru6 = 0x38;
    public static final int themeAttrv = 0x00;
    public static final int themeAttrv0 = 0x19;
    public static final int themeAttrv1 = 0x01;
    public static final int themeAttrv2 = 0x06;
    public static final int themeAttrv3 = 0x00;
    public static final int themeAttrv5 = 0x03;
    public static final int themeAttrv6 = 0x39;
    public static final int themeAttrw = 0x01;
    public static final int themeAttrw0 = 0x1A;
    public static final int themeAttrw2 = 0x07;
    public static final int themeAttrw3 = 0x01;
    public static final int themeAttrw4 = 0x00;
    public static final int themeAttrw5 = 0x04;
    public static final int themeAttrw6 = 0x3A;
    public static final int themeAttrx0 = 0x1B;
    public static final int themeAttrx2 = 0x08;
    public static final int themeAttrx3 = 0x02;
    public static final int themeAttrx4 = 0x01;
    public static final int themeAttrx5 = 0x05;
    public static final int themeAttrx6 = 0x3B;
    public static final int themeAttry0 = 0x1C;
    public static final int themeAttry2 = 0x09;
    public static final int themeAttry4 = 0x02;
    public static final int themeAttry5 = 0x06;
    public static final int themeAttry6 = 0x3C;
    public static final int themeAttrz0 = 0x1D;
    public static final int themeAttrz2 = 0x0A;
    public static final int themeAttrz4 = 0x03;
    public static final int themeAttrz5 = 0x07;
    /**
     * themeAttrz6 = 0x3D = 61 is one below themeAttrA6 = 0x3E. Together with A6 it marks the top
     * of the position range used in the class.
     */
    public static final int themeAttrz6 = 0x3D;

    /**
     * Holds 29 ids in ascending order, so positions 0 through 28 are valid. For example, position
     * 11 reads 2130968850 and position 12 reads 2130968874. The final modifier fixes only the
     * reference: elements can still be assigned, and any write is seen by every reader because the
     * array is shared. The first read of any array field runs the static initializer, which builds
     * all of them.
     */
    public static final int[] attrIdsGroupA = new int[]{
            2130968636,2130968643,2130968644,2130968790,2130968791,2130968792,2130968793,2130968794,2130968795,2130968833,2130968849,2130968850,2130968874,2130968973,2130968980,2130968986,2130968987,2130968990,2130969001,2130969022,2130969133,2130969198,2130969243,2130969250,2130969251,2130969334,2130969337,2130969427,2130969438
    };

    /**
     * Holds a single id, so 0 is the only valid position. The same id is the first element of
     * attrIdsSetD1 and of attrIdsGroupH2.
     */
    public static final int[] attrIdsGroupB = new int[]{16842931};
    public static final int[] attrIdsGroupC = new int[]{16843071};
    /**
     * Zero-length array: its length is 0 and reading any position throws
     * ArrayIndexOutOfBoundsException. A loop over it runs no iterations.
     */
    public static final int[] attrIdsEmpty = new int[]{};
    /**
     * Holds six ids, five of which also appear in attrIdsGroupA but at other positions. For
     * example, 2130968973 sits at position 3 here and at position 13 in attrIdsGroupA, so a
     * position constant built for one array cannot be reused on the other.
     */
    public static final int[] attrIdsGroupE = new int[]{2130968636, 2130968643, 2130968753, 2130968973, 2130969337, 2130969438};
    public static final int[] attrIdsGroupF = new int[]{2130968893, 2130969007};
    /**
     * Holds eight ids: one in the smaller magnitude band followed by seven in the larger.
     * Ascending order keeps the smaller values first, as in every array here.
     */
    public static final int[] attrIdsGroupG = new int[]{16842994, 2130968692, 2130968693, 2130969122, 2130969123, 2130969194, 2130969297, 2130969299};
    /**
     * Has the same six ids in the same order as attrIdsSetU4, but the two are separate objects. a
     * == b is false while Arrays.equals(a, b) is true, and writing an element of one leaves the
     * other unchanged.
     */
    public static final int[] attrIdsGroupH = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * 16843161 sits at position 1 here, at position 0 in attrIdsGroupJ, and is the only element of
     * attrIdsSetV4.
     */
    public static final int[] attrIdsGroupI = new int[]{16842960, 16843161};
    public static final int[] attrIdsGroupJ = new int[]{16843161, 16843849, 16843850, 16843851};
    /**
     * 2130968874 sits at position 3 here, while it sits at position 12 in attrIdsGroupA and at
     * position 1 in attrIdsSetE and attrIdsSetF. One id can need a different position constant for
     * each array that contains it.
     */
    public static final int[] attrIdsGroupK = new int[]{16842964, 16843919, 16844096, 2130968874, 2130968894, 2130969110, 2130969111, 2130969328};
    /**
     * Four entries, so valid positions are 0 to 3. A position of 0x04 or above throws when applied
     * to this array.
     */
    public static final int[] attrIdsGroupT = new int[]{2130969322, 2130969323, 2130969325, 2130969326};
    public static final int[] attrIdsGroupU = new int[]{2130969108, 2130969109};
    public static final int[] attrIdsGroupX = new int[]{16843033, 2130969313, 2130969425, 2130969426};
    public static final int[] attrIdsGroupY = new int[]{16843074, 2130969421, 2130969422, 2130969423};
    /**
     * Holds seven ids, all in the smaller magnitude band, so this array has no entries from the
     * 2130968xxx range.
     */
    public static final int[] attrIdsGroupZ = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
    
    /**
     * Holds 21 ids (positions 0 to 20). After its first entry come the consecutive run 2130968630
     * to 2130968634, then the run 2130968858 to 2130968866 with 2130968862 absent. Missing values
     * in a run shift every later position down by one relative to a pure sequence.
     */
    public static final int[] attrIdsSetA = new int[]{
            16842804, 2130968630, 2130968631, 2130968632, 2130968633, 2130968634, 2130968858, 2130968859, 2130968860, 2130968861, 2130968863, 2130968864, 2130968865, 2130968866, 2130968921, 2130968943, 2130968952, 2130969044, 2130969113, 2130969377, 2130969405
    };

    /**
     * The largest array here, with well over a hundred ids, so every position constant in the
     * class (at most 62) falls inside it. Position 2 reads 2130968576, the first of the
     * larger-band run that begins after the two smaller values.
     */
    public static final int[] attrIdsSetB = new int[]{
            16842839,16842926,2130968576,2130968577,2130968578,2130968579,2130968580,2130968581,2130968582,2130968583,2130968584,2130968585,2130968586,2130968587,2130968588,2130968590,2130968591,2130968592,2130968593,2130968594,2130968595,2130968596,2130968597,2130968598,2130968599,2130968600,2130968601,2130968602,2130968603,2130968604,2130968605,2130968606,2130968607,2130968608,2130968612,2130968613,2130968614,2130968615,2130968616,2130968629,2130968668,2130968685,2130968686,2130968687,2130968688,2130968689,2130968694,2130968695,2130968708,2130968717,2130968761,2130968762,2130968763,2130968764,2130968765,2130968766,2130968767,2130968774,2130968775,2130968781,2130968805,2130968846,2130968847,2130968848,2130968851,2130968853,2130968868,2130968869,2130968871,2130968872,2130968873,2130968986,2130968999,2130969118,2130969119,2130969120,2130969121,2130969124,2130969125,2130969126,2130969127,2130969128,2130969129,2130969130,2130969131,2130969132,2130969221,2130969222,2130969223,2130969242,2130969244,2130969255,2130969258,2130969259,2130969260,2130969276,2130969277,2130969278,2130969279,2130969310,2130969311,2130969344,2130969388,2130969390,2130969391,2130969392,2130969394,2130969395,2130969396,2130969397,2130969400,2130969401,2130969440,2130969441,2130969442,2130969443,2130969473,2130969488,2130969489,2130969490,2130969491,2130969492,2130969493,2130969494,2130969495,2130969496,2130969497
    };

    /**
     * Seven ids, positions 0 to 6, all in the larger band. Its first two entries also open
     * attrIdsGroupA, but there they are separated by no other ids only at positions 0 and 1.
     */
    public static final int[] attrIdsSetC = new int[]{2130968637, 2130968647, 2130968649, 2130968988, 2130969166, 2130969203, 2130969472};
    public static final int[] attrIdsSetD = new int[]{16843065, 2130968978, 2130969002, 2130969175, 2130969290, 2130969292, 2130969451, 2130969454, 2130969456};
    /**
     * Starts with the same two ids as attrIdsSetF (2130968645 at 0, 2130968874 at 1) and then
     * diverges. Its last three ids equal all of attrIdsSetZ1, at positions 8 to 10 here versus 0
     * to 2 there.
     */
    public static final int[] attrIdsSetE = new int[]{2130968645, 2130968874, 2130968905, 2130968906, 2130968907, 2130968908, 2130968909, 2130968981, 2130969214, 2130969216, 2130969217};
    /**
     * Twelve ids. Positions 0 and 1 match attrIdsSetE, and from position 2 on the two arrays hold
     * different ids, so a position above 1 chosen for one reads an unrelated id from the other.
     */
    public static final int[] attrIdsSetF = new int[]{2130968645, 2130968874, 2130969014, 2130969017, 2130969019, 2130969020, 2130969023, 2130969035, 2130969036, 2130969037, 2130969043, 2130969173};
    public static final int[] attrIdsSetG = new int[]{16843840, 2130968645, 2130968656, 2130968657, 2130968658, 2130968659, 2130968660, 2130968662, 2130968663, 2130968664, 2130968964, 2130969284, 2130969287};
    public static final int[] attrIdsSetT = new int[]{2130968617};
    public static final int[] attrIdsSetU = new int[]{16843071, 16843072, 2130968698, 2130968699, 2130968700, 2130968702, 2130968703, 2130968704, 2130968796, 2130968797, 2130968799, 2130968800, 2130968802};

    /**
     * Holds 42 ids (positions 0 to 41): seven in the smaller band, then 35 in the larger. Position
     * 7 is the first larger-band entry, 2130968711.
     */
    public static final int[] attrIdsSetV = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968711, 2130968712, 2130968715, 2130968716, 2130968718, 2130968719, 2130968720, 2130968722, 2130968723, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968733, 2130968734, 2130968735, 2130968737, 2130968746, 2130968747, 2130968748, 2130968749, 2130968750, 2130968751, 2130968752, 2130968885, 2130968979, 2130968991, 2130968995, 2130969267, 2130969284, 2130969287, 2130969294, 2130969402, 2130969406
    };

    /**
     * Seven ids. Its last three, 2130969282 then 2130969300 and 2130969301, are close to
     * attrIdsSetI2, which has 2130969282 and 2130969301 but not 2130969300, so the two differ in
     * position from index 1 on.
     */
    public static final int[] attrIdsSetL0 = new int[]{2130968710, 2130968729, 2130968730, 2130968731, 2130969282, 2130969300, 2130969301};
    public static final int[] attrIdsSetT0 = new int[]{2130969003, 2130969005, 2130969006};
    public static final int[] attrIdsSetU0 = new int[]{2130968742, 2130968745};
    public static final int[] attrIdsSetX0 = new int[]{2130968743, 2130969158, 2130969283};

    /**
     * Seventeen ids, positions 0 to 16. The run 2130968896 to 2130968902 fills positions 3 to 9,
     * so position p in that range reads 2130968893 + p, e.g. position 5 reads 2130968898.
     */
    public static final int[] attrIdsGroupB1 = new int[]{2130968757, 2130968758, 2130968803, 2130968896, 2130968897, 2130968898, 2130968899, 2130968900, 2130968901, 2130968902, 2130969169, 2130969271, 2130969273, 2130969329, 2130969427, 2130969428, 2130969439};
    public static final int[] attrIdsGroupT1 = new int[]{2130969052, 2130969053};
    public static final int[] attrIdsGroupW1 = new int[]{16843173, 16843551, 2130968618};
    public static final int[] attrIdsGroupX1 = new int[]{16843015, 2130968690, 2130968696, 2130968697};

    /**
     * Close to attrIdsSetB1, which adds 16843189, 16843190 and 2130968845 and lacks this array's
     * last id 2130969474. Because of those two extra ids, 16843551 sits at position 13 here but at
     * position 15 in attrIdsSetB1, and every later shared id shifts the same way.
     */
    public static final int[] attrIdsGroupY1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968621, 2130968651, 2130968652, 2130968653, 2130968707, 2130968786, 2130968857, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969188, 2130969189, 2130969229, 2130969236, 2130969460, 2130969462, 2130969474};

    /**
     * Shares its long 2130969054 to 2130969104 run with attrIdsGroupY1 and attrIdsSetB1, but its
     * smaller-band prefix differs. The same run therefore starts at a different position in each
     * of the three arrays.
     */
    public static final int[] attrIdsGroupZ1 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843840, 2130968651, 2130968652, 2130968653, 2130968707, 2130968783, 2130968786, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130969046, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969107};
    /**
     * Two ids, so only positions 0 and 1 are valid.
     */
    public static final int[] attrIdsSetA1 = new int[]{2130968788, 2130969240};
    /**
     * Holds every id of attrIdsGroupY1 except 2130969474, plus three more. Any insertion or
     * removal in one of these arrays moves the positions of all later ids and has to be matched by
     * the position constants paired with it.
     */
    public static final int[] attrIdsSetB1 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968621, 2130968651, 2130968652, 2130968653, 2130968707, 2130968786, 2130968845, 2130968857, 2130968923, 2130968924, 2130968925, 2130968926, 2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968932, 2130968933, 2130968934, 2130968935, 2130968937, 2130968938, 2130968939, 2130968940, 2130968941, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969085, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969188, 2130969189, 2130969229, 2130969236, 2130969460, 2130969462};

    /**
     * Two ids, positions 0 and 1.
     */
    public static final int[] attrIdsSetC1 = new int[]{2130969040, 2130969327};
    /**
     * Position 0 holds the same single id that makes up attrIdsGroupB. The remaining six entries
     * are larger-band ids from 2130969049 upward.
     */
    public static final int[] attrIdsSetD1 = new int[]{16842931, 2130969049, 2130969050, 2130969051, 2130969096, 2130969105, 2130969106};
    /**
     * Nine ids. The consecutive run 2130968827 to 2130968832 fills positions 1 to 6, and position
     * 7 jumps to 2130968834 because 2130968833 is absent.
     */
    public static final int[] attrIdsSetE1 = new int[]{2130968628, 2130968827, 2130968828, 2130968829, 2130968830, 2130968831, 2130968832, 2130968834, 2130968835};
    public static final int[] attrIdsSetF1 = new int[]{2130968626, 2130968627, 2130968650, 2130968760, 2130968862, 2130968962, 2130969309, 2130969409};
    public static final int[] attrIdsSetG1 = new int[]{2130968756, 2130968874, 2130968903, 2130968979, 2130969294, 2130969298};
    public static final int[] attrIdsSetH1 = new int[]{2130968654, 2130968655};
    /**
     * Seventeen ids, positions 0 to 16. Several, such as 2130969284 and 2130969287, also close out
     * attrIdsSetV, attrIdsGroupO2 and attrIdsSetK3 at different positions.
     */
    public static final int[] attrIdsSetK1 = new int[]{16842766, 2130968645, 2130968646, 2130968667, 2130968874, 2130968885, 2130968910, 2130968911, 2130968979, 2130968989, 2130969168, 2130969249, 2130969267, 2130969284, 2130969287, 2130969294, 2130969469};
    /**
     * Single entry equal to position 0 of attrIdsSetH1. It is a separate array, so changes to one
     * are not reflected in the other.
     */
    public static final int[] attrIdsSetL1 = new int[]{2130968654};
    public static final int[] attrIdsSetN1 = new int[]{2130969031, 2130969115};
    public static final int[] attrIdsSetQ1 = new int[]{2130968944, 2130968945, 2130968946, 2130968947, 2130968948, 2130968949, 2130968950};
    /**
     * Ten ids: five in the smaller band at positions 0 to 4, then five larger ones at positions 5
     * to 9.
     */
    public static final int[] attrIdsSetR1 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130968942, 2130968951, 2130968952, 2130968953, 2130969467};
    public static final int[] attrIdsSetS1 = new int[]{16843017, 16843264, 2130968960};
    /**
     * Twelve ids, all in the smaller band. The last four, 16844048 to 16844051, sit at positions 8
     * to 11.
     */
    public static final int[] attrIdsSetW1 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
    public static final int[] attrIdsSetX1 = new int[]{16843173, 16844052};
    public static final int[] attrIdsSetY1 = new int[]{2130968620, 2130968684, 2130968804, 2130968824, 2130969212, 2130969268, 2130969269, 2130969270, 2130969482};
    /**
     * Three ids, equal in value and order to positions 8 to 10 of attrIdsSetE.
     */
    public static final int[] attrIdsSetZ1 = new int[]{2130969214, 2130969216, 2130969217};

    /**
     * Eighteen ids. Positions 1 to 11 hold exactly the eleven ids of attrIdsSetH6, so
     * attrIdsSetH6[i] equals this array's element at i + 1 for i from 0 to 10.
     */
    public static final int[] attrIdsGroupA2 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968826, 2130968961, 2130969188, 2130969190, 2130969460, 2130969462};

    /**
     * Twenty ids. The first sixteen match attrIdsGroupD2 position for position. At position 16
     * this array reads 2130969484 while attrIdsGroupD2 reads 2130969483, and the last four
     * positions stay offset by one id in value.
     */
    public static final int[] attrIdsGroupB2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968826, 2130968961, 2130969188, 2130969190, 2130969460, 2130969462, 2130969484, 2130969485, 2130969486, 2130969487};

    public static final int[] attrIdsGroupC2 = new int[]{2130968826, 2130968857, 2130968961, 2130969038, 2130969190, 2130969229, 2130969231, 2130969232, 2130969233, 2130969234, 2130969302, 2130969460};
    /**
     * Differs from attrIdsGroupB2 only in its tail: it starts the final run one id lower
     * (2130969483) and ends one lower (2130969486). Both arrays have length 20.
     */
    public static final int[] attrIdsGroupD2 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968826, 2130968961, 2130969188, 2130969190, 2130969460, 2130969462, 2130969483, 2130969484, 2130969485, 2130969486};

    /**
     * Ten ids, positions 0 to 9. The three ids at positions 7 to 9 are consecutive, 2130969464 to
     * 2130969466.
     */
    public static final int[] attrIdsGroupE2 = new int[]{2130968961, 2130969190, 2130969191, 2130969192, 2130969205, 2130969207, 2130969208, 2130969464, 2130969465, 2130969466};

    /**
     * Shares the 2130969054 run with attrIdsGroupY1 but leaves out 2130969085 and 2130969096.
     * Positions after those gaps therefore read one or two ids further on than a plain count from
     * 2130969054 would give.
     */
    public static final int[] attrIdsGroupF2 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968651, 2130968652, 2130968653, 2130968707, 2130968786, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969059, 2130969060, 2130969061, 2130969062, 2130969063, 2130969064, 2130969065, 2130969066, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969074, 2130969075, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969081, 2130969082, 2130969083, 2130969084, 2130969086, 2130969087, 2130969088, 2130969089, 2130969090, 2130969091, 2130969092, 2130969093, 2130969094, 2130969095, 2130969097, 2130969098, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969167, 2130969171, 2130969174, 2130969178};
    public static final int[] attrIdsGroupG2 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968850, 2130968852, 2130969172, 2130969293};
    /**
     * Four ids, all in the smaller band. Position 0 is the same id held by attrIdsGroupB.
     */
    public static final int[] attrIdsGroupH2 = new int[]{16842931, 16842996, 16842997, 16843137};
    public static final int[] attrIdsGroupI2 = new int[]{2130969000, 2130969004};
    public static final int[] attrIdsGroupJ2 = new int[]{16843436, 16843437};
    public static final int[] attrIdsGroupK2 = new int[]{2130968638, 2130968639, 2130968640, 2130968641};
    public static final int[] attrIdsGroupL2 = new int[]{2130969135, 2130969136, 2130969137, 2130969138, 2130969139};
    /**
     * Single id, so 0 is the only valid position. The same value is position 2 of attrIdsGroupU4.
     */
    public static final int[] attrIdsGroupM2 = new int[]{16843296};
    /**
     * Twenty-one ids, positions 0 to 20. The four consecutive ids 16843191 to 16843194 at
     * positions 1 to 4 also open attrIdsSetV2 at positions 0 to 3.
     */
    public static final int[] attrIdsGroupO2 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968645, 2130968646, 2130968812, 2130968874, 2130968990, 2130968992, 2130968993, 2130968994, 2130968996, 2130968997, 2130969267, 2130969284, 2130969287, 2130969330, 2130969331};
    public static final int[] attrIdsSetI2 = new int[]{2130968709, 2130969282, 2130969301};
    /**
     * Ten ids. The last three, 2130969498 to 2130969500, are consecutive at positions 7 to 9.
     */
    public static final int[] attrIdsSetM2 = new int[]{16843277, 2130968836, 2130968837, 2130968838, 2130968839, 2130969202, 2130969257, 2130969498, 2130969499, 2130969500};
    public static final int[] attrIdsSetV2 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969015, 2130969024, 2130969025, 2130969032, 2130969033, 2130969037};

    /**
     * Twelve ids. It ends with 2130969330 and 2130969331 like attrIdsGroupO2 and attrIdsSetG4, but
     * at positions 10 and 11 here.
     */
    public static final int[] attrIdsGroupG3 = new int[]{16843237, 2130968701, 2130968711, 2130968713, 2130968714, 2130968715, 2130969267, 2130969284, 2130969287, 2130969324, 2130969330, 2130969331};
    /**
     * Same two ids in the same order as attrIdsGroupK3, held in a distinct array object. Its
     * second id is also the only element of attrIdsSetY4.
     */
    public static final int[] attrIdsGroupH3 = new int[]{2130968696, 2130969470};
    public static final int[] attrIdsGroupK3 = new int[]{2130968696, 2130969470};
    public static final int[] attrIdsGroupN3 = new int[]{2130969284, 2130969287};
    /**
     * Three ids. Positions 1 and 2 match positions 1 and 2 of attrIdsGroupU3, while the two arrays
     * differ at position 0.
     */
    public static final int[] attrIdsGroupQ3 = new int[]{16843958, 16844159, 2130969113};
    public static final int[] attrIdsGroupU3 = new int[]{16842804, 16844159, 2130969113};
    public static final int[] attrIdsGroupY3 = new int[]{2130968744, 2130969039};
    /**
     * Single id; any position other than 0 throws.
     */
    public static final int[] attrIdsGroupZ3 = new int[]{2130969197};

    /**
     * Six ids. Five of them also occur in attrIdsSetC3, but 16843232 does not, and the shared ones
     * sit at higher positions there because attrIdsSetC3 has more smaller-band ids.
     */
    public static final int[] attrIdsSetB3 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
    /**
     * Twenty-three ids. Thirteen smaller-band entries fill positions 0 to 12, so the first
     * larger-band id, 2130968589, is at position 13.
     */
    public static final int[] attrIdsSetC3 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968589, 2130968609, 2130968611, 2130968619, 2130968789, 2130968996, 2130968997, 2130969204, 2130969291, 2130969445};
    public static final int[] attrIdsSetD3 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969248, 2130969332};
    public static final int[] attrIdsSetE3 = new int[]{2130969179, 2130969180, 2130969181, 2130969182, 2130969183, 2130969184};
    public static final int[] attrIdsSetF3 = new int[]{2130968621, 2130968857, 2130969187, 2130969189, 2130969229, 2130969460};
    public static final int[] attrIdsSetG3 = new int[]{2130969206, 2130969209};
    public static final int[] attrIdsSetH3 = new int[]{2130968624, 2130968825, 2130969046, 2130969185, 2130969188, 2130969295};
    public static final int[] attrIdsSetI3 = new int[]{2130968840, 2130969047};
    public static final int[] attrIdsSetJ3 = new int[]{2130969374, 2130969375, 2130969376};
    /**
     * Twenty-three ids, positions 0 to 22. The run 2130969024 to 2130969030 fills positions 11 to
     * 17, so position p there reads 2130969013 + p.
     */
    public static final int[] attrIdsSetK3 = new int[]{16842964, 16842973, 16843039, 2130968874, 2130968968, 2130969014, 2130969016, 2130969018, 2130969019, 2130969020, 2130969021, 2130969024, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969034, 2130969037, 2130969173, 2130969284, 2130969287};

    public static final int[] attrIdsGroupG4 = new int[]{2130968740, 2130969373};
    /**
     * Twelve ids. The first three, 2130968854 to 2130968856, are consecutive at positions 0 to 2,
     * and the last three, 2130969447 to 2130969449, at positions 9 to 11.
     */
    public static final int[] attrIdsGroupH4 = new int[]{2130968854, 2130968855, 2130968856, 2130969112, 2130969163, 2130969170, 2130969193, 2130969200, 2130969210, 2130969447, 2130969448, 2130969449};
    public static final int[] attrIdsGroupI4 = new int[]{16843126, 16843465, 2130969211};
    public static final int[] attrIdsGroupJ4 = new int[]{2130969321};
    public static final int[] attrIdsGroupK4 = new int[]{16842972, 16843551, 2130969085, 2130969188, 2130969474};
    public static final int[] attrIdsGroupL4 = new int[]{2130969158};
    public static final int[] attrIdsGroupN4 = new int[]{2130969176, 2130969471};
    public static final int[] attrIdsGroupO4 = new int[]{2130969213, 2130969219};
    /**
     * Twelve ids. The run 2130968915 to 2130968919 sits at positions 3 to 7, so position p there
     * reads 2130968912 + p.
     */
    public static final int[] attrIdsGroupP4 = new int[]{16842948, 16842987, 16842993, 2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130969048, 2130969266, 2130969308, 2130969314};
    public static final int[] attrIdsGroupQ4 = new int[]{2130969008};
    public static final int[] attrIdsGroupS4 = new int[]{2130968661};
    /**
     * Seventeen ids, positions 0 to 16: four smaller-band ids, then thirteen larger ones starting
     * with 2130968746 at position 4.
     */
    public static final int[] attrIdsGroupU4 = new int[]{16842970, 16843039, 16843296, 16843364, 2130968746, 2130968782, 2130968841, 2130968965, 2130968998, 2130969045, 2130969252, 2130969253, 2130969274, 2130969275, 2130969333, 2130969341, 2130969475};
    public static final int[] attrIdsGroupV4 = new int[]{2130968807, 2130968808, 2130968809, 2130968810, 2130968811, 2130968813, 2130968814, 2130968815, 2130968816, 2130968817};

    /**
     * Eleven ids. Positions 0 to 6 are the consecutive run 2130968796 to 2130968802, so position p
     * there reads 2130968796 + p.
     */
    public static final int[] attrIdsSetG4 = new int[]{2130968796, 2130968797, 2130968798, 2130968799, 2130968800, 2130968801, 2130968802, 2130969284, 2130969287, 2130969330, 2130969331};
    /**
     * Twenty-two ids, positions 0 to 21. The run 2130969410 to 2130969414 fills positions 9 to 13,
     * and three ids are skipped before the next entry, 2130969418.
     */
    public static final int[] attrIdsSetH4 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130968966, 2130968967, 2130969041, 2130969042, 2130969410, 2130969411, 2130969412, 2130969413, 2130969414, 2130969418, 2130969419, 2130969420, 2130969424, 2130969451, 2130969452, 2130969453, 2130969455};
    public static final int[] attrIdsSetI4 = new int[]{2130969304, 2130969305, 2130969306};
    public static final int[] attrIdsSetJ4 = new int[]{16843039, 2130968610, 2130968622, 2130968642, 2130968645, 2130968646, 2130968874, 2130969164};
    public static final int[] attrIdsSetS4 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969243};
    public static final int[] attrIdsSetT4 = new int[]{16842960, 2130968787};
    /**
     * A separate copy of the contents of attrIdsGroupH. The two compare equal by value but not by
     * reference.
     */
    public static final int[] attrIdsSetU4 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
    /**
     * Single id, also found at position 1 of attrIdsGroupI and position 0 of attrIdsGroupJ.
     */
    public static final int[] attrIdsSetV4 = new int[]{16843161};
    public static final int[] attrIdsSetW4 = new int[]{2130968842};
    /**
     * Fourteen ids: three smaller-band at positions 0 to 2, then eleven larger-band at positions 3
     * to 13.
     */
    public static final int[] attrIdsSetX4 = new int[]{16843044, 16843045, 16843074, 2130969296, 2130969312, 2130969342, 2130969343, 2130969345, 2130969415, 2130969416, 2130969417, 2130969450, 2130969457, 2130969458};
    /**
     * Single id equal to position 1 of attrIdsGroupH3 and attrIdsGroupK3.
     */
    public static final int[] attrIdsSetY4 = new int[]{2130969470};
    public static final int[] attrIdsSetZ4 = new int[]{16842754, 16842994, 16843087};

    /**
     * Twenty-six ids. Positions 0 to 22 hold 2130969346 + p, and because 2130969369 is absent,
     * positions 23 to 25 hold 2130969347 + p. For example, position 22 reads 2130969368 and
     * position 23 reads 2130969370.
     */
    public static final int[] attrIdsGroupA5 = new int[]{2130969346, 2130969347, 2130969348, 2130969349, 2130969350, 2130969351, 2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357, 2130969358, 2130969359, 2130969360, 2130969361, 2130969362, 2130969363, 2130969364, 2130969365, 2130969366, 2130969367, 2130969368, 2130969370, 2130969371, 2130969372};
    /**
     * Sixteen ids. Twelve smaller-band entries fill positions 0 to 11, and the last four match the
     * last four of attrIdsSetA (2130968943, 2130968952, 2130969377, 2130969405).
     */
    public static final int[] attrIdsGroupB5 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130968943, 2130968952, 2130969377, 2130969405};
    public static final int[] attrIdsGroupP5 = new int[]{2130969403};
    /**
     * Well over fifty ids, mostly in short consecutive runs. One example is 2130968673 to
     * 2130968683 at positions 3 to 13, so position p there reads 2130968670 + p.
     */
    public static final int[] attrIdsGroupR5 = new int[]{16842766, 16842906, 16843088, 2130968673, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130968877, 2130968878, 2130968879, 2130968880, 2130968881, 2130968882, 2130968886, 2130968887, 2130968888, 2130968889, 2130968890, 2130968891, 2130968892, 2130968895, 2130968974, 2130968975, 2130968976, 2130968977, 2130968982, 2130968983, 2130968984, 2130968985, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969237, 2130969238, 2130969239, 2130969245, 2130969246, 2130969247, 2130969284, 2130969287, 2130969316, 2130969317, 2130969318, 2130969319, 2130969320, 2130969338, 2130969339, 2130969340};

    /**
     * Three ids. Position 0 is the same smaller-band id that opens attrIdsSetA and attrIdsGroupZ.
     */
    public static final int[] attrIdsSetB6 = new int[]{16842804, 2130968883, 2130968884};
    /**
     * Thirty ids. Positions 5 to 10 hold the run 2130968790 to 2130968795, which also appears in
     * attrIdsGroupA at positions 3 to 8.
     */
    public static final int[] attrIdsSetF6 = new int[]{16842927, 16843072, 2130968691, 2130968754, 2130968755, 2130968790, 2130968791, 2130968792, 2130968793, 2130968794, 2130968795, 2130969133, 2130969134, 2130969165, 2130969173, 2130969195, 2130969196, 2130969243, 2130969334, 2130969335, 2130969336, 2130969427, 2130969429, 2130969430, 2130969431, 2130969432, 2130969433, 2130969434, 2130969436, 2130969437};
    public static final int[] attrIdsSetG6 = new int[]{16842804, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968645};
    /**
     * Eleven smaller-band ids, identical to positions 1 to 11 of attrIdsGroupA2, so its positions
     * run one lower than that array's for the same id.
     */
    public static final int[] attrIdsSetH6 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840};
    /**
     * Eleven ids, positions 0 to 10. Only position 0 is in the smaller band.
     */
    public static final int[] attrIdsSetI6 = new int[]{16842960, 2130968635, 2130968784, 2130968785, 2130968870, 2130969047, 2130969186, 2130969229, 2130969315, 2130969459, 2130969461};

    public static final int[] attrIdsSetJ6 = new int[]{2130968787, 2130969262, 2130969263, 2130969264, 2130969265};
    /**
     * Five ids. Positions 0 and 1 are smaller-band and positions 2 to 4 larger-band.
     */
    public static final int[] attrIdsSetK6 = new int[]{16842752, 16842970, 2130969215, 2130969218, 2130969407};
    public static final int[] attrIdsSetL6 = new int[]{16842964, 2130968645, 2130968646};
    /**
     * Single id; 0 is the only valid position.
     */
    public static final int[] attrIdsSetM6 = new int[]{16842948};
    /**
     * Three smaller-band ids at positions 0 to 2. Like every array here, it is created once during
     * class initialization and shared by all readers.
     */
    public static final int[] attrIdsSetN6 = new int[]{16842960, 16842994, 16842995};
}
