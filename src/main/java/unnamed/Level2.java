/*
 * Four int constants one to four, mirrored in a private array.
 */
package unnamed;

public final class Level2{
    
    public static final int ONE = 0x01;
    public static final int TWO = 0x02;
    public static final int THREE = 0x03;
    public static final int FOUR = 0x04;
    
    
    
    private static final int VALUES[]= {0x01,0x02,0x03,0x04}; 

    private static int[] values() {
        // Returns a copy, so the shared array stays unchanged.
        return VALUES.clone();
    }

}
