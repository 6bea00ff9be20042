package si.calvovan;

import android.app.Activity;
import android.content.Intent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

/**
 * Starts the barcode scanner app through zxing's IntentIntegrator and reads its result. The
 * scanner answers with the request code IntentIntegrator.REQUEST_CODE.
 */
class BarcodeIntentIntegrator {
    private final IntentIntegrator integrator;

    public BarcodeIntentIntegrator(Activity activity) {
        integrator = new IntentIntegrator(activity);
    }

    public void initiateScan() {
        integrator.initiateScan();
    }

    /**
     * Returns null when the result is not the scanner's or the scan was cancelled.
     */
    public static BarcodeIntentResult parseActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        return result == null || result.getContents() == null ? null : new BarcodeIntentResult(result);
    }
}
