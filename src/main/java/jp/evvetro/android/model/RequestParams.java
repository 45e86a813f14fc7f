/*
 * Plain mutable holder for a value, a label and a list of GeoArea entries.
 */
package jp.evvetro.android.model;

import java.util.List;

import jp.evvetro.android.data.entity.GeoArea;

public final class RequestParams {
    public String value;
    public String label;
    public List<GeoArea> entries;
}
