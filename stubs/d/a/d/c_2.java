package d.a.d;

/**
 * Stand-in for the app object the components runtime hands to b_2.a.
 */
public class c_2 {

    private final boolean dataCollectionForwarded;
    private final boolean dataCollectionDefaultEnabled;

    public c_2(boolean dataCollectionForwarded, boolean dataCollectionDefaultEnabled) {
        this.dataCollectionForwarded = dataCollectionForwarded;
        this.dataCollectionDefaultEnabled = dataCollectionDefaultEnabled;
    }

    /** Whether data-collection changes are forwarded to the measurement SDK. */
    public boolean q() {
        return dataCollectionForwarded;
    }

    /** Whether data collection is on by default. */
    public boolean p() {
        return dataCollectionDefaultEnabled;
    }
}
