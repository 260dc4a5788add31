// Stand-in: the real ReportService sends usage to the maker's server, which is not rebuilt here.
// This one uploads nothing.
package xnj.lazydog.btcontroller;

import android.content.Context;

public class ReportService {
    public static void uploadUsage(Context context) {
    }
}
