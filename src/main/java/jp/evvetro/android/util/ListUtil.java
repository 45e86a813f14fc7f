package jp.evvetro.android.util;

import java.util.HashSet;
import java.util.List;

/**
 * Set-based difference: duplicates collapse and output order is unspecified. Example: A=[1,2,2],
 * B=[2,3] adds 3 to listBInContainer and 1 to listAInContainer.
 */
public final class ListUtil {
    /**
     * リストA, Bの差分をそれぞれ listBInContainer, listAInContainerに入れる
     *
     * @param listA             比較対象リストA
     * @param listB             比較対象リストB
     * @param listBInContainer  リストB中の、Aに無いデータ保持先
     * @param listAInContainer  リストA中の、Bに無いデータ保持先
     * @param <E>               リストの型
     */
    public static <E> void diffInto(List<E> listA, List<E> listB, List<E> listBInContainer, List<E> listAInContainer) {
        // 比較元をsetに
        HashSet<E> listASet;
        // A null input list is treated as empty. Both containers must be non-null and are appended
        // to, never cleared.
        if (listA != null) {
            listASet = new HashSet<>(listA);
        } else {
            listASet = new HashSet<>();
        }

        // 比較対象
        HashSet<E> listBSet;
        if (listB != null) {
            listBSet = new HashSet<>(listB);
        } else {
            listBSet = new HashSet<>();
        }

        for (E targetE : listBSet) {
            // listASetに含まれている場合にはlistASetから除外
            if (listASet.contains(targetE)) {
                listASet.remove(targetE);
            } else { // 含まれていない場合には差集合に追加
                listBInContainer.add(targetE);
            }
        }

        listAInContainer.addAll(listASet);
        return;
    }
}
