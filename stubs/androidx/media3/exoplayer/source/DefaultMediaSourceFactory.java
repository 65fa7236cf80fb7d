// Stand-in for media3 (a renderer not served here): makes media sources reading through a data source factory.
package androidx.media3.exoplayer.source;

import android.content.Context;

import androidx.media3.datasource.DataSource;

public final class DefaultMediaSourceFactory {
    public final Context context;
    public DataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(Context context) {
        this.context = context;
    }

    public DefaultMediaSourceFactory setDataSourceFactory(DataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
        return this;
    }
}
