// Stand-in for media3 (a renderer not served here): HTTP reads through OkHttp with a user agent and
// default request headers; setDefaultRequestProperties replaces the headers set before.
package androidx.media3.datasource.okhttp;

import androidx.media3.datasource.DataSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;

public final class OkHttpDataSource {
    private OkHttpDataSource() {
    }

    public static final class Factory implements DataSource.Factory {
        public final Call.Factory callFactory;
        public String userAgent;
        public Map<String, String> defaultRequestProperties = Collections.emptyMap();

        public Factory(Call.Factory callFactory) {
            this.callFactory = callFactory;
        }

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setDefaultRequestProperties(Map<String, String> defaultRequestProperties) {
            this.defaultRequestProperties = Collections.unmodifiableMap(new LinkedHashMap<>(defaultRequestProperties));
            return this;
        }
    }
}
