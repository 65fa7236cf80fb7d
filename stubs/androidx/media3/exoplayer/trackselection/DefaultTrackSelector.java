// Stand-in for media3 (a renderer not served here): holds the track selection parameters the player
// reads and sets. No selection is made: the tracks a player would select are reported to ExoPlayer.
package androidx.media3.exoplayer.trackselection;

import android.content.Context;

import androidx.media3.common.TrackSelectionParameters;

import java.util.Arrays;

public final class DefaultTrackSelector {
    public final Context context;
    private Parameters parameters = new Parameters.Builder().build();

    public DefaultTrackSelector(Context context) {
        this.context = context;
    }

    public Parameters getParameters() {
        return parameters;
    }

    public Parameters.Builder buildUponParameters() {
        return parameters.buildUpon();
    }

    public void setParameters(Parameters.Builder builder) {
        setParameters(builder.build());
    }

    public void setParameters(TrackSelectionParameters parameters) {
        // A plain TrackSelectionParameters replaces every setting in this stub, so selector-only
        // settings made before are dropped; media3 keeps the selector's own settings and takes
        // only the base values from the given parameters.
        this.parameters = parameters instanceof Parameters
                ? (Parameters) parameters : new Parameters.Builder(parameters).build();
    }

    public static final class Parameters extends TrackSelectionParameters {
        private Parameters(Builder builder) {
            super(builder);
        }

        @Override
        public Builder buildUpon() {
            return new Builder(this);
        }

        /** Each setter keeps its value under its own name (setFoo keeps "foo"). */
        public static final class Builder extends TrackSelectionParameters.Builder {
            public Builder() {
            }

            private Builder(TrackSelectionParameters parameters) {
                super(parameters);
            }

            private Builder put(String name, Object value) {
                set(name, value);
                return this;
            }

            public Builder setAllowVideoMixedMimeTypeAdaptiveness(boolean v) { return put("allowVideoMixedMimeTypeAdaptiveness", v); }

            public Builder setAllowAudioMixedMimeTypeAdaptiveness(boolean v) { return put("allowAudioMixedMimeTypeAdaptiveness", v); }

            public Builder setAllowVideoNonSeamlessAdaptiveness(boolean v) { return put("allowVideoNonSeamlessAdaptiveness", v); }

            public Builder setForceHighestSupportedBitrate(boolean v) { return put("forceHighestSupportedBitrate", v); }

            public Builder setExceedVideoConstraintsIfNecessary(boolean v) { return put("exceedVideoConstraintsIfNecessary", v); }

            public Builder setExceedRendererCapabilitiesIfNecessary(boolean v) { return put("exceedRendererCapabilitiesIfNecessary", v); }

            public Builder setTunnelingEnabled(boolean v) { return put("tunnelingEnabled", v); }

            public Builder setSelectUndeterminedTextLanguage(boolean v) { return put("selectUndeterminedTextLanguage", v); }

            public Builder setPreferredTextLanguage(String v) { return put("preferredTextLanguage", v); }

            public Builder setPreferredTextRoleFlags(int v) { return put("preferredTextRoleFlags", v); }

            public Builder setPreferredVideoMimeTypes(String... v) { return put("preferredVideoMimeTypes", Arrays.asList(v.clone())); }

            public Builder setPreferredAudioMimeTypes(String... v) { return put("preferredAudioMimeTypes", Arrays.asList(v.clone())); }

            @Override
            public Parameters build() {
                return new Parameters(this);
            }
        }
    }
}
