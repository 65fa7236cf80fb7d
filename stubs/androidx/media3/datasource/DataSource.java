// Stand-in for media3 (a renderer not served here): what makes the data sources media is read through.
package androidx.media3.datasource;

public interface DataSource {
    interface Factory {
    }
}
