// Stand-in for io.fabric.sdk.android.Fabric: crash reporting does nothing here.
package b.a.a.a;

import android.content.Context;

public class c_2 {
    // with(context, kits...)
    public static void a(Context context, Object... kits) {
    }
}
