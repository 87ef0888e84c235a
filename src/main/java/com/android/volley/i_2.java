/*
 * Tracks submitted requests and feeds them into two priority queues that started worker threads
 * drain. a(request) adds the request to the shared set b, numbers it from the atomic counter,
 * reports event 0 to the a_2 listeners and routes it. Requests whose shouldCache() is false go to
 * queue d and all others go to queue c. g() starts one com.android.volley.b_2 over c and d, plus
 * one g per pool slot over d. c(request) removes a finished request from the set and notifies both
 * listener lists.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class i_2 {
    private final PriorityBlockingQueue<Request<?>> c;
    private final com.android.volley.a_2 e;
    private com.android.volley.b_2 i;
    private final Set<Request<?>> b;
    private final k_2 g;
    private final g[] h;
    private final List<a_2> k;
    private final List<b_2> j;
    private final f f;
    private final PriorityBlockingQueue<Request<?>> d;
    private final AtomicInteger a;

    public interface a_2 {
        void a(Request<?> request, int event);
    }

    /**
     * Holds the lock on list k for the whole loop, so any other code that locks k waits until
     * every a_2 listener has run.
     */
    void e(Request<?> request, int event) {
        synchronized (this.k) {
            for (a_2 listener : this.k) {
                listener.a(request, event);
            }
        }
    }

    @Deprecated
    public interface b_2<T> {
        void a(Request<T> request);
    }

    public i_2(com.android.volley.a_2 cache, f network, int threadPoolSize, k_2 delivery) {
        this.a = new AtomicInteger();
        this.b = new HashSet();
        this.c = new PriorityBlockingQueue<>();
        this.d = new PriorityBlockingQueue<>();
        this.j = new ArrayList();
        this.k = new ArrayList();
        this.e = cache;
        this.f = network;
        // Only the array is sized here; its slots stay null until g() fills them, and h() skips
        // null slots.
        this.h = new g[threadPoolSize];
        this.g = delivery;
    }

    public i_2(com.android.volley.a_2 cache, f network, int threadPoolSize) {
        this(cache, network, threadPoolSize, new d_2(new Handler(Looper.getMainLooper())));
    }

    public i_2(com.android.volley.a_2 cache, f network) {
        // Defaults to 4 g workers; the three-argument form delivers through a d_2 bound to the
        // main looper.
        this(cache, network, 4);
    }

    public void g() {
        // Calling h() first means a repeated g() stops the earlier workers before new ones take
        // their places in i and h.
        h();
        this.i = new com.android.volley.b_2(this.c, this.d, this.e, this.g);
        this.i.start();
        for (int i = 0; i < this.h.length; i++) {
            g dispatcher = new g(this.d, this.f, this.e, this.g);
            this.h[i] = dispatcher;
            dispatcher.start();
        }
    }

    public void h() {
        if (this.i != null) {
            this.i.d();
        }
        g[] dispatchers = this.h;
        int length = dispatchers.length;
        for (int i = 0; i < length; i++) {
            g dispatcher = dispatchers[i];
            if (dispatcher != null) {
                dispatcher.e();
            }
        }
    }

    public int d() {
        // Sequence numbers start at 1 and rise by one per call, including calls from different
        // threads.
        return this.a.incrementAndGet();
    }

    public <T> Request<T> a(Request<T> request) {
        request.setRequestQueue(this);
        synchronized (this.b) {
            this.b.add(request);
        }
        request.setSequence(d());
        request.addMarker("add-to-queue");
        e(request, 0);
        b(request);
        return request;
    }

    <T> void b(Request<T> request) {
        if (!request.shouldCache()) {
            f(request);
        } else {
            this.c.add(request);
        }
    }

    <T> void f(Request<T> request) {
        this.d.add(request);
    }

    <T> void c(Request<T> request) {
        synchronized (this.b) {
            this.b.remove(request);
        }
        synchronized (this.j) {
            for (b_2 listener : this.j) {
                listener.a(request);
            }
        }
        e(request, 5);
    }
}
