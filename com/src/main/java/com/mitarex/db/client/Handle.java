/*
 * Pairs a native pointer with an owner id and a semaphore that serializes native calls. pre()
 * acquires the semaphore and sets the native owner; post() resets the owner to -1 and releases the
 * semaphore without any check, so post() must follow only a successful pre(). Child handles share
 * their parent's semaphore and owner.
 */
package com.mitarex.db.client;

import MitaRex.CtreeDb.ctdbJNI;

import java.util.concurrent.Semaphore;

public class Handle {

    private final Semaphore sema;
    private final long ptr;
    private final int owner;

    public Handle(long pointer, Semaphore sema, int own) {
        this.ptr = pointer;
        this.sema = sema;
        this.owner = own;
    }

    public Handle(long pointer, Handle other) {
        this.ptr = pointer;
        this.owner = other.owner;
        this.sema = other.sema;
    }

    /**
     * Returns false without locking when the owner is -1 or the wait is interrupted; only true
     * obliges the caller to call post().
     */
    public boolean pre() {
        try {
            if (owner == -1) {
                return false;
            } else {
                sema.acquire();
                ctdbJNI.SetOwner(owner);
                return true;
            }
        } catch (InterruptedException error) {
            return false;
        }
    }

    public void post() {
        ctdbJNI.SetOwner(-1);
        sema.release();
    }

    public int getOwner() {
        return this.owner;
    }

    public long getPointer() {
        return this.ptr;
    }

}
