// Stand-in for Realm's RealmQuery: filters the stored objects of one class by field values read by reflection; not the real library.
package io.realm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmQuery<E> {

    private final List<E> rows;

    RealmQuery(List<E> rows) {
        // Rows are copied at where(), so later writes are missed; Realm evaluates queries only at
        // findAll or findFirst.
        this.rows = new ArrayList<E>(rows);
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return keep(field, value, false);
    }

    public RealmQuery<E> equalTo(String field, Boolean value) {
        return keep(field, value, false);
    }

    public RealmQuery<E> isNotNull(String field) {
        return keep(field, null, true);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<E>(rows);
    }

    public E findFirst() {
        return rows.isEmpty() ? null : rows.get(0);
    }

    private RealmQuery<E> keep(String field, Object value, boolean notNull) {
        for (Iterator<E> it = rows.iterator(); it.hasNext(); ) {
            Object v = Realm.read(it.next(), field);
            if (notNull ? v == null : !(v == null ? value == null : v.equals(value))) {
                it.remove();
            }
        }
        return this;
    }
}
