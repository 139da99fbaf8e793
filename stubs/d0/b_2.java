// Stand-in for the permission check: hands on to Context.
package d0;

import android.content.Context;

public class b_2 {
    public static int a(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
