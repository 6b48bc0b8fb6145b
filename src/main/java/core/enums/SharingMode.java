package core.enums;

/** Buffer and Image sharing modes */
public enum SharingMode {
    /**
     * EXCLUSIVE lets one queue family own the resource at a time. CONCURRENT lets several families
     * use it without ownership transfers.
     */
    EXCLUSIVE   (0),
    CONCURRENT  (1);

    /**
     * Enumerated code, not a bit flag.
     */
    public final int value;

    SharingMode(int value) {
        this.value = value;
    }
}
