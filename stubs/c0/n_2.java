// Stand-in for the notification's big-text style.
package c0;

public class n_2 {
    /** The big text. */
    public CharSequence f;

    public n_2(int unused) {
    }
}
