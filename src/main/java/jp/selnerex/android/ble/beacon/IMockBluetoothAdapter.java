package jp.selnerex.android.ble.beacon;

import android.bluetooth.BluetoothAdapter;

/**
 * このパッケージ向けBLEモックの概要です。
 */
public interface IMockBluetoothAdapter {
    /**
     * SDKのBluetoothAdapterに対するisEnabled()の代替。
     * 
     * @return true ---- BlueToothは有効
     */
    boolean isEnabled();
    
    /**
     * SDKのBluetoothAdapterに対するstartLEScan()の代替。
     */
    boolean startLeScan(final BluetoothAdapter.LeScanCallback observer);

    /**
     * See {@link #startLeScan}
     */
    public void stopLeScan(BluetoothAdapter.LeScanCallback observer);
}
