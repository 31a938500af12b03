// Stand-in for Realm Java, whose native engine cannot load on this JVM: a small in-memory object
// store with the members the app calls. Queries match fields by name; change listeners are told,
// on the looper of the thread that added them, after each transaction.
package io.realm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Realm {
    private static Realm defaultInstance;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    // By identity: two results with the same rows are still two lists.
    private final Set<RealmResults<?>> watched = Collections.newSetFromMap(new IdentityHashMap<RealmResults<?>, Boolean>());

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    // The store lives in memory as long as the process, as Realm's file outlives its instances:
    // closing one has nothing of its own to release.
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (this) {
            transaction.execute(this);
        }
        List<RealmResults<?>> toTell;
        synchronized (watched) {
            toTell = new ArrayList<>(watched);
        }
        for (RealmResults<?> results : toTell) {
            results.tellListeners();
        }
    }

    public synchronized void insert(RealmObject object) {
        table(object.getClass()).add(object);
    }

    public synchronized void delete(Class<? extends RealmObject> clazz) {
        table(clazz).clear();
    }

    synchronized void remove(RealmObject object) {
        table(object.getClass()).remove(object);
    }

    synchronized List<RealmObject> table(Class<?> clazz) {
        List<RealmObject> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            tables.put(clazz, table);
        }
        return table;
    }

    void watch(RealmResults<?> results, boolean watch) {
        synchronized (watched) {
            if (watch) watched.add(results);
            else watched.remove(results);
        }
    }
}
