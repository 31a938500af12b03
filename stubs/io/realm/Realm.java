// Stand-in for Realm Java, whose native engine cannot load on this JVM: a small in-memory object
// store with the members the app calls. Queries match fields by name; change listeners are told,
// on the looper of the thread that added them, after each transaction.
package io.realm;

import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {
    private static Realm defaultInstance;
    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final List<Runnable> listeners = new ArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized Realm getDefaultInstance() {
        if (defaultInstance == null) {
            defaultInstance = new Realm();
        }
        return defaultInstance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (this) {
            transaction.execute(this);
        }
        List<Runnable> toTell;
        synchronized (listeners) {
            toTell = new ArrayList<>(listeners);
        }
        for (Runnable listener : toTell) {
            listener.run();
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

    void addListener(final Handler handler, final Runnable listener) {
        synchronized (listeners) {
            listeners.add(new Runnable() {
                @Override
                public void run() {
                    handler.post(listener);
                }
            });
        }
    }
}
