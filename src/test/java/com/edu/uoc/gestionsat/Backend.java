package com.edu.uoc.gestionsat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.backendless.Backendless;
import com.backendless.BackendlessUser;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.backendless.persistence.DataQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import backendless.BackendlessServer;

/** Runs the Backendless stand-in for the tests and the start, and points the SDK at it. */
class Backend {
    static BackendlessServer server;

    /** An empty backend for each test: the SDK's state is static, so it is set again each time. */
    static void start() throws Exception {
        if (server != null)
            server.stop();
        server = new BackendlessServer();
        Backendless.setUrl(server.url());
        Backendless.initApp(RuntimeEnvironment.getApplication(), "YOUR_APPLICATION_ID", "YOUR_SECRET_KEY");
        Backendless.UserService.setCurrentUser(new BackendlessUser());
    }

    /** The SDK posts its callbacks to the main looper, which is the test's thread. */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** Makes one SDK call and waits for its answer; a fault fails the test. */
    private static <T> T answer(Consumer<AsyncCallback<T>> call) {
        List<T> answers = new ArrayList<>();
        call.accept(new AsyncCallback<T>() {
            public void handleResponse(T response) {
                answers.add(response);
            }

            public void handleFault(BackendlessFault fault) {
                throw new AssertionError(fault.getMessage());
            }
        });
        until(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /** Stores an Articulo row as another client of the backend could. */
    static void save(Map<String, Object> row) {
        Backend.<Map>answer(callback -> Backendless.Data.of("Articulo").save(row, callback));
    }

    /** The Articulo row that the where clause finds on the backend, read through the SDK. */
    static Map row(String where) {
        List<Map> found = Backend.<List<Map>>answer(callback -> Backendless.Data.of("Articulo")
                .find(DataQueryBuilder.create().setWhereClause(where), callback));
        assertEquals(1, found.size());
        return found.get(0);
    }
}
