/*
 * Collects, in arrival order, every intent the app's LocalBroadcastManager delivers for the chosen
 * actions, so tests can check the order and extras of broadcasts. listen builds the filter and
 * registers a new recorder, onReceive appends to received, and actions, last and last(name) all
 * read that one list.
 */
package com.zentelix.developer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the app's local broadcasts of the given actions.
 */
class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    static Broadcasts listen(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries the default category matches only a filter that lists it, while
        // an intent with no categories matches either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        Broadcasts broadcasts = new Broadcasts();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(broadcasts, filter);
        return broadcasts;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            // Keeps the text after the last dot, so com.zentelix.developer.broadcast.STATE_CHANGED
            // gives STATE_CHANGED; an action with no dot is kept whole, since lastIndexOf gives -1
            // and the substring starts at 0.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions;
    }

    Intent last() {
        // Throws IndexOutOfBoundsException when nothing has been received.
        return received.get(received.size() - 1);
    }

    /** The last broadcast whose action ends with that name. */
    Intent last(String name) {
        for (int i = received.size() - 1; i >= 0; i--) {
            // Searches from the newest broadcast back, and the dot before name keeps a longer
            // suffix such as XSTATE from matching STATE.
            if (received.get(i).getAction().endsWith("." + name)) {
                return received.get(i);
            }
        }
        return null;
    }
}
