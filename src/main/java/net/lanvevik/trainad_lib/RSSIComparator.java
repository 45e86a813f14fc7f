/*
 * Orders Wi-Fi scan results by signal level, strongest first: level -40 sorts before -70 because
 * compare returns -1.
 */
package net.lanvevik.trainad_lib;

import android.net.wifi.ScanResult;

import java.util.Comparator;

class RSSIComparator implements Comparator<ScanResult> {
    //RSSI版の場合、降順に並べ替えるためこちらは逆で実装する
    public int compare(ScanResult obj1, ScanResult obj2) {
        return obj1.level  < obj2.level ? 1 : obj1.level  == obj2.level ? 0 : -1;
    }
}
