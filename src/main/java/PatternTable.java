/**
 * Builds four directions of paired cell values for one row of TABLES, chosen by configure.
 * Direction 0 comes straight from the row, with primary values mirrored against 4 when reversed is
 * nonzero. Directions 1 to 3 are derived from direction 0 by swapping values and subtracting them
 * from 4, and some variants then shift values by one. reversed must be set before configure, and
 * the getters only read the arrays configure filled.
 */
class PatternTable {

    public byte type = 0;

    public byte reversed = 0;

    public byte variant = 0;

    public byte offset = 0;

    public byte topCell = 0;

    public byte joinCell = 2;

    public byte count;

    protected byte[][] primary;

    protected byte[][] secondary;

    public static final byte[] variantCounts = {9, 4};

    // Each row: count, count primary values, count secondary values, top cell, join cell
    public static final byte[][] TABLES = {
            {5, 2, 2, 2, 2, 2, 0, 1, 2, 3, 4, 0, 2},
            {5, 2, 2, 2, 2, 1, 1, 2, 3, 4, 4, 0, 2},
            {5, 1, 1, 1, 2, 3, 1, 2, 3, 3, 3, 0, 2},
            {5, 2, 2, 2, 3, 2, 1, 2, 3, 3, 4, 0, 2},
            {5, 2, 2, 2, 3, 3, 1, 2, 3, 3, 4, 0, 2},
            {6, 3, 2, 2, 2, 3, 3, 1, 1, 2, 3, 3, 4, 1, 3},
            {4, 3, 2, 2, 3, 2, 2, 3, 3, 0, 2},
            {5, 2, 1, 1, 2, 3, 2, 2, 3, 3, 3, 0, 2},
            {5, 1, 1, 1, 2, 3, 1, 2, 3, 2, 2, 0, 2},
            {4, 2, 2, 2, 3, 1, 2, 3, 3, 0, 2},
            {1, 2, 2, 0, 0}
    };

    /**
     * Configure the pattern table.
     * @param variant pattern variant selection
     */
    public final void configure(byte variant) {
        int a;
        this.variant = variant;
        // variant must index a row of TABLES (0 to 10), or this throws
        // ArrayIndexOutOfBoundsException.
        this.count = TABLES[this.variant][0];
        // The two trailing values sit at 2*count+1 and 2*count+2; for row 0 (count 5), topCell is
        // row[11] = 0 and joinCell is row[12] = 2.
        this.topCell = TABLES[this.variant][(this.count * 2) + 1];
        this.joinCell = TABLES[this.variant][(this.count * 2) + 2];

        // The first index is the direction (0 to 3) and the second is the cell; each call
        // reallocates both arrays, discarding earlier values.
        primary = new byte[4][this.count];
        secondary = new byte[4][this.count];

        for (int lp = 1; lp <= this.count; lp++) {
            a = lp - 1;

            if (reversed == 0) {
                primary[0][a] = TABLES[this.variant][lp];
            } else {
                // Equals 4 minus the table value, so 0 becomes 4 and 2 stays 2.
                primary[0][a] = (byte)((5 - TABLES[this.variant][lp]) - 1);
            }

            secondary[0][a] = TABLES[this.variant][lp + this.count];
        }

        // For row 0, direction 0 has primary {2,2,2,2,2} and secondary {0,1,2,3,4}. Direction 1
        // therefore gets primary {4,3,2,1,0} and secondary {2,2,2,2,2}.
        for (int lp = 0; lp < this.count; lp++) {
            secondary[1][lp] = primary[0][lp];
            primary[1][lp] = (byte)(4 - secondary[0][lp]);

            primary[2][lp] = (byte)(4 - primary[0][lp]);
            secondary[2][lp] = (byte)(4 - secondary[0][lp]);

            secondary[3][lp] = (byte)(4 - primary[0][lp]);
            primary[3][lp] = secondary[0][lp];
        }
        // Variants 2 and 8 to 10 match no case and keep their derived values; no case alters
        // direction 0.
        switch (variant) {
            case 0x00:
                break;

            case 0x01:
                for (int lp = 0; lp < this.count; lp++) {
                    if (reversed == 0) {
                        secondary[1][lp]++;
                        primary[2][lp]--;
                        secondary[2][lp]++;
                        primary[3][lp]--;
                    } else {
                        primary[1][lp]++;
                        primary[2][lp]++;
                        secondary[2][lp]++;
                        secondary[3][lp]++;
                    }
                }
                break;

            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
                for (int lp = 0; lp < this.count; lp++) {
                    if (reversed == 0) {
                        primary[1][lp]++;
                        primary[2][lp]++;
                        secondary[2][lp]++;
                        secondary[3][lp]++;
                    } else {
                        secondary[1][lp]++;
                        primary[2][lp]--;
                        secondary[2][lp]++;
                        primary[3][lp]--;
                    }
                }
                break;

            case 0x07:
                for (int lp = 0; lp < this.count; lp++) {
                    if (reversed == 0) {
                        secondary[2][lp]++;
                        primary[3][lp]--;
                    } else {
                        primary[1][lp]++;
                        secondary[2][lp]++;
                    }
                }
                break;
        }
    }

    /**
     * configure must run first or primary is null; direction must be 0 to 3 and cell below count.
     */
    public final byte getPrimary(byte direction, byte cell) {
        return primary[direction][cell];
    }

    public final byte getSecondary(byte direction, byte cell) {
        return secondary[direction][cell];
    }

}
