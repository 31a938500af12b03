// Stand-in for Realm Java's RealmResults (see Realm.java): a live list that reruns its query
// each time it is read.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {
    private final Realm realm;
    private final RealmQuery<E> query;
    private final List<Runnable> listeners = new ArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
    }

    @Override
    public E get(int index) {
        // Every read reruns the query, so contents can change between two calls, while Realm
        // results change only when the owning thread's Realm refreshes.
        return query.run().get(index);
    }

    @Override
    public int size() {
        return query.run().size();
    }

    @Override
    public Iterator<E> iterator() {
        return query.run().iterator();
    }

    public synchronized void addChangeListener(final RealmChangeListener<RealmResults<E>> listener) {
        final Handler handler = new Handler(Looper.myLooper());
        listeners.add(new Runnable() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onChange(RealmResults.this);
                    }
                });
            }
        });
        realm.watch(this, true);
    }

    public synchronized void removeAllChangeListeners() {
        listeners.clear();
        realm.watch(this, false);
    }

    synchronized void tellListeners() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
