/*
 * Orders Wi-Fi scan results by frequency band, ascending; dividing by 1000 makes 2412 and 2462 MHz
 * compare equal (both 2).
 */
package net.lanvevik.trainad_lib;

import android.net.wifi.ScanResult;

import java.util.Comparator;

class FrequencyComparator implements Comparator<ScanResult> {

    //周波数昇順に並べ替えを行う
    public int compare(ScanResult obj1, ScanResult obj2) {
         return obj1.frequency/1000  < obj2.frequency/1000 ? -1 : obj1.frequency/1000  == obj2.frequency/1000 ? 0 : 1;
    }
}
