// Stand-in for the string map that a message's data comes in.
package q;

import java.util.HashMap;

public class e_2 extends HashMap<String, String> {
}
