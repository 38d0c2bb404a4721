/*
 * Bundles three values of independent types in final public fields, set once by the constructor.
 */
package funny.song.equalizer.music.player.utils;

/**
 * Three values held together.
 */
public class Pairs<A, B, C> {
    public final A a;
    public final B b;
    public final C c;

    public Pairs(A a, B b, C c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
