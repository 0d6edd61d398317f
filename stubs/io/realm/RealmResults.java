// Stand-in for Realm's RealmResults: a snapshot list of the stored objects a query matched; not the real library.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> rows) {
        super(rows);
    }

    public boolean load() {
        return true;
    }
}
