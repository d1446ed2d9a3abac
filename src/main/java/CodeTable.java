/**
 * Declarations only, with no logic that reads them inside the interface: two settings computed by
 * static methods that each return 2, four integer id lists, and a table of byte pairs.
 */
public interface CodeTable {
    /**
     * Because this is set through a method call rather than a literal, it is not a compile-time
     * constant, so javac does not inline it into other classes. It is read when the interface
     * initializes.
     */
    public static final int firstSetting = initFirstSetting();
    public static final int secondSetting = initSecondSetting();
    public static final int[] specialIds = new int[]{7, 8, 9, 10, 41, 43, 44, 45, 47, 48, 51};
    public static final int[] commonIds = new int[]{0, 1, 2, 3, 4, 5, 6, 11, 58, 60, 62, 64, 65, 66, 67, 68, 70, 71, 73, 74, 76, 78, 79, 81, 83, 85, 89, 90};
    public static final int[] extraIds = new int[]{36, 37, 38};
    /**
     * Holds the consecutive values 13 through 35, which is 23 entries with no gaps.
     */
    public static final int[] sequentialIds = new int[]{13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35};
    /**
     * Each row holds exactly two bytes. Some first values repeat across rows, such as 38, 49, 58,
     * 72, 75 and 86, while the second values mostly rise by one per row.
     */
    static final byte[][] codeMap = new byte[][]{{0, 0}, {1, 1}, {2, 2}, {3, 3}, {4, 4}, {5, 5}, {6, 6}, {7, 7}, {8, 8}, {9, 9}, {10, 10}, {11, 11}, {13, 12}, {14, 13}, {15, 14}, {16, 15}, new byte[]{17, 16}, {18, 17}, {19, 18}, {20, 19}, {21, 20}, {22, 21}, {23, 22}, {24, 23}, {25, 24}, {26, 25}, {27, 26}, {28, 27}, {29, 28}, {30, 29}, {31, 30}, {32, 31}, {33, 32}, {34, 33}, {35, 34}, {38, 35}, new byte[]{38, 36}, {39, 37}, {40, 38}, new byte[]{41, 39}, {43, 40}, {49, 41}, new byte[]{45, 42}, new byte[]{46, 43}, new byte[]{47, 44}, new byte[]{48, 46}, new byte[]{49, 47}, new byte[]{50, 48}, new byte[]{51, 49}, new byte[]{52, 50}, new byte[]{49, 51}, new byte[]{54, 52}, new byte[]{55, 53}, new byte[]{56, 54}, new byte[]{57, 55}, new byte[]{58, 56}, new byte[]{59, 57}, new byte[]{60, 58}, new byte[]{72, 59}, new byte[]{75, 60}, new byte[]{72, 61}, new byte[]{75, 62}, new byte[]{66, 63}, new byte[]{72, 64}, new byte[]{72, 65}, new byte[]{68, 66}, new byte[]{69, 67}, new byte[]{70, 68}, new byte[]{71, 69}, new byte[]{73, 70}, new byte[]{58, 71}, new byte[]{75, 72}, new byte[]{58, 73}, new byte[]{72, 74}, new byte[]{78, 75}, new byte[]{58, 76}, new byte[]{80, 77}, new byte[]{58, 78}, new byte[]{86, 79}, new byte[]{83, 80}, new byte[]{84, 81}, new byte[]{86, 82}, new byte[]{86, 83}, new byte[]{69, 84}, new byte[]{89, 85}, new byte[]{90, 86}, new byte[]{12, 45}, new byte[]{36, 89}, new byte[]{88, 87}, new byte[]{75, 88}, new byte[]{91, 90}};

    static int initFirstSetting() {
        return 2;
    }

    static int initSecondSetting() {
        return 2;
    }
}
