// Stand-in for Realm Java's RealmObject (see Realm.java): objects are stored as they are.
package io.realm;

public abstract class RealmObject {

    public final void deleteFromRealm() {
        Realm.getDefaultInstance().remove(this);
    }
}
