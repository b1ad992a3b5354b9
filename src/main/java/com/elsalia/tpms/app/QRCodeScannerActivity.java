/*
 * Shows a barcode scanning screen: a CaptureManager is set up from the launching intent and saved
 * state in onCreate, starts decoding, and receives each pause, resume, destroy and state-save. The
 * flash button calls switchFlashlight, which flips the torch and the flashOn flag, while the torch
 * callbacks swap the button icon.
 */
package com.elsalia.tpms.app;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.saicmotor.tpms.app.R;

/**
 * Hosts the barcode scanner. The torch callbacks onTorchOn() and onTorchOff() only swap the flash
 * button icon.
 */
public class QRCodeScannerActivity extends Activity implements DecoratedBarcodeView.TorchListener {

    private com.journeyapps.barcodescanner.CaptureManager capture;
    private DecoratedBarcodeView barcodeView;
    private ImageButton flashButton;
    /**
     * Last requested torch state; it starts off and is changed only by switchFlashlight.
     */
    private boolean flashOn = false;

    /** Check if the device's camera has a Flashlight. */
    private boolean hasFlash() {
        return getApplicationContext().getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public void onTorchOn() {
        flashButton.setImageResource(R.drawable.ic_flash_off);
    }

    @Override
    public void onTorchOff() {
        flashButton.setImageResource(R.drawable.ic_flash_on);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_scanner);

        barcodeView = (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
        // Registers this activity so torch changes swap the flash icon.
        barcodeView.setTorchListener(this);

        flashButton = (ImageButton) findViewById(R.id.switch_flashlight);
        // if the device does not have flashlight in its camera, then remove the switch flashlight button...
        if (!hasFlash()) {
            // Hidden on devices without a camera flash, so the torch cannot be switched from it.
            flashButton.setVisibility(View.GONE);
        }

        capture = new com.journeyapps.barcodescanner.CaptureManager(this, barcodeView);
        // Reads scan options from the intent and restores saved state before decode() starts
        // scanning.
        capture.initializeFromIntent(getIntent(), savedInstanceState);
        capture.decode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The capture manager is released after the activity's own teardown.
        capture.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; only keys it does not consume reach the default
        // handling.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        capture.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        capture.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        capture.onSaveInstanceState(outState);
    }

    /* Toggle the flashlight. */
    public void switchFlashlight(View view) {
        // Flips between on and off on each call, so a press toggles the torch from the last
        // requested state.
        if (flashOn) {
            barcodeView.setTorchOff();
            flashOn = false;
        } else {
            barcodeView.setTorchOn();
            flashOn = true;
        }
    }
}
