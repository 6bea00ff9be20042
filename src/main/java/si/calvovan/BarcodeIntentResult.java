package si.calvovan;

import com.google.zxing.integration.android.IntentResult;

/**
 * The barcode scanner's answer.
 */
class BarcodeIntentResult {
    private final IntentResult result;

    BarcodeIntentResult(IntentResult result) {
        this.result = result;
    }

    public String getContents() {
        return result.getContents();
    }
}
