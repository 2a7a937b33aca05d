/*
 * Keeps key entries first in, first out in a linked list and mirrors them as JSON in a private
 * preferences file. The constructor loads any stored list. Offer, a poll that returns an entry,
 * clear and the iterator's remove each rewrite the whole list. Each overridden method is
 * synchronized on the instance.
 */
package app.reflect;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The requests to the endpoint server that were sent but not answered, kept across process restarts so that
 * the next endpoint setup sends them again first.
 */
public class SeosTsmCommunicationQueue extends AbstractQueue<KeyEntry> {

    /**
     * The class's full name names the preferences file and its simple name the key, so moving or
     * renaming the class leaves the stored queue behind.
     */
    private static final String PREFS_NAME = SeosTsmCommunicationQueue.class.getName();
    private static final String QUEUE_KEY = SeosTsmCommunicationQueue.class.getSimpleName();

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();
    private final LinkedList<KeyEntry> entries = new LinkedList<>();

    public SeosTsmCommunicationQueue(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String stored = prefs.getString(QUEUE_KEY, null);
        if (stored != null) {
            // The TypeToken keeps the List<KeyEntry> element type, which Gson would otherwise
            // lose, so entries come back as KeyEntry objects.
            List<KeyEntry> loaded = gson.fromJson(stored, new TypeToken<List<KeyEntry>>() { }.getType());
            entries.addAll(loaded);
        }
    }

    private void save() {
        // commit() writes before it returns, so a change is on disk when the calling method
        // returns.
        prefs.edit().putString(QUEUE_KEY, gson.toJson(entries)).commit();
    }

    @Override
    public synchronized Iterator<KeyEntry> iterator() {
        final Iterator<KeyEntry> iterator = entries.iterator();
        return new Iterator<KeyEntry>() {
            @Override
            public boolean hasNext() {
                return iterator.hasNext();
            }

            @Override
            public KeyEntry next() {
                return iterator.next();
            }

            @Override
            public void remove() {
                iterator.remove();
                // Removing through the iterator is persisted at once, just as with poll.
                save();
            }
        };
    }

    @Override
    public synchronized int size() {
        return entries.size();
    }

    @Override
    public synchronized boolean offer(KeyEntry entry) {
        entries.add(entry);
        save();
        return true;
    }

    @Override
    public synchronized KeyEntry poll() {
        KeyEntry entry = entries.poll();
        // Polling an empty queue returns null and skips the write.
        if (entry != null) {
            save();
        }
        return entry;
    }

    @Override
    public synchronized KeyEntry peek() {
        return entries.peek();
    }

    @Override
    public synchronized void clear() {
        entries.clear();
        save();
    }
}
