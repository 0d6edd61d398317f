// Stand-in for Realm's RealmObject: base class of the stored model classes; not the real library.
package io.realm;

public abstract class RealmObject {

    boolean stored;

    public final void deleteFromRealm() {
        Realm.delete(this);
    }
}
