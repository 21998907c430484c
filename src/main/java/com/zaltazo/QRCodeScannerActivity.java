package com.zaltazo;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Scans a station's QR code with the camera. It is started for result
 * (AppConfig.QR_SCANNER_REQUEST_CODE) once the caller has the camera permission, and the first
 * code read goes back in the extra "result".
 */
public class QRCodeScannerActivity extends AppCompatActivity {

    private DecoratedBarcodeView decoratedBarcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        decoratedBarcodeView = new DecoratedBarcodeView(this);
        decoratedBarcodeView.setStatusText(getString(R.string.screen_scan_station_qr_code));
        setContentView(decoratedBarcodeView);
        decoratedBarcodeView.decodeSingle(barcodeCallback);
    }

    BarcodeCallback barcodeCallback = new BarcodeCallback() {
        @Override
        public void barcodeResult(BarcodeResult result) {
            setResult(RESULT_OK, new Intent().putExtra("result", result.getText()));
            finish();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        decoratedBarcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        decoratedBarcodeView.pause();
    }
}
