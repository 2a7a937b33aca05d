/*
 * Caches the endpoint info and mobile key list read from the base key manager, and tells
 * registered listeners when a secure element change alters either of them. The two public getters
 * load each cache lazily on first use. onSecureElementChange reloads both caches, compares them
 * with the previous values and builds a bit mask of what changed. Listeners are called on the
 * supplied executor rather than the caller's thread. A preference change whose key matches a
 * decoded suffix refreshes the expiry time of the cached endpoint info in place.
 */
package app.reflect;

import android.content.SharedPreferences;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;

import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mobile Keys API Implementation class.
 * <p/>
 * This class caches the EndpointInfo and the MobileKey list. Additionally, it implements the possibility
 * to register and un-register listeners that are notified when a secure element change alters them.
 */
public class MobileKeysImpl extends KeyManager implements SecureElementListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private final static Logger logger = LoggerFactory.getLogger(MobileKeysImpl.class);

    /**
     * Guarded by its own monitor, not by this, so adding or removing listeners does not wait on
     * the cache methods that lock this.
     */
    private final Set<MobileKeysListener> listeners = new HashSet<MobileKeysListener>();
    private final SettingsStore settingsStore;
    private final Executor executor;
    /**
     * Null means not loaded yet or reset after a failed reload; the next getter call reloads it
     * from the base class.
     */
    private List<MobileKey> mobileKeys;
    private EndpointInfo endpointInfo;

    public MobileKeysImpl(SeosSecureElementSession session,
                   SyncCallback taskQueue,
                   ApiConfiguration configuration,
                   Queue<KeyEntry> pendingCommandQueue,
                   AnalyticsListener errorListener,
                   SettingsStore settingsStore,
                   TransactionObserver network,
                   SyncTaskFactory migrations,
                   MobileKeyLister mobileKeyLister,
                   EndpointInfoReader endpointInfoReader,
                   Executor executor,
                   ApiEnvironment apiEnvironment,
                   StepAction stepAction) {
        super(session, taskQueue, configuration, pendingCommandQueue, errorListener, settingsStore, network,
                migrations, mobileKeyLister, endpointInfoReader, apiEnvironment, stepAction);
        this.settingsStore = settingsStore;
        this.executor = executor;
    }

    /**
     * Runs on the executor and holds the listeners lock while calling each listener, so
     * addListener and removeListener block until a notification round ends.
     */
    private void notifyListeners(final int changeFlags) {
        executor.execute(() -> {
            synchronized (listeners) {
                for (MobileKeysListener listener : listeners) {
                    listener.onMobileKeysChanged(changeFlags);
                }
            }
        });
    }

    /**
     * Reloads the cache as a side effect. A previous null followed by a non-null value counts as
     * changed, because equals(null) is false. Any exception clears the cache and reports no
     * change.
     */
    private boolean hasEndpointInfoChanged() {
        boolean unchanged;
        try {
            EndpointInfo previous = endpointInfo;
            endpointInfo = super.getEndpointInfo();
            if (endpointInfo == null) {
                return false;
            }
            unchanged = endpointInfo.equals(previous);
        } catch (Exception ex) {
            endpointInfo = null;
            return false;
        }
        return !unchanged;
    }

    /**
     * Reloads the key list as a side effect. A null list from the base class throws on equals, so
     * it ends in the catch, which clears the cache and reports no change.
     */
    private boolean hasMobileKeysChanged() {
        boolean unchanged;
        try {
            List<MobileKey> previous = mobileKeys;
            mobileKeys = super.listMobileKeys();
            unchanged = mobileKeys.equals(previous);
        } catch (Exception ex) {
            mobileKeys = null;
            return false;
        }
        return !unchanged;
    }

    /**
     * Locks this, like the change handler, so a lazy load cannot interleave with a reload of the
     * same field.
     */
    @Override
    public synchronized List<MobileKey> listMobileKeys() throws MobileKeysException {
        if (mobileKeys == null) {
            mobileKeys = super.listMobileKeys();
        }
        return mobileKeys;
    }

    @Override
    public synchronized EndpointInfo getEndpointInfo() throws MobileKeysException {
        if (endpointInfo == null) {
            endpointInfo = super.getEndpointInfo();
        }
        return endpointInfo;
    }

    @Override
    public void addListener(MobileKeysListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(MobileKeysListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Both checks always run, and each replaces its cache. For example, if only the key list
     * differs, changeFlags is 2. If both differ, it is 1 | 2 = 3.
     */
    @Override
    public synchronized void onSecureElementChange() {
        // bit 1: endpoint info changed, bit 2: mobile keys changed
        int changeFlags = 0;
        try {
            if (hasEndpointInfoChanged()) {
                changeFlags |= 1;
            }
            if (hasMobileKeysChanged()) {
                changeFlags |= 2;
            }
        }catch (Exception e) {
        }finally {
            // Listeners are told only when at least one bit is set.
            if(changeFlags != 0) {
                notifyListeners(changeFlags);
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if(key != null && key.endsWith(StringDecoder.decode("",
                (char) (CharMaskTable.mask() ^ 0xaa99552f),
                (char) (CharMaskSeed.mask() ^ 0x98040450),
                (char) (CharMaskTable.mask() ^ 0xaa995511)))) {
            // Reads the field once into a local, so a concurrent reset to null cannot take effect
            // between the null check and its use.
            EndpointInfo ei = endpointInfo;
            if(ei != null) {
                String seosId = ei.getSeosId();
                if (!StringDecoder.decode("",
                        (char) (CharMaskStore.mask() ^ 0xba093e1a),
                        (char) (CharMaskSeed.mask() ^ 0x980404e3),
                        (char) (CharMaskSeed.mask() ^ 0x980404cf)).equals(seosId)) {
                    EndpointInfo current = ei;
                    // Changes the cached object itself, so callers already holding the instance
                    // returned by getEndpointInfo see the new expiry time.
                    current.setExpiryTime(
                            settingsStore.getExpiryTime(current.getSeosId()));
                }
            }
        }
    }
}
