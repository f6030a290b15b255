/* Stand-in for the Facebook SDK's CallbackManager: hands an activity result to what was registered for its request code. */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Registry();
        }
    }

    class Registry implements CallbackManager {

        private final Map<Integer, BiConsumer<Integer, Intent>> handlers = new HashMap<>();

        public void register(int requestCode, BiConsumer<Integer, Intent> handler) {
            handlers.put(requestCode, handler);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Unlike the SDK, this stub tries no static callbacks, and any registered handler
            // counts as handled.
            BiConsumer<Integer, Intent> handler = handlers.get(requestCode);
            if (handler != null) {
                handler.accept(resultCode, data);
            }
            return handler != null;
        }
    }
}
