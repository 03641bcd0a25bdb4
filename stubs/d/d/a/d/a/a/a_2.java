// Stand-in for the app store's in-app update info: the update's availability and allowed types.
package d.d.a.d.a.a;

public class a_2 {
    private final int updateAvailability;
    private final boolean immediateAllowed;

    a_2(int updateAvailability, boolean immediateAllowed) {
        this.updateAvailability = updateAvailability;
        this.immediateAllowed = immediateAllowed;
    }

    /** 1 no update, 2 update available, 3 an update in progress. */
    public int r() {
        return updateAvailability;
    }

    /** Whether an update of this type (1 immediate, 0 flexible) is allowed. */
    public boolean n(int updateType) {
        return updateType == 1 && immediateAllowed;
    }
}
