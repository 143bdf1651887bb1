/*
 * Stand-in for B0.e_2, a piece of the modified media3 that ExoBuild names: the audio mode that
 * ExoBuild sets on the track selector (its field l) before asking it to reselect (a(null)).
 */
package B0;

public final class e_2 {
}
