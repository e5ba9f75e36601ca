/*
 * Keeps at most one registered receiver in a static field, and each register first unregisters the
 * previous one. onReceive maps the STATE_ON adapter state to onBluetoothConnected and the ERROR
 * value to onBluetoothError, and it ignores other states.
 */
package com.zalrevex.alfabooks.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

/**
 * Reports the adapter turning on (onBluetoothConnected) or failing (onBluetoothError). One
 * receiver at a time.
 */
public class BluetoothBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so unregister can find the receiver without the caller keeping it.
     */
    private static BluetoothBroadcastReceiver sReceiver;
    private final Callback mCallback;

    private BluetoothBroadcastReceiver(Callback callback) {
        mCallback = callback;
    }

    public static void register(Context context, Callback callback) {
        unregister(context);
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        sReceiver = new BluetoothBroadcastReceiver(callback);
        // System broadcasts such as this one still arrive, but other apps cannot send to it.
        ContextCompat.registerReceiver(context, sReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    // Does nothing when no receiver is registered.
    public static void unregister(Context context) {
        if (sReceiver != null) {
            try {
                context.unregisterReceiver(sReceiver);
            } catch (IllegalArgumentException e) {
                // This is thrown for a receiver unknown to this context; the reference is still
                // cleared below so the next register can proceed.
                e.printStackTrace();
            }
            sReceiver = null;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra defaults to ERROR, so it is reported as a failure.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state == BluetoothAdapter.STATE_ON)
            mCallback.onBluetoothConnected();
        else if (state == BluetoothAdapter.ERROR)
            mCallback.onBluetoothError();
    }

    public interface Callback {
        void onBluetoothConnected();

        void onBluetoothError();

        void onReceive(Context context, Intent intent);
    }
}
