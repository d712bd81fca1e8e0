package com.mivorio.dev483435.app943993;

public final class Singleton {

    // Bill Pugh Implementation of singleton pattern
    // A static inner class is not loaded until it is referenced.
    static final class InstanceHolder {
        /**
         * Created lazily and thread-safely when the holder class is first loaded.
         */
        public static final Singleton INSTANCE = new Singleton();
    }

    /** Prevents instantiation */
    private Singleton() {
    }

}
