package com.renvivel.perfectlib.ymk.engine;

/**
 * An int that the engine writes back into, such as a decoded width or a loaded model count.
 */
public final class MutableInteger {
    public int value;
}
