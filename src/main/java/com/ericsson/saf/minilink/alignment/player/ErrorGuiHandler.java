/*
 * Sends every video player error callback to one shared alert dialog with a fixed reconnect
 * message. Once setDisconnected(true) has been called, errors are ignored and no alert is shown.
 * They show again after the flag is set back to false.
 */
package com.ericsson.saf.minilink.alignment.player;

import android.media.MediaCodec;
import android.support.v7.app.AlertDialog;

import com.ericsson.saf.minilink.alignment.fragments.WifiLostDialog;
import com.google.android.exoplayer.MediaCodecTrackRenderer;

import java.io.IOException;

public class ErrorGuiHandler implements VideoPlayer.InternalErrorListener {
    WifiLostDialog connectionDialog;
    AlertDialog dialog;
    /**
     * Starts false, so errors show the alert until the host marks the link as lost.
     */
    private boolean disconnected;

    public ErrorGuiHandler(AlertDialog dialog, WifiLostDialog connectionDialog) {
        this.connectionDialog = connectionDialog;
        this.dialog = dialog;
        disconnected = false;
    }

    @Override
    public void onRendererInitializationError(Exception e) {
        showErrorDialog();
    }

    @Override
    public void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        showErrorDialog();
    }

    @Override
    public void onCryptoError(MediaCodec.CryptoException e) {
        showErrorDialog();

    }

    @Override
    public void onLoadError(int sourceId, IOException e) {
        showErrorDialog();

    }

    @Override
    public void onDrmSessionManagerError(Exception e) {
        showErrorDialog();
    }


    /**
     * Each call reuses the same dialog: it sets the message again and calls show, so repeated
     * errors do not create new dialogs.
     */
    private void showErrorDialog() {
        if (!disconnected) {
            dialog.setMessage("Could not start video feed. Try reconnecting to camera");
            dialog.show();
        }
    }

    public void setDisconnected(boolean val)
    {
        disconnected = val;
    }
}
