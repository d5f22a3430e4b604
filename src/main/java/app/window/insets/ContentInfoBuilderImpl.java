/*
 * Wraps a platform ContentInfo.Builder that the constructor creates from a clip and source through
 * ContentInfoBuilderCalls. The link URI, flags and extras setters forward to that builder, so they
 * must run before build to take effect.
 */
package app.window.insets;

import android.content.ClipData;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContentInfo;

import content.PlatformContentInfo;
import platform.ContentInfoBuilderCalls;

public final class ContentInfoBuilderImpl implements ContentInfoImpl {
    public final ContentInfo.Builder builder;

    public ContentInfoBuilderImpl(ClipData clipData, int source) {
        ContentInfo.Builder builder;
        builder = ContentInfoBuilderCalls.create(clipData, source);
        this.builder = builder;
    }

    @Override
    public final void setLinkUri(Uri linkUri) {
        ContentInfoBuilderCalls.setLinkUri(builder, linkUri);
    }

    @Override
    public final void setFlags(int flags) {
        ContentInfoBuilderCalls.setFlags(builder, flags);
    }

    @Override
    public final void setExtras(Bundle extras) {
        ContentInfoBuilderCalls.setExtras(builder, extras);
    }

    @Override
    public final ContentInfoCompat build() {
        ContentInfo build;
        build = builder.build();
        // The built platform ContentInfo goes into a PlatformContentInfo, and that goes into a
        // ContentInfoCompat, so callers get the compat type.
        return new ContentInfoCompat(new PlatformContentInfo(build));
    }
}
