// Stand-in for Realm's RealmList: a plain list of model objects; not the real library.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
