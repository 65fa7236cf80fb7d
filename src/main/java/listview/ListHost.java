package listview;

import android.content.Context;
import android.widget.ListView;

/** The list EdgeAutoScroller drives: ListView under another name. */
public class ListHost extends ListView {
    public ListHost(Context context) {
        super(context);
    }
}
