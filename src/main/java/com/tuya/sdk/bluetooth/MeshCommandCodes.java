/*
 * Holds named integer codes for mesh commands, each named after its own value, plus a few small
 * int and byte codes. As compile-time constants, their values are copied into any class that uses
 * them, so changing one means recompiling its users.
 */
package com.tuya.sdk.bluetooth;

public class MeshCommandCodes {

    /**
     * The first four codes run 32771 down to 32768. The later blocks are not in numeric order:
     * 32776–32789, then 32796–32800, then 32790–32795, then 32801–32814, then 32824–32846. The
     * values 32772–32775 and 32815–32823 have no constant here.
     */
    public static final int CODE_32771 = 32771;
    public static final int CODE_32770 = 32770;
    public static final int CODE_32769 = 32769;
    public static final int CODE_32768 = 32768;
    public static final int CODE_32776 = 32776;
    public static final int CODE_32777 = 32777;
    public static final int CODE_32778 = 32778;
    public static final int CODE_32779 = 32779;
    public static final int CODE_32780 = 32780;
    public static final int CODE_32781 = 32781;
    public static final int CODE_32782 = 32782;
    public static final int CODE_32783 = 32783;
    public static final int CODE_32784 = 32784;
    public static final int CODE_32785 = 32785;
    public static final int CODE_32786 = 32786;
    public static final int CODE_32787 = 32787;
    public static final int CODE_32788 = 32788;
    public static final int CODE_32789 = 32789;
    public static final int CODE_32796 = 32796;
    public static final int CODE_32797 = 32797;
    public static final int CODE_32798 = 32798;
    public static final int CODE_32799 = 32799;
    public static final int CODE_32800 = 32800;
    public static final int CODE_32790 = 32790;
    public static final int CODE_32791 = 32791;
    public static final int CODE_32792 = 32792;
    public static final int CODE_32793 = 32793;
    public static final int CODE_32794 = 32794;
    public static final int CODE_32795 = 32795;
    public static final int CODE_32801 = 32801;
    public static final int CODE_32802 = 32802;
    public static final int CODE_32803 = 32803;
    public static final int CODE_32804 = 32804;
    public static final int CODE_32805 = 32805;
    public static final int CODE_32806 = 32806;
    public static final int CODE_32807 = 32807;
    public static final int CODE_32808 = 32808;
    public static final int CODE_32809 = 32809;
    public static final int CODE_32810 = 32810;
    public static final int CODE_32811 = 32811;
    public static final int CODE_32812 = 32812;
    public static final int CODE_32813 = 32813;
    public static final int CODE_32814 = 32814;
    /**
     * This block covers 32824 through 32846 with no gaps, one constant per value.
     */
    public static final int CODE_32824 = 32824;
    public static final int CODE_32825 = 32825;
    public static final int CODE_32826 = 32826;
    public static final int CODE_32827 = 32827;
    public static final int CODE_32828 = 32828;
    public static final int CODE_32829 = 32829;
    public static final int CODE_32830 = 32830;
    public static final int CODE_32831 = 32831;
    public static final int CODE_32832 = 32832;
    public static final int CODE_32833 = 32833;
    public static final int CODE_32834 = 32834;
    public static final int CODE_32835 = 32835;
    public static final int CODE_32836 = 32836;
    public static final int CODE_32837 = 32837;
    public static final int CODE_32838 = 32838;
    public static final int CODE_32839 = 32839;
    public static final int CODE_32840 = 32840;
    public static final int CODE_32841 = 32841;
    public static final int CODE_32842 = 32842;
    public static final int CODE_32843 = 32843;
    public static final int CODE_32844 = 32844;
    public static final int CODE_32845 = 32845;
    public static final int CODE_32846 = 32846;
    /**
     * CODE_1 and CODE_6 are ints, unlike the three byte constants below.
     */
    public static final int CODE_1 = 1;
    public static final int CODE_6 = 6;
    /**
     * These are declared as byte, so they can be stored into byte arrays or byte fields without a
     * cast.
     */
    public static final byte CODE_0 = 0;
    public static final byte CODE_2 = 2;
    public static final byte CODE_3 = 3;
}
