/*
 * Subclasses supply getCode and getName, and the static helpers here work on any collection
 * through those two methods. They extract code or name lists, join them with commas, and sort a
 * list so names starting with a search keyword come first. When collecting codes, elements that
 * are not NameObjects are skipped. When collecting names or sorting, those elements are shown
 * through toString.
 */
package kr.co.pelsanex.farmingwholesale.dataobject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import net.velrotor.java.StringUtil;
import net.velrotor.java.ValueUtil;

// 코드와 이름 쌍으로된 객체들을 사용할 때 중복되는 부분들을 한곳으로 모아 놓은 클래스.
public abstract class NameObject extends BaseModel {
    abstract public String getName();
    abstract public String getCode();

    /**
     * Orders by code string. When either code is null or empty, the pair compares as equal.
     */
    public static Comparator<NameObject> cdComparator = new Comparator<NameObject>() {
        @Override
        public int compare(NameObject lhs, NameObject rhs) {
            if (StringUtil.isNotEmpty(lhs.getCode()) && StringUtil.isNotEmpty(rhs.getCode())) {
                return lhs.getCode().compareTo(rhs.getCode());
            } else {
                return 0;
            }
        }
    };

    /**
     * Returns null for a null collection. Otherwise it gives one code per NameObject in iteration
     * order; other element types are skipped, and a null code is kept as a null entry.
     */
    public static ArrayList<String> getCds(Collection collection) {
        if (collection == null) return null;

        ArrayList<String> codes = new ArrayList<>();

        for (Object o : collection) {
            if (o instanceof NameObject) {
                codes.add(((NameObject) o).getCode());
            }
        }

        return codes;
    }

    /**
     * Codes "01" and "02" give "01,02". When ValueUtil reports the code list as empty, the result
     * is an empty string.
     */
    public static String getJoinedCds(Collection collection) {
        ArrayList<String> codes = getCds(collection);
        if (ValueUtil.isNotEmpty(codes)) {
            return StringUtil.join(codes, ",");
        }
        return "";
    }

    public static String getJoinedNms(Collection collection) {
        ArrayList<String> names = getNameStringArrayList(collection);
        if (ValueUtil.isNotEmpty(names)) {
            return StringUtil.join(names, ",");
        }
        return "";
    }

    /**
     * The array is sized to the whole collection, but null elements are skipped without advancing
     * index. Each skipped null therefore leaves a null slot at the end of the array.
     */
    public static CharSequence[] getNames(Collection collection) {
        if (collection == null) return null;

        CharSequence[] names = new CharSequence[collection.size()];

        int index = 0;
        for (Object o : collection) {
            if (o == null) continue;
            if (o instanceof NameObject) {
                names[index] = ((NameObject) o).getName();
            } else {
                names[index] = o.toString();
            }
            ++index;
        }

        return names;
    }

    /**
     * Unlike getNames, a null collection gives an empty list here. Null entries from getNames,
     * including trailing slots and null names, are dropped.
     */
    public static ArrayList<String> getNameStringArrayList(Collection collection) {
        // null 이면 빈 리스트로
        if (collection == null) {
            return new ArrayList<>();
        }

        CharSequence[] sequences = getNames(collection);

        if (sequences == null) {
            return null;
        }

        ArrayList<String> strings = new ArrayList<>();

        for (CharSequence sequence : sequences) {
            if (sequence != null) {
                strings.add(sequence.toString());
            }
        }

        return strings;
    }

    /**
     * Sorts in place. Names starting with the keyword come first; an exact match leads that group,
     * and the remaining ties use plain string order. With keyword "apple", the list "banana",
     * "applepie", "apple" becomes "apple", "applepie", "banana". A null name counts as an empty
     * string.
     */
    public static void sort(List list, final String keyword) {
        Collections.sort(list, new Comparator() {
            public int compare(Object object1, Object object2) {
                String name1;
                if (object1 instanceof NameObject) {
                    name1 = ((NameObject) object1).getName();
                } else {
                    name1 = object1.toString();
                }
                if (name1 == null) name1 = "";

                String name2;
                if (object2 instanceof NameObject) {
                    name2 = ((NameObject) object2).getName();
                } else {
                    name2 = object2.toString();
                }
                if (name2 == null) name2 = "";

                // 키워드가 앞에 나온다.
                if (name1.startsWith(keyword) && name2.startsWith(keyword)) {
                    if (name1.equals(keyword) && !name2.equals(keyword)) {
                        return -1;
                    } else if (!name1.equals(keyword) && name2.equals(keyword)) {
                        return 1;
                    } else {
                        return name1.compareTo(name2);
                    }
                } else if (name1.startsWith(keyword)) {
                    return -1;
                } else if (name2.startsWith(keyword)) {
                    return 1;
                } else {
                    return name1.compareTo(name2);
                }
            }
        });
    }
}
