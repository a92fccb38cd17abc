package kd.fi.ai.mservice.builder.factory;

/**
 * base sort compare util
 *
 */
public class BaseSortCompareUtil {

    /**
     * get Compare Result By xSourceBillNo and ySourceBillNo
     *
     * @param xSourceBillNo
     * @param ySourceBillNo
     * @return int
     */
    public static int getCompareResult(String xSourceBillNo, String ySourceBillNo) {
        // Throws NullPointerException when either bill number is null, since String.compareTo is
        // called on the first and dereferences the second.
        return xSourceBillNo.compareTo(ySourceBillNo);
    }
}
